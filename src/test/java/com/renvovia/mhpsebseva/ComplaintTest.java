/*
 * Drives the complaint screens from their real entry points: the login screen's more-options sheet
 * for non-consumers, and the dashboard cards for a consumer after TestServer.login. Helpers act as
 * a user would, picking spinner rows, typing text and clicking submit, then wait through
 * TestServer.idleUntil for the dialog, list or summary that the reply produces. Each test calls
 * TestServer.get first. The dialog helpers read ShadowDialog.getLatestDialog, so they must run
 * only after the dialog they expect has appeared.
 */
package com.renvovia.mhpsebseva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.gridlayout.widget.GridLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.google.android.material.textfield.TextInputLayout;

@RunWith(RobolectricTestRunner.class)
public class ComplaintTest {
    /**
     * This text is 51 characters long and is accepted; registrationChecksEachField builds a
     * 50-character variant of it that is refused.
     */
    private static final String DESC51 = "Street light pole near the school is leaning badly.";

    @Test
    public void moreOptionsSheetClosesAndOpensItsFourScreens() {
        TestServer.get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // These are parallel arrays: shortcut i must start screens[i] with a Ctype extra of
        // ctypes[i]; the two web pages get no Ctype, hence null.
        int[] views = {R.id.TvClkWvRegCmp, R.id.TvClkWvCmpStatus, R.id.TvClkWvBillCalc, R.id.TvClkWvTrf};
        Class<?>[] screens = {RegCompActivity.class, VwNcCmpActivity.class, BillViewWV.class, TrfWV.class};
        String[] ctypes = {"N", "N", null, null};
        for (int i = 0; i < 4; i++) {
            Intent next = fromSheet(main, views[i]);
            // The sheet must be dismissed after each shortcut, so the next fromSheet call reopens
            // it from the grid.
            assertNull(main.getSupportFragmentManager().findFragmentByTag("MoreOptions"));
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals(ctypes[i], next.getStringExtra("Ctype"));
        }
    }

    @Test
    public void consumerRegistersFromTheDashboardAndFindsItInTheList() {
        TestServer.get();
        TestServer.login("9876543210", "1234");
        RegCompActivity reg = Robolectric.buildActivity(RegCompActivity.class,
                fromDashboard("100000000001", R.id.cvDaRegCmp)).setup().get();
        // A consumer's form offers 9 complaint types, while the non-consumer form below offers 6.
        assertEquals(9, ((Spinner) reg.findViewById(R.id.spnrRegCmpUCtype)).getAdapter().getCount());
        // A location of -1 leaves the location spinner untouched.
        fill(reg, 3, 2, -1, "9876543210", DESC51);
        String message = submitAndRead(reg);
        // Takes the 11-digit docket out of the dialog text, where (?s) lets .* cross line breaks.
        // If the pattern does not match, replaceAll returns the whole message, and the next
        // assertion rejects it.
        String docket = message.replaceAll("(?s).*Docket number: (\\d{11}).*", "$1");
        assertTrue(message, docket.matches("\\d{11}"));
        clickOk();
        // OK on the success dialog closes the form.
        assertTrue(reg.isFinishing());

        VwCmpStsActivity list = Robolectric.buildActivity(VwCmpStsActivity.class,
                fromDashboard("100000000001", R.id.cvDaVwCmp)).setup().get();
        List<String> cards = cards(list);
        // The consumer's two seeded complaints come first, so the new one is the third card.
        assertEquals(3, cards.size());
        // The card's description holds the labels of type row 3 and sub-type row 2, not the typed
        // text.
        assertTrue(cards.get(2), cards.get(2).contains("Docket No. : " + docket
                + "\nDescription : Meter problem - Meter running fast\n"));
    }

    @Test
    public void nonConsumerRegistersWithALocationCodeWithoutSession() {
        TestServer.get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RegCompActivity reg = Robolectric.buildActivity(RegCompActivity.class,
                fromSheet(main, R.id.TvClkWvRegCmp)).setup().get();
        assertEquals(6, ((Spinner) reg.findViewById(R.id.spnrRegCmpUCtype)).getAdapter().getCount());
        // With location row 0 the submit button stays hidden; picking row 2 below shows it.
        fill(reg, 3, 2, 0, null, null);
        assertEquals(View.GONE, reg.findViewById(R.id.btnRCSubmit).getVisibility());
        fill(reg, 3, 2, 2, "8123456789", DESC51);
        assertEquals(View.VISIBLE, reg.findViewById(R.id.btnRCSubmit).getVisibility());
        String message = submitAndRead(reg);
        // The chosen location is kept as a code in formData[3]; location row 2 gives "1102".
        assertEquals("1102", reg.formData[3]);
        String docket = message.replaceAll("(?s).*Docket number: (\\d{11}).*", "$1");

        VwNcCmpActivity look = Robolectric.buildActivity(VwNcCmpActivity.class,
                fromSheet(main, R.id.TvClkWvCmpStatus)).setup().get();
        // The docket registered without a session can be looked up from the sheet, and its summary
        // echoes the typed description.
        TextView summary = lookUp(look, docket);
        assertEquals("Docket No. : " + docket + "\nDescription : " + DESC51 + "\nStatus : Open\nRegistered",
                summary.getText().toString());
    }

