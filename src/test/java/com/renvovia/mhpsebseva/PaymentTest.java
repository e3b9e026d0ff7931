/*
 * Tests the ways a bill is paid and the screens around them, against the test server. The
 * dashboard is reached as from a home row, and quick pay as from the login screen's first card.
 * Both validate amounts and lead to PGActivity, whose extras (ConId, amt, type, imei and, for
 * quick pay, email and mob) are checked. The imei extra is the ANDROID_ID set by grantPhone(),
 * given only once READ_PHONE_STATE is granted. PGActivity then loads a URL built from those extras
 * into its WebView. Snackbars, dialogs and the gateway's back key are driven through Robolectric
 * shadows, with TestServer.idleUntil waiting for async replies.
 */
package com.renvovia.mhpsebseva;

import static com.renvovia.mhpsebseva.TestServer.click;
import static com.renvovia.mhpsebseva.TestServer.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.gridlayout.widget.GridLayout;

import com.google.android.material.navigation.NavigationView;

import java.time.Duration;
import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    private static final String DEVICE = "a1b2c3d4e5f60718";

    /** Logs in, then opens the dashboard as a home row does for {conId, name, amount, due date, sub-division, code}. */
    private static DashboardActivity dashboard(String mobile, String mpin, String... row) {
        TestServer.login(mobile, mpin);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class)
                .putExtra("conID", row[0]).putExtra("conName", row[1]).putExtra("billAmt", row[2]).putExtra("duDt", row[3])
                .putExtra("sdName", row[4]).putExtra("sdCode", row[5]).putExtra("userID", mobile);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
        // The load either enables the pay button or raises a dialog, as when the consumer is not
        // linked to the mobile. Waiting for either lets error tests use this helper too.
        TestServer.idleUntil(() -> dashboard.findViewById(R.id.btnDaPBNow).isEnabled() || ShadowDialog.getLatestDialog() != null);
        return dashboard;
    }

    /** Quick pay as the login screen's first card opens it (no session). */
    private static QpSelectionActivity quickPay() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((GridLayout) main.findViewById(R.id.glMaMainWg)).getChildAt(0).performClick();
        return Robolectric.buildActivity(QpSelectionActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static void fetch(QpSelectionActivity qp, String conId) {
        ((EditText) qp.findViewById(R.id.etQpSCid1)).setText(conId);
        // The ID field is disabled during the lookup that typing it starts, so being enabled again
        // means the dues have arrived or failed.
        TestServer.idleUntil(() -> qp.findViewById(R.id.etQpSCid1).isEnabled());
    }

    private static void grantPhone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The pay screens send this value as imei, so it becomes the expected device ID in every
        // payment intent.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
    }

    private static Intent started(Activity activity, Class<?> screen) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void pressBack(Activity activity) {
        // A real key press is a down followed by an up; sending both reaches the back handling
        // whichever event it reacts to.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TestServer.idleUntil(() -> true);
    }

    /** The shown snackbar's text view (its action is the sibling snackbar_action), or null. */
    private static TextView snackbar(Activity activity) {
        TestServer.idleUntil(() -> true);
        // The snackbar lives in the window's decor view, not the activity's content view, so it is
        // looked up there. This returns null when none is shown.
        return activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
    }

    private static void setAmounts(Activity activity, int first, int second, String a, String b) {
        ((EditText) activity.findViewById(first)).setText(a);
        ((EditText) activity.findViewById(second)).setText(b);
    }

    private static CharSequence error(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getError();
    }

    @Test
    public void dashboardShowsDuesAndPaysTheBillThroughTheGateway() {
        TestServer.get();
        grantPhone();
        // The empty due date in the row is ignored: the dashboard shows the due date from the
        // server's reply.
        DashboardActivity dashboard = dashboard("9876543210", "1234", "100000000001", "Ravi Kumar", "1780", "", "City Central", "4101");
        assertEquals("Consumer ID : 100000000001", text(dashboard, R.id.tvDaCID2));
        NavigationView drawer = dashboard.findViewById(R.id.nvDaNV);
        assertEquals("Ravi Kumar", ((TextView) drawer.getHeaderView(0).findViewById(R.id.lg_un)).getText().toString());
        assertEquals("Bill Amount : Rs. 1780/-", text(dashboard, R.id.tvDaBAmt));
        assertEquals("Due Date : " + LocalDate.now().plusDays(10), text(dashboard, R.id.tvDaDuDt));

        dashboard.findViewById(R.id.btnDaPBNow).performClick();
        Intent pay = started(dashboard, PGActivity.class);
        assertEquals("100000000001", pay.getStringExtra("ConId"));
        assertEquals("1780", pay.getStringExtra("amt"));
        assertEquals("M", pay.getStringExtra("type"));
        assertEquals(DEVICE, pay.getStringExtra("imei"));

        PGActivity gateway = Robolectric.buildActivity(PGActivity.class, pay).setup().get();
        // The URL is the base followed by ConId, amt, imei and type joined by '&'. The last two
        // fields read "null" because a dashboard payment carries no email or mob extra.
        assertEquals(ServerConfig.homepageMessageUrl + "100000000001&1780&" + DEVICE + "&M&null&null",
                shadowOf((WebView) gateway.findViewById(R.id.wbPGActMain)).getLastLoadedUrl());
    }

    @Test
    public void nothingDueTurnsToAdvancePaymentWhoseAmountsAreRoundedAndCompared() {
        TestServer.get();
        grantPhone();
        DashboardActivity dashboard = dashboard("9812345678", "4321", "100000000004", "Sunita Devi", "0", "0000-00-00", "River Side", "4303");
        // A zero amount with a 0000-00-00 due date switches the dashboard to advance mode, with
        // its own labels on the amount, the date and the button.
        assertEquals(dashboard.getString(R.string.NoOsAmt), text(dashboard, R.id.tvDaBAmt));
        assertEquals(dashboard.getString(R.string.bdAMsg1), text(dashboard, R.id.tvDaDuDt));
        assertEquals(dashboard.getString(R.string.btnlbl1), text(dashboard, R.id.btnDaPBNow));
        dashboard.findViewById(R.id.btnDaPBNow).performClick();
        Intent advance = started(dashboard, PayAdvBillActivity.class);

        PayAdvBillActivity form = Robolectric.buildActivity(PayAdvBillActivity.class, advance).setup().get();
        assertEquals("100000000004", text(form, R.id.etPAdBCID));
        assertEquals("Sunita Devi", text(form, R.id.etPAdBCName));
        Button submit = form.findViewById(R.id.btnPAdBSubmit);
        setAmounts(form, R.id.etPAdBAdAmt, R.id.etPAdBAdCAmt, "", "500");
        submit.performClick();
        assertEquals(form.getString(R.string.PAderrMsg20), error(form, R.id.etPAdBAdAmt));
        // Amounts are rounded before they are checked, and the rounded value is written back. 0.4
        // becomes 0, which is refused as no amount.
        setAmounts(form, R.id.etPAdBAdAmt, R.id.etPAdBAdCAmt, "0.4", "0.4");
        submit.performClick();
        assertEquals("0", text(form, R.id.etPAdBAdAmt));
        assertEquals(form.getString(R.string.PAderrMsg15), error(form, R.id.etPAdBAdAmt));
        // A lone dot is not a number and gets the same message as zero.
        setAmounts(form, R.id.etPAdBAdAmt, R.id.etPAdBAdCAmt, ".", "500");
        submit.performClick();
        assertEquals(form.getString(R.string.PAderrMsg15), error(form, R.id.etPAdBAdAmt));
        // A confirmation that differs from the amount is reported on the confirmation field, and
        // nothing is started.
        setAmounts(form, R.id.etPAdBAdAmt, R.id.etPAdBAdCAmt, "500", "501");
        submit.performClick();
        assertEquals(form.getString(R.string.PAdBerrMsg11), error(form, R.id.etPAdBAdCAmt));
        assertNull(shadowOf(form).getNextStartedActivity());

        // Both values round to 500 (499.5 up, 500.2 down), so they match. The gateway gets amt
        // 500, and the form closes.
        setAmounts(form, R.id.etPAdBAdAmt, R.id.etPAdBAdCAmt, "499.5", "500.2");
        submit.performClick();
        Intent pay = started(form, PGActivity.class);
        assertEquals("100000000004", pay.getStringExtra("ConId"));
        assertEquals("500", pay.getStringExtra("amt"));
        assertEquals("M", pay.getStringExtra("type"));
        assertTrue(form.isFinishing());
    }

    @Test
    public void errorReplyShowsItsMessageAndClosesTheDashboard() {
        TestServer.get();
        DashboardActivity dashboard = dashboard("9876543210", "1234", "100000000004", "Sunita Devi", "0", "0000-00-00", "River Side", "4303");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The server refuses this consumer for this mobile. The dialog shows its message and keeps
        // the pay button disabled, and OK closes the dashboard.
        assertEquals("Consumer 100000000004 is not linked to your account", message(dialog));
        assertFalse(dashboard.findViewById(R.id.btnDaPBNow).isEnabled());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void drawerShowsAboutAndContactOpensProfileAndGoesHome() {
        TestServer.get();
        DashboardActivity dashboard = dashboard("9876543210", "1234", "100000000003", "Kamla Kumari", "2415", "", "Hill Road", "4202");
        NavigationView drawer = dashboard.findViewById(R.id.nvDaNV);
        drawer.getMenu().performIdentifierAction(R.id.pu_abtApp, 0);
        Dialog about = ShadowDialog.getLatestDialog();
        // The about dialog shows the version with a leading V.
        assertEquals("V2.0.7", ((TextView) about.findViewById(R.id.msgTxt)).getText().toString());
        about.findViewById(R.id.buttonOk).performClick();
        assertFalse(about.isShowing());
        drawer.getMenu().performIdentifierAction(R.id.pu_cntUs, 0);
        Dialog contact = ShadowDialog.getLatestDialog();
        assertNotSame(about, contact);
        assertTrue(contact.isShowing());
        contact.findViewById(R.id.buttonOk).performClick();

        drawer.getMenu().performIdentifierAction(R.id.pu_vie_pro, 0);
        VwConPfActivity profile = Robolectric.buildActivity(VwConPfActivity.class, started(dashboard, VwConPfActivity.class)).setup().get();
        assertEquals("100000000003", text(profile, R.id.etConPflConID));
        assertEquals("Kamla Kumari", text(profile, R.id.etConPflUN));
        // The profile shows the sub-division as the name followed by its code in brackets, both
        // taken from the dashboard's extras.
        assertEquals("Hill Road(4202)", text(profile, R.id.etConPflSD));

        assertFalse(dashboard.isFinishing());
        drawer.getMenu().performIdentifierAction(R.id.pu_home, 0);
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void secondBackWithinTwoSecondsLeavesTheDashboard() {
        TestServer.get();
        DashboardActivity dashboard = dashboard("9876543210", "1234", "100000000002", "Ravi Kumar (Shop)", "574", "", "City Central", "4101");
        pressBack(dashboard);
        // The first back press only shows the cnfMsg_3 hint; a second press soon after closes the
        // dashboard.
        assertEquals(dashboard.getString(R.string.cnfMsg_3), snackbar(dashboard).getText().toString());
        assertFalse(dashboard.isFinishing());
        pressBack(dashboard);
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void payingWithoutPhonePermissionAsksAndARefusalOffersToAskAgain() {
        TestServer.get();
        DashboardActivity dashboard = dashboard("9876543210", "1234", "100000000001", "Ravi Kumar", "1780", "", "City Central", "4101");
        dashboard.findViewById(R.id.btnDaPBNow).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        // Paying without READ_PHONE_STATE first explains why it is needed; its positive button
        // makes the request.
        assertEquals(dashboard.getString(R.string.per_error_2) + dashboard.getString(R.string.plReqPer), message(ask));
        click(ask, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(dashboard).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);
        // Pending started activities are cleared so the following null check sees only what the
        // refusal starts.
        shadowOf(dashboard).clearNextStartedActivities();

        // The first result is a denial, so the refusal path runs even though the second entry
        // reports granted.
        dashboard.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        TextView refused = snackbar(dashboard);
        assertEquals(dashboard.getString(R.string.plProAPer), refused.getText().toString());
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        ((View) refused.getParent()).findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        ShadowActivity.PermissionsRequest again = shadowOf(dashboard).getLastRequestedPermission();
        assertNotSame(request, again);
        shadowOf(dashboard).clearNextStartedActivities();

        // The permission is granted for real before the second result arrives, so the payment can
        // read the device ID and proceed.
        grantPhone();
        dashboard.onRequestPermissionsResult(again.requestCode, again.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("1780", started(dashboard, PGActivity.class).getStringExtra("amt"));
    }

    @Test
    public void quickPayFetchesDuesAndSendsStoredContactsUnmasked() {
        TestServer.get();
        grantPhone();
        QpSelectionActivity qp = quickPay();
        fetch(qp, "100000000001");
        assertEquals(View.VISIBLE, qp.findViewById(R.id.llQpS2).getVisibility());
        assertEquals("Ravi Kumar", text(qp, R.id.etQpSCName));
        assertEquals(LocalDate.now().plusDays(10).toString(), text(qp, R.id.etQpSDuedt));
        assertEquals("1780", text(qp, R.id.etQpSOsAmt));
        assertEquals("City Central", text(qp, R.id.etQpSSd));
        // On screen the stored email and mobile keep their first character and last two
        // characters, with every other character shown as X. The email has 19 characters in
        // between, and the ten-digit mobile shows 9, seven X and 10.
        assertEquals("r" + "X".repeat(19) + "om", text(qp, R.id.etQpSCEmail));
        assertEquals("9XXXXXXX10", text(qp, R.id.etQpSCMno));
        assertEquals(View.GONE, qp.findViewById(R.id.llQpAd).getVisibility());

        qp.findViewById(R.id.btnQpSSubmit1).performClick();
        Intent pay = started(qp, PGActivity.class);
        assertEquals("100000000001", pay.getStringExtra("ConId"));
        assertEquals("1780", pay.getStringExtra("amt"));
        // Quick pay uses type G and sends the stored contacts in full, not the masked text from
        // the screen.
        assertEquals("G", pay.getStringExtra("type"));
        assertEquals(DEVICE, pay.getStringExtra("imei"));
        assertEquals("ravi.kumar@example.com", pay.getStringExtra("email"));
        assertEquals("9876543210", pay.getStringExtra("mob"));
        assertTrue(qp.isFinishing());
    }

    @Test
    public void quickPayWithNothingDueTakesAnAdvanceAndConfirmsTheTypedMobile() {
        TestServer.get();
        grantPhone();
        QpSelectionActivity qp = quickPay();
        fetch(qp, "100000000004");
        assertEquals(View.VISIBLE, qp.findViewById(R.id.llQpAd).getVisibility());
        assertEquals("Quick pay as Advance", text(qp, R.id.btnQpSSubmit1));
        // With nothing due, the due date and mobile are left empty, and the mobile must be typed
        // in.
        assertEquals("", text(qp, R.id.etQpSDuedt));
        assertEquals("", text(qp, R.id.etQpSCMno));
        Button submit = qp.findViewById(R.id.btnQpSSubmit1);

        ((EditText) qp.findViewById(R.id.etQpSCMno)).setText("12345");
        submit.performClick();
        assertEquals("Invalid Mobile no", error(qp, R.id.etQpSCMno).toString());
        ((EditText) qp.findViewById(R.id.etQpSCMno)).setText("9812345678");
        // The two amounts differ, so the mismatch shows on the second field.
        setAmounts(qp, R.id.etQpSAmt, R.id.etQpSAmt2, "250", "25");
        submit.performClick();
        assertEquals(qp.getString(R.string.amtMism), error(qp, R.id.etQpSAmt2));
        setAmounts(qp, R.id.etQpSAmt, R.id.etQpSAmt2, ".", "250");
        submit.performClick();
        assertEquals(qp.getString(R.string.AmtNillMsg), error(qp, R.id.etQpSAmt));
        // Here 250.2 rounds to 250, matching the confirmation. The screen then asks to confirm the
        // contacts in a dialog fragment before opening the gateway.
        setAmounts(qp, R.id.etQpSAmt, R.id.etQpSAmt2, "250.2", "250");
        submit.performClick();
        TestServer.idleUntil(() -> true);
        DialogFragment confirm = (DialogFragment) qp.getSupportFragmentManager().findFragmentByTag("ConfirmEmMobDialog");
        // The email field is hidden in the confirmation, while the gateway still gets the stored
        // email below.
        assertEquals(View.GONE, confirm.getDialog().findViewById(R.id.etQPCnfEm).getVisibility());
        assertEquals("9812345678", ((TextView) confirm.getDialog().findViewById(R.id.etQPCnfMob)).getText().toString());
        assertNull(shadowOf(qp).getNextStartedActivity());

        confirm.getDialog().findViewById(R.id.buttonProceed).performClick();
        Intent pay = started(qp, PGActivity.class);
        assertEquals("250", pay.getStringExtra("amt"));
        assertEquals("G", pay.getStringExtra("type"));
        assertEquals("sunita.devi@example.com", pay.getStringExtra("email"));
        assertEquals("9812345678", pay.getStringExtra("mob"));
    }

    @Test
    public void quickPayForAConsumerWithoutBillsGetsItsDialog() {
        TestServer.get();
        QpSelectionActivity qp = quickPay();
        fetch(qp, "100000000005");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(qp.getString(R.string.qperrMsg1), message(dialog));
        // After the dialog for a consumer without bills is dismissed, the ID field shows an error,
        // and the details section stays hidden.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(qp.getString(R.string.qpErrMsg2), error(qp, R.id.etQpSCid1));
        assertEquals(View.GONE, qp.findViewById(R.id.llQpS2).getVisibility());
    }

    @Test
    public void gatewayBackKeyWaitsWhileLoadingAsksBeforeTheResponseAndClosesOnIt() {
        TestServer.get();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PGActivity.class)
                .putExtra("ConId", "100000000001").putExtra("amt", "1780").putExtra("type", "M").putExtra("imei", DEVICE);
        PGActivity gateway = Robolectric.buildActivity(PGActivity.class, intent).setup().get();
        WebView web = gateway.findViewById(R.id.wbPGActMain);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String url = shadowOf(web).getLastLoadedUrl();

        // While a page is loading, back only tells the user the transaction is in progress and
        // keeps the screen.
        client.onPageStarted(web, url, null);
        pressBack(gateway);
        assertTrue(message(ShadowDialog.getLatestDialog()).startsWith("Your transaction is in progress"));
        assertFalse(gateway.isFinishing());
        // A page finishing with no title must not break the client; this WebView subclass returns
        // null from getTitle.
        client.onPageFinished(new WebView(gateway) {
            @Override
            public String getTitle() {
                return null; // what a WebView gives for a page without a title
            }
        }, url);

        shadowOf(web).pushEntryToHistory("Payment");
        client.onPageFinished(web, url);
        // Once a page with the Payment history entry has finished, back asks before cancelling,
        // and the negative answer keeps the screen open.
        pressBack(gateway);
        Dialog cancel = ShadowDialog.getLatestDialog();
        assertEquals("Are you sure to cancel this transaction?", message(cancel));
        assertFalse(gateway.isFinishing());
        click(cancel, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(gateway.isFinishing());

        shadowOf(web).pushEntryToHistory("Online Payment Response");
        client.onPageFinished(web, url);
        // After the response page has finished, back closes the gateway without asking.
        pressBack(gateway);
        assertTrue(gateway.isFinishing());
    }

    @Test
    public void paySdShowsTheConsumerAndTwoGatewaysAndSubmitNamesTheChosenOne() {
        TestServer.get();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaySDActivity.class)
                .putExtra("ConId", "100000000001").putExtra("CName", "Ravi Kumar");
        ActivityController<PaySDActivity> screen = Robolectric.buildActivity(PaySDActivity.class, intent).setup();
        PaySDActivity sd = screen.get();
        assertEquals("100000000001", text(sd, R.id.etPSDCID));
        assertEquals("Ravi Kumar", text(sd, R.id.etPSDCName));
        Spinner gateways = sd.findViewById(R.id.spPSDPG);
        assertEquals(2, gateways.getAdapter().getCount());
        int[] logos = {R.drawable.hdfc_pg, R.drawable.bbpay_pg};
        for (int i = 0; i < 2; i++) {
            // Each row of the gateway spinner shows its logo; the drawable's source resource
            // identifies which gateway sits at each position.
            ImageView logo = gateways.getAdapter().getView(i, null, gateways).findViewById(R.id.spinnerRowPGImage);
            assertEquals(logos[i], shadowOf(logo.getDrawable()).getCreatedFromResId());
        }

        // The user interaction is reported before the selection is changed, so the screen takes it
        // as the user's choice. The 100 ms idle lets the spinner's selection callback run.
        sd.onUserInteraction();
        gateways.setSelection(1);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        sd.findViewById(R.id.btnPSDSubmit).performClick();
        assertEquals("Selected PG is 1", message(ShadowDialog.getLatestDialog()));

        // turning the screen makes the activity anew; the spinner restores its choice without a touch
        PaySDActivity turned = screen.recreate().get();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, ((Spinner) turned.findViewById(R.id.spPSDPG)).getSelectedItemPosition());
        turned.findViewById(R.id.btnPSDSubmit).performClick();
        assertEquals("Selected PG is 1", message(ShadowDialog.getLatestDialog()));
    }
}
