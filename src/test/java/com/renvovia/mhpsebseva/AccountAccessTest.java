package com.renvovia.mhpsebseva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import utilityserver.UtilityServer;

@RunWith(RobolectricTestRunner.class)
public class AccountAccessTest {

    @Test
    public void loginOpensHomeAndNextStartUsesTheRememberedMobile() {
        TestServer.get();
        Intent home = TestServer.login("9876543210", "1234");
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("9876543210", home.getStringExtra("userID"));
        assertEquals("Ravi Kumar", home.getStringExtra("userName"));
        assertEquals(ServerConfig.sessionCookie, home.getStringExtra("arg"));
        assertFalse(home.getStringExtra("arg").isEmpty());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText mobile = main.findViewById(R.id.etHaMob);
        assertEquals("9XXXXXXX10", mobile.getText().toString());
        assertFalse(mobile.isFocusableInTouchMode());
        type(main, R.id.etHaMpin, "1234");
        main.findViewById(R.id.btmLogin).performClick();
        TestServer.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("9876543210", shadowOf(main).getNextStartedActivity().getStringExtra("userID"));
    }

    @Test
    public void sessionIdIsReadFromACookieWithoutAPath() throws Exception {
        TestServer.get();
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        headers.put("Content-Type", "application/json");
        headers.put("Set-Cookie", "PHPSESSID=abc123");
        SessionJsonRequest login = new SessionJsonRequest(Request.Method.POST, ServerConfig.loginUrl, new JSONObject(), r -> { }, e -> { });
        Response<JSONObject> reply = login.parseNetworkResponse(
                new NetworkResponse(200, "{\"status\":1}".getBytes(StandardCharsets.UTF_8), headers, false));
        assertEquals("abc123", reply.result.getJSONObject("SID").getString("SID"));
        assertEquals("abc123", ServerConfig.sessionCookie);
    }

    @Test
    public void leavingWhileLoggingInGivesTheFormBack() {
        TestServer.get();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        type(main, R.id.etHaMob, "9876543210");
        type(main, R.id.etHaMpin, "1234");
        main.findViewById(R.id.btmLogin).performClick();
        assertFalse(main.findViewById(R.id.btmLogin).isEnabled());
        screen.pause().stop().restart().start().resume();
        TestServer.idleUntil(() -> true);
        assertTrue(main.findViewById(R.id.btmLogin).isEnabled());
        assertTrue(main.findViewById(R.id.etHaMpin).isEnabled());
        assertEquals(View.GONE, main.findViewById(R.id.pbMaLp).getVisibility());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void loginMarksEmptyAndMalformedFieldsAndSendsNothing() {
        TestServer.get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btmLogin).performClick();
        assertEquals(main.getString(R.string.BlMobNo), error(main, R.id.etHaMob));
        assertEquals(main.getString(R.string.entrPn), error(main, R.id.etHaMpin));

        type(main, R.id.etHaMob, "5876543210");
        type(main, R.id.etHaMpin, "123");
        main.findViewById(R.id.btmLogin).performClick();
        assertEquals(main.getString(R.string.wMobN), error(main, R.id.etHaMob));
        assertEquals(main.getString(R.string.wMpn), error(main, R.id.etHaMpin));
        // a request would disable the form and show the progress bar at once
        assertTrue(main.findViewById(R.id.btmLogin).isEnabled());
        assertEquals(View.GONE, main.findViewById(R.id.pbMaLp).getVisibility());
    }

    @Test
    public void wrongMpinMarksTheFields() {
        TestServer.get();
        MainActivity main = tryLogin("9876543210", "4321");
        assertEquals(main.getString(R.string.logError1), error(main, R.id.etHaMob));
        assertEquals(main.getString(R.string.logError1), error(main, R.id.etHaMpin));

        TestServer.login("9876543210", "1234");
        main = tryLogin(null, "4321");
        assertNull(((EditText) main.findViewById(R.id.etHaMob)).getError());
        assertEquals(main.getString(R.string.logError2), error(main, R.id.etHaMpin));
    }

    @Test
    public void newUserRegistersWithTheTextedOtpAndLogsIn() {
        UtilityServer server = TestServer.get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnReg).performClick();
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        type(reg, R.id.etRgMob, "6200000001");
        reg.findViewById(R.id.btnRgSubMob).performClick();
        TestServer.idleUntil(() -> shown(reg, R.id.rlRgVfOtp));
        type(reg, R.id.etRgOtp, otpFor(server, "6200000001"));
        reg.findViewById(R.id.btnRgVfOtp).performClick();
        TestServer.idleUntil(() -> shown(reg, R.id.rlRgSetMpin));
        type(reg, R.id.etRgName, "Neha Verma");
        type(reg, R.id.etRgMpin, "2468");
        type(reg, R.id.etRgCMpin, "2468");
        reg.findViewById(R.id.btnRgSubmit).performClick();
        assertEquals(reg.getString(R.string.rgSucMsg), awaitDialog());