    @Test
    public void registrationChecksEachField() {
        TestServer.get();
        RegCompActivity reg = nonConsumerForm();
        // Empty mobile and description: one click marks both fields at once.
        fill(reg, 1, 1, 1, "", "");
        reg.findViewById(R.id.btnRCSubmit).performClick();
        assertEquals(reg.getString(R.string.RgCmpMsg1), error(reg, R.id.tilRegCmpLblUCDesc));
        assertEquals(reg.getString(R.string.RgCmpMsg3), error(reg, R.id.tilRegCmpLblUCMobNo));

        // 50 characters once runs of spaces are collapsed; a mobile starting with 6
        fill(reg, 1, 1, 1, "6123456789", DESC51.substring(0, 17) + "   " + DESC51.substring(18, 50));
        // After runs of spaces are collapsed, the description here is 17 + 1 + 32 = 50 characters,
        // one fewer than DESC51, and it gets RgCmpMsg5.
        reg.findViewById(R.id.btnRCSubmit).performClick();
        assertEquals(reg.getString(R.string.RgCmpMsg5), error(reg, R.id.tilRegCmpLblUCDesc));
        assertEquals(reg.getString(R.string.RgCmpMsg2), error(reg, R.id.tilRegCmpLblUCMobNo));
        // Nine and eleven digits both fail with the same message as the bad leading digit.
        for (String bad : new String[]{"912345678", "91234567890"}) {
            fill(reg, 1, 1, 1, bad, DESC51);
            reg.findViewById(R.id.btnRCSubmit).performClick();
            assertEquals(bad, reg.getString(R.string.RgCmpMsg2), error(reg, R.id.tilRegCmpLblUCMobNo));
        }
        // nothing was sent: the form is not locked and no reply is awaited
        assertTrue(reg.findViewById(R.id.btnRCSubmit).isEnabled());
        assertEquals(View.GONE, reg.findViewById(R.id.pbRegCompLoading).getVisibility());
    }

    @Test
    public void refusedAndRejectedRegistrationsGetTheirMessages() {
        TestServer.get();
        // an open complaint of the same kind from the same mobile is seeded: "F"
        RegCompActivity reg = nonConsumerForm();
        fill(reg, 2, 1, 4, "9418000000", DESC51);
        // The refusal arrives as a dialog holding smsg24.
        assertEquals(reg.getString(R.string.smsg24), submitAndRead(reg));
        clickOk();
        // Unlike the success dialog, OK on a refusal leaves the form open for editing.
        assertFalse(reg.isFinishing());

        // a consumer the server does not know: "E" with its message
        TestServer.login("9876543210", "1234");
        Intent intent = new Intent(reg, RegCompActivity.class).putExtra("ConId", "100000000009").putExtra("Ctype", "C");
        RegCompActivity con = Robolectric.buildActivity(RegCompActivity.class, intent).setup().get();
        fill(con, 1, 1, -1, "9876543210", DESC51);
        // The server's own error text follows msg0 and a colon.
        assertEquals(con.getString(R.string.msg0) + ": Invalid consumer id", submitAndRead(con));
    }

    @Test
    public void docketLookupShowsTheRecordOrMarksAnUnknownDocket() {
        TestServer.get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        VwNcCmpActivity look = Robolectric.buildActivity(VwNcCmpActivity.class,
                fromSheet(main, R.id.TvClkWvCmpStatus)).setup().get();
        // lookUp types the docket and waits for the summary layout to become visible.
        TextView summary = lookUp(look, "23010100003");
        assertEquals("Docket No. : 23010100003\nDescription : Voltage in the whole street has been very low in the"
                + " evenings for the past week.\nStatus : Open\nAssigned to junior engineer", summary.getText().toString());

        EditText docket = look.findViewById(R.id.etVwNcCmpDocNo);
        docket.setText("23010199999");
        // An unknown docket puts the server's message on the field as an error, and no summary is
        // shown.
        TestServer.idleUntil(() -> docket.getError() != null);
        assertEquals("Docket number does not exists! please verify", docket.getError().toString());

        // leaving while a lookup is pending drops its reply
        VwNcCmpActivity left = Robolectric.buildActivity(VwNcCmpActivity.class,
                fromSheet(main, R.id.TvClkWvCmpStatus)).setup().get();
        EditText pending = left.findViewById(R.id.etVwNcCmpDocNo);
        pending.setText("23010100003");
        left.onBackPressed();
        // Waits at most one second for the field to be enabled again; if it stays disabled, the
        // reply that arrives after leaving was ignored.
        long end = System.currentTimeMillis() + 1000;
        TestServer.idleUntil(() -> pending.isEnabled() || System.currentTimeMillis() > end);
        assertFalse(pending.isEnabled());
    }

