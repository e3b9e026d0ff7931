/*
 * Robolectric tests of SplashActivity's version check against the shared local UtilityServer. With
 * the server's default version, the splash finishes and starts MainActivity. With currentVersion
 * set to 2.1.0, it shows an AlertDialog naming that version, and the dialog's positive button
 * starts a VIEW intent whose data ends in the app's package id. Each test calls TestServer.get()
 * before building the activity, so the base URL is set and the server is reset before any request
 * goes out.
 */
package com.renvovia.mhpsebseva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import utilityserver.UtilityServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void upToDateAppGoesOnToLogin() {
        TestServer.get();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestServer.idleUntil(splash::isFinishing);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void olderAppIsOfferedTheUpdate() {
        UtilityServer server = TestServer.get();
        server.currentVersion = "2.1.0";
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            TestServer.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
            android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
            String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
            assertTrue(message, message.contains("2.1.0"));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The click runs only when the looper runs, so the looper is idled once more before
            // the started activity is read.
            TestServer.idleUntil(() -> true);
            Intent store = shadowOf(splash).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertTrue(store.getDataString().endsWith("id=" + splash.getPackageName()));
        } finally {
            // One server serves the whole run, so the version is put back even when an assertion
            // above fails; otherwise later tests would see 2.1.0.
            server.currentVersion = "2.0.7";
        }
    }
}
