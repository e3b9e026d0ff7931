/*
 * Shows a remote web page in a WebView, with a toolbar whose back arrow acts like the back key and
 * a progress bar that is visible while a page loads. onCreate sets up the toolbar and the WebView,
 * attaches BillViewWebClient and loads ServerConfig.billCalcUrl. The client shows the progress bar
 * when a page starts and hides it when the page finishes or fails. When the main page fails, the
 * client swaps in a blank page and shows a dialog whose OK button closes the activity. The client
 * reads the progressBar and webView fields, so onCreate must assign them before the first load.
 */
package com.renvovia.mhpsebseva;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class BillViewWV extends AppCompatActivity {

    /**
     * Both fields are assigned in onCreate and read later by BillViewWebClient callbacks.
     */
    ProgressBar progressBar;
    WebView webView;

    /**
     * Shows a dialog that cannot be dismissed by back or outside taps. With terminate true, OK
     * finishes the activity; with false, the listener is null and OK only closes the dialog. The
     * isFinishing check avoids showing a dialog over an activity that is already closing.
     */
    private void showErrorDialog(String errorMessage, final boolean terminate) {
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(R.string.app_name)
                    .setIcon(R.mipmap.ic_launcher)
                    .setMessage(errorMessage)
                    .setPositiveButton("OK", terminate ? new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    } : null)
                    .show();
        }
    }

    /**
     * A non-static inner class, so it can reach the activity's webView, progressBar and
     * showErrorDialog.
     */
    private class BillViewWebClient extends WebViewClient {

        /**
         * Replacing the failed page with about:blank keeps the WebView's own error page from
         * sitting behind the dialog.
         */
        private void loadBlankPage() {
            webView.loadUrl("about:blank");
            webView.invalidate();
        }

        /**
         * Returning false lets this WebView load every link and redirect itself instead of passing
         * it to another app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return false;
        }

        /**
         * This String overload is the one called on API levels before 24, so it must give the same
         * answer as the request overload.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }

        /**
         * Maps the WebViewClient error code to a fixed message. Every branch, including default,
         * blanks the page and passes terminate as true, so any main-frame failure ends the
         * activity once OK is pressed. The default branch prints the raw code; these codes are
         * negative, so an unlisted code of -10 gives "ErrorCode WV-10: ...". view, description and
         * failingUrl are not read.
         */
        private void handleLoadError(WebView view, int errorCode, String description, Uri failingUrl) {
            switch (errorCode) {
                case ERROR_AUTHENTICATION:
                    loadBlankPage();
                    showErrorDialog("ErrorCode WV004: Could not authenticate user", true);
                    break;
                case ERROR_CONNECT:
                    loadBlankPage();
                    showErrorDialog("ErrorCode WV006 : Could not connect to server, please check your internet connectivity or try again after sometime", true);
                    break;
                case ERROR_FAILED_SSL_HANDSHAKE:
                    loadBlankPage();
                    showErrorDialog("ErrorCode WV011: Cannot perform secure connection, please try again", true);
                    break;
                case ERROR_TOO_MANY_REQUESTS:
                    loadBlankPage();
                    showErrorDialog("ErrorCode WV015: Too many requests during this load, please try again after sometime", true);
                    break;
                case ERROR_TIMEOUT:
                    loadBlankPage();
                    showErrorDialog("ErrorCode WV008: Request Timeout, please try again", true);
                    break;
                case ERROR_IO:
                    loadBlankPage();
                    showErrorDialog("ErrorCode WV007 : Could not connect to server, please try again after sometime", true);
                    break;
                case ERROR_FILE_NOT_FOUND:
                    loadBlankPage();
                    showErrorDialog("ErrorCode WV014: Could not get resources, please try again after sometime", true);
                    break;

                case ERROR_HOST_LOOKUP:
                    loadBlankPage();
                    showErrorDialog("ErrorCode WV002:  Could not connect to Server, please check your internet connectivity or try again after sometime", true);
                    break;
                case ERROR_UNKNOWN:
                    loadBlankPage();
                    showErrorDialog("ErrorCode WV001: Unknown Error occurred, Please try again after sometime", true);
                    break;
                default:
                    loadBlankPage();
                    showErrorDialog("ErrorCode WV" + errorCode + ": Something unexpected happened, please contact to customer care  with this error code",
                            true);
                    break;
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            // Hidden here too, so the spinner is gone before the dialog appears.
            progressBar.setVisibility(View.GONE);

            Uri uri = Uri.parse(failingUrl);

            handleLoadError(view, errorCode, description, uri);
        }

        /**
         * WebResourceRequest and WebResourceError, with their getters, exist from API 23. On older
         * devices the framework calls the String overload directly.
         */
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {

            // Redirect to deprecated method, so you can use it in all SDK versions
            // A failed image or script of the page is no error of the page itself.
            if (!req.isForMainFrame()) {
                return;
            }
            // getDescription returns a CharSequence, hence the toString before forwarding.
            onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The about:blank load from loadBlankPage also passes through here, so the bar shows
            // again until that blank page finishes.
            progressBar.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_view_wv);

        progressBar = (ProgressBar) findViewById(R.id.pbBlVwWVActLoading);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tbBlVwWvAct);
        this.setSupportActionBar(toolbar);
        // getSupportActionBar is not null here, because setSupportActionBar was just given a
        // toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        webView = (WebView) findViewById(R.id.wbBlVwWvAct);
        // The client is attached before loadUrl, so the first load's start, finish and error
        // events reach it.
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new BillViewWebClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // Passing true also deletes disk-cached files, so the page and its resources are fetched
        // fresh.
        webView.clearCache(true);
        webView.getSettings().setDomStorageEnabled(true);

        // Overview mode with a wide viewport scales the page to fit the screen width, and built-in
        // zoom lets the user enlarge it again.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);

        webView.loadUrl(ServerConfig.billCalcUrl);
    }
}
