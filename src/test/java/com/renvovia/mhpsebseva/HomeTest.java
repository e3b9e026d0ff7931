/*
 * Drives the signed-in home screen against the test server. It covers the list of linked
 * consumers, adding and removing a link, and logging out. Each test first calls TestServer.get()
 * and logs in, which yields the intent HomeActivity starts with. The helper home() builds the
 * activity from that intent and waits on the static AccountItem.clickEnabled flag until the list
 * has loaded. Rows are then read through a RecyclerView that is measured and laid out by hand.
 * AccountItem.clickEnabled is shared by every AccountItem: it is false while a load runs and true
 * once the list or an error has arrived.
 */
package com.renvovia.mhpsebseva;

import static com.renvovia.mhpsebseva.TestServer.click;
import static com.renvovia.mhpsebseva.TestServer.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Opaque ARGB colours compared against each card's background: yellow when a bill is due
     * later, red when it is due today or overdue.
     */
    private static final int RED = 0xFFFF0000, YELLOW = 0xFFFFFF00;

    /** HomeActivity as the login starts it, once its list (or its error) has arrived. */
    private static HomeActivity home(Intent intent) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        // setup() only gets the request going; the rows exist only once clickEnabled turns true
        // again.
        TestServer.idleUntil(() -> AccountItem.clickEnabled);
        return home;
    }

    private static View row(Activity home, int position) {
        RecyclerView rv = home.findViewById(R.id.rvHomeAccounts);
        // The list is never drawn in a test, so it is measured and laid out by hand. Without this
        // it has no view holders and findViewHolderForAdapterPosition returns null. The 1000 by
        // 2000 area is large enough to bind the three rows these tests read.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int count(Activity home) {
        return ((RecyclerView) home.findViewById(R.id.rvHomeAccounts)).getAdapter().getItemCount();
    }

    @Test
    public void homeListsConsumersColouredByDueDateAndOpensDashboardAndProfile() {
        TestServer.get();
        HomeActivity home = home(TestServer.login("9876543210", "1234"));
        assertEquals(3, count(home));
        // due in 10 days: yellow; due today and overdue: red
        int[] colours = {YELLOW, RED, RED};
        // Positions 0 to 2 follow the server's order for this mobile, so colours[i] is the colour
        // expected at row i.
        for (int i = 0; i < 3; i++) {
            CardView card = row(home, i).findViewById(R.id.cvArAmntBG);
            assertEquals("row " + i, colours[i], card.getCardBackgroundColor().getDefaultColor());
        }
        assertEquals("1780", ((TextView) row(home, 0).findViewById(R.id.tvBillAmount)).getText().toString());

        // Tapping a row's body, as opposed to its amount card or remove icon, opens the dashboard
        // for that row's consumer.
        row(home, 2).findViewById(R.id.rvLinLayout).performClick();
        Intent dashboard = shadowOf(home).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        // The consumer ID and the login mobile travel as the extras conID and userID, which the
        // dashboard relies on.
        assertEquals("100000000003", dashboard.getStringExtra("conID"));
        assertEquals("9876543210", dashboard.getStringExtra("userID"));

        shadowOf(home).clickMenuItem(R.id.mnHomeProfile);
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals(UsrPflActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("Ravi Kumar", profile.getStringExtra("uName"));
        assertEquals("9876543210", profile.getStringExtra("uId"));
    }

    @Test
    public void cardWithNothingDueOffersAdvancePayment() {
        TestServer.get();
        HomeActivity home = home(TestServer.login("9812345678", "4321"));
        View row = row(home, 0);
        // With nothing due, the amount card shows a two-line label in place of a number, and
        // tapping that card opens the advance form.
        assertEquals("Pay as\nAdvance", ((TextView) row.findViewById(R.id.tvBillAmount)).getText().toString());
        row.findViewById(R.id.cvArAmntBG).performClick();
        Intent pay = shadowOf(home).getNextStartedActivity();
        assertEquals(PayAdvBillActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("100000000004", pay.getStringExtra("ConId"));
    }

    @Test
    public void noneLinkedShowsThePlainMessage() {
        TestServer.get();
        HomeActivity empty = home(TestServer.login("9418000000", "0000"));
        assertEquals(0, count(empty));
        // An empty list with the visible empty text and no dialog is how "nothing linked" differs
        // from the failed load at the end of the logout test.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tvHomeEmpty).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void addConsumerLinksItAndHomeReloads() {
        TestServer.get();
        HomeActivity home = home(TestServer.login("9812345678", "4321"));
        shadowOf(home).clickMenuItem(R.id.mnHomeAddCon);
        Intent addIntent = shadowOf(home).getNextStartedActivity();
        // The add screen gets the mobile under the key held in the lgMob string resource, not
        // under a literal name.
        assertEquals("9812345678", addIntent.getStringExtra(home.getString(R.string.lgMob)));

        AddCnsmrActivity add = Robolectric.buildActivity(AddCnsmrActivity.class, addIntent).setup().get();
        ((EditText) add.findViewById(R.id.etAddConAcSID)).setText("100000000005");
        // Typing the ID starts a lookup on its own; the summary block turns visible only when the
        // server answers.
        TestServer.idleUntil(() -> add.findViewById(R.id.rlACSummary).getVisibility() == View.VISIBLE);
        String summary = ((TextView) add.findViewById(R.id.tvACSummary)).getText().toString();
        assertTrue(summary, summary.contains("Mohan Lal"));

        add.findViewById(R.id.btnRCSubmit).performClick();
        TestServer.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog done = ShadowDialog.getLatestDialog();
        assertTrue(message(done), message(done).startsWith(add.getString(R.string.suceessMsg1)));
        click(done, DialogInterface.BUTTON_NEUTRAL); // No: back home
        assertTrue(add.isFinishing());

        // Delivering RESULT_OK back to home is what starts the reload; home knows of the new link
        // from nothing else.
        shadowOf(home).receiveResult(addIntent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        // the reload runs: rows take no clicks meanwhile
        assertFalse(AccountItem.clickEnabled);
        // This tap falls inside the reload window, so no activity may be started from it.
        row(home, 0).findViewById(R.id.rvLinLayout).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
        TestServer.idleUntil(() -> AccountItem.clickEnabled);
        assertEquals(2, count(home));
        assertEquals("100000000005", ((TextView) row(home, 1).findViewById(R.id.secondLine)).getText().toString());
    }

    @Test
    public void alreadyLinkedAndUnknownConsumersAreTold() {
        TestServer.get();
        // The add screen is built directly, with only the mobile under the lgMob key.
        Intent intent = new Intent().putExtra(RuntimeEnvironment.getApplication().getString(R.string.lgMob), "9812345678");
        // The intent this login returns is dropped; the call only makes this mobile logged in on
        // the server.
        TestServer.login("9812345678", "4321");
        AddCnsmrActivity add = Robolectric.buildActivity(AddCnsmrActivity.class, intent).setup().get();
        EditText id = add.findViewById(R.id.etAddConAcSID);
        id.setText("100000000004");
        // The ID field is disabled while its lookup runs, so waiting for it to be enabled again
        // means the lookup is over.
        TestServer.idleUntil(id::isEnabled);
        add.findViewById(R.id.btnRCSubmit).performClick();
        TestServer.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog linked = ShadowDialog.getLatestDialog();
        assertEquals(add.getString(R.string.conExst), message(linked));
        // The positive button dismisses the message so the field can be used for the next case.
        click(linked, DialogInterface.BUTTON_POSITIVE);

        id.setText("10000000009"); // too short for a summary: the server finds no such consumer
        add.findViewById(R.id.btnRCSubmit).performClick();
        TestServer.idleUntil(() -> id.getError() != null);
        assertEquals(add.getString(R.string.vfyCid1), String.valueOf(id.getError()));

        id.setText("999999999999");
        // The check is for a new dialog, which appears once the lookup for this ID fails. The old
        // dialog may still be the latest one until then.
        TestServer.idleUntil(() -> ShadowDialog.getLatestDialog() != linked);
        assertTrue(message(ShadowDialog.getLatestDialog()), message(ShadowDialog.getLatestDialog()).contains("HPMAS03"));
    }

    @Test
    public void removeAccountConfirmsUnlinksAndDropsTheRow() {
        TestServer.get();
        Intent intent = TestServer.login("9876543210", "1234");
        HomeActivity home = home(intent);
        row(home, 1).findViewById(R.id.iconRem).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirmation names the row's own consumer ID, formatted into the cfmRemCon resource.
        assertEquals(home.getString(R.string.cfmRemCon, "100000000002"), message(confirm));
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        TestServer.idleUntil(() -> count(home) == 2);
        // After the removal, the row that was third moves up to position 1.
        assertEquals("100000000003", ((TextView) row(home, 1).findViewById(R.id.secondLine)).getText().toString());
        // A fresh HomeActivity built from the same login intent reloads from the server. Finding
        // two rows there shows the link is gone server-side, not just from the local list.
        assertEquals(2, count(home(intent))); // the server unlinked it
    }

    @Test
    public void logoutLeavesDashboardAndHomeAndEndsTheSession() {
        TestServer.get();
        Intent intent = TestServer.login("9876543210", "1234");
        HomeActivity home = home(intent);
        row(home, 0).findViewById(R.id.rvLinLayout).performClick();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // The pay button is enabled only once the dashboard's own load has finished, so the logout
        // starts from a settled screen.
        TestServer.idleUntil(() -> dashboard.findViewById(R.id.btnDaPBNow).isEnabled());

        ((NavigationView) dashboard.findViewById(R.id.nvDaNV)).getMenu().performIdentifierAction(R.id.pu_logout, 0);
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Logging out from the dashboard must close the home screen beneath it as well. Both are
        // polled because the two screens finish at different moments.
        TestServer.idleUntil(() -> dashboard.isFinishing() && home.isFinishing());
        assertTrue(dashboard.isFinishing());
        assertTrue(home.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());

        // Reusing the intent from before the logout shows the old session is refused. The list
        // stays empty, the empty text stays hidden, and the error dialog carries HPMAS02.
        HomeActivity stale = home(intent);
        assertEquals(0, count(stale));
        assertEquals(View.GONE, stale.findViewById(R.id.tvHomeEmpty).getVisibility());
        assertTrue(message(ShadowDialog.getLatestDialog()), message(ShadowDialog.getLatestDialog()).contains("HPMAS02"));
    }
}