    @Test
    public void consumerComplaintCardsCarryEveryField() {
        TestServer.get();
        TestServer.login("9876543210", "1234");
        VwCmpStsActivity list = Robolectric.buildActivity(VwCmpStsActivity.class,
                fromDashboard("100000000001", R.id.cvDaVwCmp)).setup().get();
        List<String> cards = cards(list);
        assertEquals(2, cards.size());
        // Seeded dates are relative to today, here 12 days back, so the expected date is computed
        // the same way.
        String day = LocalDate.now().minusDays(12).toString();
        assertEquals("100000000001\nDocket No. : 23010100001\nDescription : Billing problem - Wrong bill amount\n"
                + "Date : " + day + "\nTime : 10:30:00\nStatus : Open\nRemarks : Forwarded to sub-division\n"
                + "Remarks Date : " + day + "\nRemarks Time : 10:30:00", cards.get(0));
    }

    @Test
    public void consumerWithoutComplaintsGetsTheNoDetailsDialog() {
        TestServer.get();
        TestServer.login("9876543210", "1234");
        VwCmpStsActivity list = Robolectric.buildActivity(VwCmpStsActivity.class,
                fromDashboard("100000000003", R.id.cvDaVwCmp)).setup().get();
        // A consumer with no complaints gets this dialog, and its OK finishes the list screen.
        assertEquals("No Complain details found", dialogMessage());
        clickOk();
        assertTrue(list.isFinishing());
    }

    @Test
    public void billCalculatorLoadsItsUrlAndMapsALoadError() {
        TestServer.get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BillViewWV page = Robolectric.buildActivity(BillViewWV.class, fromSheet(main, R.id.TvClkWvBillCalc)).setup().get();
        WebView web = page.findViewById(R.id.wbBlVwWvAct);
        // The calculator page loads ServerConfig.billCalcUrl directly.
        assertEquals(ServerConfig.billCalcUrl, shadowOf(web).getLastLoadedUrl());
        assertEquals(0, TestServer.loadError(web, WebViewClient.ERROR_CONNECT, false)); // an image of the page
        assertEquals(ServerConfig.billCalcUrl, shadowOf(web).getLastLoadedUrl());
        // A failure of the main frame counts as 1, swaps the page for about:blank and raises a
        // WV002 dialog for a host lookup error; OK then closes the screen.
        assertEquals(1, TestServer.loadError(web, WebViewClient.ERROR_HOST_LOOKUP, true));
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        assertTrue(dialogMessage().startsWith("ErrorCode WV002:"));
        clickOk();
        assertTrue(page.isFinishing());
    }

