/*
 * Helpers shared by the Robolectric tests. One lazily started UtilityServer is published through
 * the mhpsebseva.baseUrl system property. idleUntil runs the main looper until a condition holds,
 * and the other helpers build on it to log in, read and click dialogs, and feed WebView load
 * errors. replying() starts a separate HttpServer that returns one fixed JSON body.
 */
package com.renvovia.mhpsebseva;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import utilityserver.UtilityServer;

/**
 * One stand-in server for the whole test run: ServerConfig reads its address once, when it loads,
 * so get() must run before anything touches ServerConfig.
 */
final class TestServer {
    /**
     * Null until the first get(); after that it stays for the whole JVM, so its port, and the
     * baseUrl built from it, never change.
     */
    private static UtilityServer server;

    static synchronized UtilityServer get() {
        if (server == null) {
            server = UtilityServer.start(0);
            System.setProperty("mhpsebseva.baseUrl", "http://127.0.0.1:" + server.port() + "/");
        }
        // reset runs on every call, not just the first, so each test starts from the server's
        // reset state.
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
        // peek leaves the intent queued, so the get on the next line still returns it.
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Runs the main looper, where Volley delivers replies, until done holds or 10 s pass.
     */
    static void idleUntil(BooleanSupplier done) {
        // 400 rounds of 25 ms make the 10 s limit. done is checked before each round, so a
        // condition that already holds costs no sleep. Running out of rounds is silent, and the
        // caller's own assertions then fail.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // The interrupt flag is set again rather than swallowed; the loop goes on, and
                // every later sleep throws at once.
                Thread.currentThread().interrupt();
            }
        }
        // One more idle after the loop, so even idleUntil(() -> true) runs the looper once; click
        // and loadError rely on that.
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
        // The two AlertDialog classes share no type that declares getButton, hence the two casts;
        // any other Dialog throws ClassCastException.
        Button button = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        idleUntil(() -> true);
    }

    /**
     * A second server, on its own port, that answers every request with body; the caller points
     * a ServerConfig address at url(it) and stops it.
     */
    static HttpServer replying(String body) throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/", ex -> {
            // The length sent is the UTF-8 byte count, not the character count, so a body with
            // non-ASCII text still gets the right Content-Length.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        other.start();
        return other;
    }

    static String url(HttpServer other) {
        return "http://127.0.0.1:" + other.getAddress().getPort() + "/";
    }

    /**
     * Reports a load error of the page (mainFrame) or of one of its parts to the screen's
     * WebViewClient, as the WebView does from API 23 on, and returns how many dialogs it showed.
     */
    static int loadError(WebView web, int code, boolean mainFrame) {
        // The request URL is the page last loaded into the WebView, so call this only after the
        // screen has loaded one.
        String url = shadowOf(web).getLastLoadedUrl();
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "net::ERR"; }
        };
        // The dialogs shown before and after are counted, so only the dialogs this error caused
        // are returned: 2 before and 3 after gives 1.
        int shown = ShadowDialog.getShownDialogs().size();
        shadowOf(web).getWebViewClient().onReceivedError(web, request, error);
        idleUntil(() -> true);
        return ShadowDialog.getShownDialogs().size() - shown;
    }
}
