package com.renvovia.mhpsebseva;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import utilityserver.UtilityServer;

/**
 * One stand-in server for the whole test run: ServerConfig reads its address once, when it loads,
 * so get() must run before anything touches ServerConfig.
 */
final class TestServer {
    private static UtilityServer server;

    static synchronized UtilityServer get() {
        if (server == null) {
            server = UtilityServer.start(0);
            System.setProperty("mhpsebseva.baseUrl", "http://127.0.0.1:" + server.port() + "/");
        }
        server.reset();
        return server;
    }

    /**
     * Logs in through the login screen and returns the intent it starts HomeActivity with.
     */
    static Intent login(String mobile, String mpin) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.etHaMob)).setText(mobile);
        ((EditText) main.findViewById(R.id.etHaMpin)).setText(mpin);
        main.findViewById(R.id.btmLogin).performClick();
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Runs the main looper, where Volley delivers replies, until done holds or 10 s pass.
     */
    static void idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The message of a framework or androidx AlertDialog.
     */
    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Clicks one of a dialog's buttons and runs the click, which the dialog posts.
     */
    static void click(Dialog dialog, int which) {
        Button button = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        idleUntil(() -> true);
    }
}
