/*
 * Checks the entry screens and the push-message path of the app, plus one piece of the Firebase
 * platform-info library. A push is fed straight to FirebaseMessageReceiver, and the notification
 * it posts is inspected. Tapping that notification yields an intent to SplashActivity, which shows
 * the pushed text or an update offer, or a no-network notice. MainActivity's share card and double
 * back press are covered as well. The version test changes the server's currentVersion, which the
 * UtilityServer object returned by TestServer.get() holds for all tests, and puts it back in a
 * finally block.
 */
package com.renvovia.mhpsebseva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.platforminfo.GlobalLibraryVersionRegistrar;
import com.google.firebase.platforminfo.LibraryVersionComponent;
import com.google.firebase.platforminfo.UserAgentPublisher;
import com.google.firebase.platforminfo.DefaultUserAgentPublisher;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import utilityserver.UtilityServer;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    /** Hands a push message to the receiver as the push service would; returns the tap's intent. */
    private static Intent push(Bundle data) {
        // The receiver posts a notification only when title and body are in the data. So these
        // keys are added here, to the caller's bundle itself.
        data.putString("title", "Planned outage");
        data.putString("body", "Supply off on Sunday");
        Robolectric.buildService(FirebaseMessageReceiver.class).create().get()
                .onMessageReceived(new RemoteMessage(data));
        List<Notification> posted = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        // The notification must go to this exact channel, and the channel must have been created,
        // or it would not show on current Android versions.
        assertEquals("ntfChnl_fbGlobalNtf", n.getChannelId());
        assertNotNull(notifications().getNotificationChannel("ntfChnl_fbGlobalNtf"));
        assertEquals("Planned outage", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Supply off on Sunday", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The PendingIntent behind a tap is opened through its shadow to read the intent it will
        // start.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void pushedMessageIsShownOnTapThenTheVersionCheckLeadsToLogin() {
        TestServer.get();
        Bundle data = new Bundle();
        data.putString("update", "false");
        data.putString("version", "2.0.7");
        data.putString("msgOnly", "true");
        data.putString("msg", "Bills can now be paid at any counter");
        // A data-only message (no notification part) posts nothing.
        Robolectric.buildService(FirebaseMessageReceiver.class).create().get()
                .onMessageReceived(new RemoteMessage(new Bundle(data)));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        Intent tap = push(data);
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("false", tap.getStringExtra("update"));
        assertEquals("2.0.7", tap.getStringExtra("version"));

        // With msgOnly set to "true", the splash screen shows the pushed text first. Only after OK
        // does it run the version check that leads to the login screen.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Bills can now be paid at any counter", message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.idleUntil(splash::isFinishing);
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushedUpdateOpensTheStore() {
        TestServer.get();
        Bundle data = new Bundle();
        data.putString("update", "true");
        data.putString("version", "2.1.0");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, push(data)).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // An update push names the new version in its dialog. Confirming opens the store page for
        // this package and closes the splash screen.
        assertTrue(message(dialog), message(dialog).contains("2.1.0"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.idleUntil(() -> true);
        Intent store = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + splash.getPackageName(), store.getDataString());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withoutNetworkSplashSaysSoAndAsksNothing() throws InterruptedException {
        UtilityServer server = TestServer.get();
        // The server is set ahead of the app, so any version check that slipped through would
        // bring up the update dialog and fail the test.
        server.currentVersion = "2.1.0";
        try {
            ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null active network is how the no-network case is simulated.
            shadowOf(cm).setActiveNetworkInfo(null);
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(splash.getString(R.string.notConnect), message(dialog));
            // A version check would now bring the update dialog (the server is ahead) or the login.
            for (int i = 0; i < 40; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            assertEquals(dialog, ShadowDialog.getLatestDialog());
            assertNull(shadowOf(splash).getNextStartedActivity());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestServer.idleUntil(() -> true);
            assertTrue(splash.isFinishing());
        } finally {
            // Later tests expect the server at 2.0.7; the about dialog in the payment tests shows
            // V2.0.7.
            server.currentVersion = "2.0.7";
        }
    }

    @Test
    public void shareCardOffersAPlainTextShare() {
        TestServer.get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) main.findViewById(R.id.glMaMainWg)).getChildAt(1).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The message resource is HTML formatted with "I". After its markup is stripped, the share
        // text must begin with it, directly followed by the package name.
        String msg = Html.fromHtml(main.getString(R.string.shareAppMsg, "I"), Html.FROM_HTML_MODE_LEGACY).toString();
        assertTrue(text, text.startsWith(msg + main.getPackageName()));
        assertEquals(main.getString(R.string.shareAppSubject), share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void backPressHintsFirstAndLeavesOnTheSecond() throws ReflectiveOperationException {
        TestServer.get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // lastBackPressTime is static (kept across tests, read against the real clock): forget earlier presses.
        Field last = MainActivity.class.getDeclaredField("lastBackPressTime");
        last.setAccessible(true);
        // Setting it to zero makes the next press count as a first press, whatever an earlier test
        // did.
        last.setLong(null, 0);
        main.onBackPressed();
        // The snackbar is only added to the view tree once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.isFinishing());
        TextView hint = main.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(main.getString(R.string.cnfMsg_1), hint.getText().toString());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void userAgentListsComponentVersionsThenGlobalOnes() {
        GlobalLibraryVersionRegistrar.getInstance().registerVersion("fire-global", "3.0");
        // Runnable::run makes the runtime start its components on the calling thread, so the
        // publisher is ready at once.
        ComponentRuntime runtime = ComponentRuntime.builder(Runnable::run)
                .addComponent(LibraryVersionComponent.create("fire-a", "1.0"))
                .addComponent(LibraryVersionComponent.create("fire-b", "2.0"))
                .addComponent(DefaultUserAgentPublisher.component())
                .build();
        String agent = runtime.get(UserAgentPublisher.class).getUserAgent();
        // A limit of -1 keeps empty pieces. A doubled or trailing space would therefore appear as
        // an empty entry and fail the last check.
        List<String> parts = Arrays.asList(agent.split(" ", -1));
        // The component versions come first, in any order, hence the set compare. The global
        // registrar is process-wide, so other global entries may follow and only containment is
        // checked.
        assertEquals(new HashSet<>(Arrays.asList("fire-a/1.0", "fire-b/2.0")), new HashSet<>(parts.subList(0, 2)));
        assertTrue(agent, parts.subList(2, parts.size()).contains("fire-global/3.0"));
        assertFalse(agent, parts.contains(""));
    }

    @Test
    public void hostStartedScreensOpenTheirLayouts() {
        BillCalcWB calc = Robolectric.buildActivity(BillCalcWB.class).setup().get();
        CompMgmtActivity comp = Robolectric.buildActivity(CompMgmtActivity.class).setup().get();
        // Neither screen needs the server; each layout's first child holds a title text as its own
        // first child.
        assertEquals("Bill Calculator", ((TextView) ((ViewGroup) ((ViewGroup) calc.findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(0)).getText().toString());
        assertEquals("Complaint Management", ((TextView) ((ViewGroup) ((ViewGroup) comp.findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(0)).getText().toString());
    }
}