        assertEquals("Neha Verma", TestServer.login("6200000001", "2468").getStringExtra("userName"));
    }

    @Test
    public void registrationRefusesARegisteredMobileAndMarksAWrongOtp() {
        UtilityServer server = TestServer.get();
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(reg, R.id.etRgMob, "9876543210");
        reg.findViewById(R.id.btnRgSubMob).performClick();
        String message = awaitDialog();
        assertTrue(message, message.contains("already registered"));
        assertFalse(shown(reg, R.id.rlRgVfOtp));

        RegisterActivity reg2 = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(reg2, R.id.etRgMob, "9000000002");
        reg2.findViewById(R.id.btnRgSubMob).performClick();
        TestServer.idleUntil(() -> shown(reg2, R.id.rlRgVfOtp));
        type(reg2, R.id.etRgOtp, wrong(otpFor(server, "9000000002")));
        reg2.findViewById(R.id.btnRgVfOtp).performClick();
        TestServer.idleUntil(() -> ((EditText) reg2.findViewById(R.id.etRgOtp)).getError() != null);
        assertEquals(reg2.getString(R.string.MpRerrMsg13), error(reg2, R.id.etRgOtp));
        assertFalse(shown(reg2, R.id.rlRgSetMpin));
    }

    @Test
    public void forgottenMpinIsReplacedThroughTheTextedOtp() {
        UtilityServer server = TestServer.get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnResetMpin).performClick();
        MpinResetActivity reset = Robolectric.buildActivity(MpinResetActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        type(reset, R.id.etMpReMob, "9812345678");
        reset.findViewById(R.id.btnMpReSubMob).performClick();
        TestServer.idleUntil(() -> shown(reset, R.id.rlMpReVfOtp));
        type(reset, R.id.etMpReVfOtp, otpFor(server, "9812345678"));
        reset.findViewById(R.id.btnMpReSubVfOtp).performClick();
        TestServer.idleUntil(() -> shown(reset, R.id.rlMpReSetMpin));
        type(reset, R.id.etMpReNewMpin, "56789"); // the field keeps four digits
        type(reset, R.id.etMpReCMpin, "5678");
        reset.findViewById(R.id.btnMpReSubResetMpin).performClick();
        assertEquals(reset.getString(R.string.MpRMsg5), awaitDialog());

        MainActivity old = tryLogin("9812345678", "4321");
        assertEquals(old.getString(R.string.logError1), error(old, R.id.etHaMpin));
        assertEquals("9812345678", TestServer.login("9812345678", "5678").getStringExtra("userID"));
    }

    @Test
    public void forgottenMpinTellsUnknownMobileAndMarksWrongOtp() throws IOException {
        UtilityServer server = TestServer.get();
        MpinResetActivity reset = Robolectric.buildActivity(MpinResetActivity.class).setup().get();
        type(reset, R.id.etMpReMob, "9000000003");
        reset.findViewById(R.id.btnMpReSubMob).performClick();
        String message = awaitDialog();
        assertTrue(message, message.contains("Mobile number 9000000003 is not registered"));
        assertFalse(shown(reset, R.id.rlMpReVfOtp));

        MpinResetActivity reset2 = Robolectric.buildActivity(MpinResetActivity.class).setup().get();
        type(reset2, R.id.etMpReMob, "9812345678");
        reset2.findViewById(R.id.btnMpReSubMob).performClick();
        TestServer.idleUntil(() -> shown(reset2, R.id.rlMpReVfOtp));
        type(reset2, R.id.etMpReVfOtp, wrong(otpFor(server, "9812345678")));
        reset2.findViewById(R.id.btnMpReSubVfOtp).performClick();
        TestServer.idleUntil(() -> ((EditText) reset2.findViewById(R.id.etMpReVfOtp)).getError() != null);
        assertEquals(reset2.getString(R.string.MpRerrMsg13), error(reset2, R.id.etMpReVfOtp));
        assertFalse(shown(reset2, R.id.rlMpReSetMpin));

        // the right OTP, then no connection when the new MPIN is sent: the form can be sent again
        type(reset2, R.id.etMpReVfOtp, otpFor(server, "9812345678"));
        reset2.findViewById(R.id.btnMpReSubVfOtp).performClick();
        TestServer.idleUntil(() -> shown(reset2, R.id.rlMpReSetMpin));
        HttpServer gone = TestServer.replying("{}");
        gone.stop(0);
        String fgtPwUrl = ServerConfig.fgtPwUrl;
        ServerConfig.fgtPwUrl = TestServer.url(gone);
        try {
            type(reset2, R.id.etMpReNewMpin, "5678");
            type(reset2, R.id.etMpReCMpin, "5678");
            ShadowDialog.reset();
            reset2.findViewById(R.id.btnMpReSubResetMpin).performClick();
            assertEquals(reset2.getString(R.string.VolleyNoConnectionError), awaitDialog());
            assertTrue(reset2.findViewById(R.id.btnMpReSubResetMpin).isEnabled());
            assertTrue(reset2.findViewById(R.id.etMpReNewMpin).isEnabled());
        } finally {
            ServerConfig.fgtPwUrl = fgtPwUrl;
        }
    }

    @Test
    public void changedMpinReplacesTheOldAtLogin() {
        TestServer.get();
        UsrPflActivity profile = openProfile(TestServer.login("9812345678", "4321"));
        assertEquals("9812345678", ((EditText) profile.findViewById(R.id.etUsrPflMob)).getText().toString());
        changeMpin(profile, "4321", "8765", "8765");
        assertEquals("MPin changed successfully", awaitDialog());

        MainActivity old = tryLogin(null, "4321");
        assertEquals(old.getString(R.string.logError2), error(old, R.id.etHaMpin));
        assertEquals("9812345678", TestServer.login("9812345678", "8765").getStringExtra("userID"));
    }

    @Test
    public void mpinChangeChecksTheFieldsAndTheServerTheCurrentMpin() {
        TestServer.get();
        UsrPflActivity profile = openProfile(TestServer.login("9812345678", "4321"));
        changeMpin(profile, "", "12", "8765");
        assertEquals("Please enter Current MPIN", error(profile, R.id.etUPCrntPass));
        assertEquals("New MPIN must be 4 digits", error(profile, R.id.etUPNewMPin));
        type(profile, R.id.etUPNewMPin, "87654");
        assertEquals("8765", ((EditText) profile.findViewById(R.id.etUPNewMPin)).getText().toString());
        changeMpin(profile, "4321", "4321", "4321");
        assertEquals("Old and new MPIN cannot be same", error(profile, R.id.etUPNewMPin));
        changeMpin(profile, "4321", "8765", "8766");
        assertEquals("New and Confirm MPIN does not match", error(profile, R.id.etUPCMPin));
        assertNull(ShadowDialog.getLatestDialog());

        changeMpin(profile, "1111", "8765", "8765");
        assertEquals("MPin mismatched, please try again", awaitDialog());
        assertEquals("Sunita Devi", TestServer.login("9812345678", "4321").getStringExtra("userName"));
    }

    private static UsrPflActivity openProfile(Intent homeIntent) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, homeIntent).setup().get();
        shadowOf(home).clickMenuItem(R.id.mnHomeProfile);
        UsrPflActivity profile = Robolectric.buildActivity(UsrPflActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        profile.findViewById(R.id.btnUPResetPass1).performClick();
        return profile;
    }

    private static void changeMpin(UsrPflActivity profile, String current, String mpin, String confirm) {
        type(profile, R.id.etUPCrntPass, current);
        type(profile, R.id.etUPNewMPin, mpin);
        type(profile, R.id.etUPCMPin, confirm);
        profile.findViewById(R.id.btnUPNewMPin).performClick();
    }

    /** Tries a login that opens nothing; mobile null uses the remembered one. */
    private static MainActivity tryLogin(String mobile, String mpin) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (mobile != null) type(main, R.id.etHaMob, mobile);
        type(main, R.id.etHaMpin, mpin);
        main.findViewById(R.id.btmLogin).performClick();
        TestServer.idleUntil(() -> ((EditText) main.findViewById(R.id.etHaMpin)).getError() != null);
        return main;
    }

    private static String otpFor(UtilityServer server, String mobile) {
        List<String[]> outbox = server.outbox();
        String[] last = outbox.get(outbox.size() - 1);
        assertEquals(mobile, last[0]);
        return last[1];
    }

    private static String wrong(String otp) {
        return (otp.charAt(0) == '1' ? "2" : "1") + otp.substring(1);
    }

    /** The message of the test's first dialog, once it shows. */
    private static String awaitDialog() {
        TestServer.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        return TestServer.message(ShadowDialog.getLatestDialog());
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String error(Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