    @Test
    public void tariffLoadsItsAssetAndMapsALoadError() throws Exception {
        TestServer.get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TrfWV page = Robolectric.buildActivity(TrfWV.class, fromSheet(main, R.id.TvClkWvTrf)).setup().get();
        WebView web = page.findViewById(R.id.wbTrfWvAct);
        String url = shadowOf(web).getLastLoadedUrl();
        // The tariff is a bundled asset; the test opens it by the path after the asset prefix and
        // checks its title.
        assertTrue(url, url.startsWith("file:///android_asset/"));
        try (InputStream in = page.getAssets().open(url.substring("file:///android_asset/".length()))) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<title>Tariff</title>"));
        }
        // A missing file maps to the code WV014.
        assertEquals(1, TestServer.loadError(web, WebViewClient.ERROR_FILE_NOT_FOUND, true));
        assertTrue(dialogMessage().startsWith("ErrorCode WV014:"));
        clickOk();
        assertTrue(page.isFinishing());
    }

    // ---- helpers ----

    /** Opens the login screen's third card and clicks one shortcut of the sheet; returns the started intent. */
    private static Intent fromSheet(MainActivity main, int viewId) {
        ((GridLayout) main.findViewById(R.id.glMaMainWg)).getChildAt(2).performClick();
        // The card click shows the sheet asynchronously, so the test waits until the fragment is
        // attached under its tag.
        TestServer.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("MoreOptions") != null);
        MoreOptionsSheetFragment sheet =
                (MoreOptionsSheetFragment) main.getSupportFragmentManager().findFragmentByTag("MoreOptions");
        sheet.getView().findViewById(viewId).performClick();
        // Called with a condition that is already true, so pending work can settle before the
        // started intent is read.
        TestServer.idleUntil(() -> true);
        // getNextStartedActivity takes the intent off the queue, so each click's intent is read
        // only once.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Opens the dashboard of a consumer as the account list does and clicks one of its cards. */
    private static Intent fromDashboard(String conId, int cardId) {
        // Sets the extras conID, conName and userID, the keys the dashboard is given when opened
        // from the account list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class).putExtra("conID", conId).putExtra("conName", "Ravi Kumar").putExtra("userID", "9876543210");
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
        dashboard.findViewById(cardId).performClick();
        // Only the intent for the card's screen is returned; the caller builds that activity.
        return shadowOf(dashboard).getNextStartedActivity();
    }

    /**
     * Opens a fresh login screen, so each call gets its own sheet and a non-consumer form.
     */
    private static RegCompActivity nonConsumerForm() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return Robolectric.buildActivity(RegCompActivity.class, fromSheet(main, R.id.TvClkWvRegCmp)).setup().get();
    }

    /** Picks type, sub-type and (location >= 0) location, then types mobile and description when given. */
    private static void fill(RegCompActivity reg, int type, int subType, int location, String mobile, String desc) {
        pick(reg.findViewById(R.id.spnrRegCmpUCtype), type);
        pick(reg.findViewById(R.id.spnrRegCmpUCStype), subType);
        // Each pick idles for 100 ms, so the selection listener has acted before the next spinner
        // is set.
        if (location >= 0) pick(reg.findViewById(R.id.spnrRegCmpUCLocation), location);
        if (mobile != null) ((EditText) reg.findViewById(R.id.etRegCmpUCMobNo)).setText(mobile);
        if (desc != null) ((EditText) reg.findViewById(R.id.etRegCmpUCDesc)).setText(desc);
    }

    private static void pick(Spinner spinner, int position) {
        spinner.setSelection(position, false); // the real selection: the listener gets the selected row's view
        // Runs the selection callback that setSelection posted on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static String submitAndRead(Activity screen) {
        // Used for any screen that has a btnRCSubmit button; it returns the message of the next
        // dialog that is showing.
        screen.findViewById(R.id.btnRCSubmit).performClick();
        return dialogMessage();
    }

    private static String dialogMessage() {
        // Requires the dialog to be showing, not just created, so a dialog still being built is
        // not read.
        TestServer.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return TestServer.message(ShadowDialog.getLatestDialog());
    }

    private static void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work triggered by OK, such as finishing the activity, run before the caller
        // checks it.
        TestServer.idleUntil(() -> true);
    }

    private static String error(RegCompActivity reg, int layoutId) {
        CharSequence error = ((TextInputLayout) reg.findViewById(layoutId)).getError();
        // Returns null when the field carries no error, so it can be compared with assertEquals
        // directly.
        return error == null ? null : error.toString();
    }

    private static TextView lookUp(VwNcCmpActivity look, String docket) {
        ((EditText) look.findViewById(R.id.etVwNcCmpDocNo)).setText(docket);
        View layout = look.findViewById(R.id.rlVwNcCmpSummary);
        // The summary layout becomes visible only when the lookup returns a record; an unknown
        // docket never shows it.
        TestServer.idleUntil(() -> layout.getVisibility() == View.VISIBLE);
        return look.findViewById(R.id.tvVwNcCmpSummary);
    }

    /** Waits for the complaint list and returns each card's lines joined by newlines. */
    private static List<String> cards(VwCmpStsActivity list) {
        RecyclerView rv = list.findViewById(R.id.rvVwCmpAMain);
        // The adapter is set only once the reply has arrived.
        TestServer.idleUntil(() -> rv.getAdapter() != null);
        // Measuring and laying out at a fixed 1000×4000 size makes the RecyclerView bind rows as
        // children; the final assertion fails if some item was not laid out.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 4000);
        List<String> out = new ArrayList<>();
        int[] ids = {R.id.tvVwCmpRowConId, R.id.tvVwCmpRowDocNo, R.id.tvVwCmpRowDesc, R.id.tvVwCmpRow2, R.id.tvVwCmpRow3,
                R.id.tvVwCmpRow4, R.id.tvVwCmpRow5, R.id.tvVwCmpRow6, R.id.tvVwCmpRow7};
        for (int i = 0; i < rv.getChildCount(); i++) {
            StringBuilder sb = new StringBuilder();
            // Joins the texts of the nine row views in a fixed order, one per line, with no
            // leading newline.
            for (int id : ids) sb.append(sb.length() == 0 ? "" : "\n").append(((TextView) rv.getChildAt(i).findViewById(id)).getText());
            out.add(sb.toString());
        }
        assertEquals(rv.getAdapter().getItemCount(), out.size());
        return out;
    }
}
