/*
 * Shows the tariff page bundled in the app's assets inside a WebView, under a toolbar whose back
 * arrow routes to onBackPressed. onCreate configures the WebView and hands navigation and error
 * events to TrfWebViewClient. That client shows the progress bar while each page loads and turns
 * main-frame load failures into dialogs through showErrorDialog. Every error dialog built here
 * finishes the activity on OK.
 */
package com.renvovia.mhpsebseva;

import android.annotation.SuppressLint;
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

public class TrfWV extends AppCompatActivity {
    WebView webView;
    ProgressBar progressBar;
    String tariffUrl = "https://www.utility-board.example/irj/go/km/docs/internet/New_Website/Pages/tariff2.html";
    /**
     * Non-cancelable dialog. When finishOnOk is false, the OK button gets no listener and only
     * dismisses the dialog.
     */
    private void showErrorDialog(String msg,final boolean finishOnOk){
        if(!isFinishing()){
            new AlertDialog.Builder(TrfWV.this)
                    .setCancelable(false)
                    .setTitle(R.string.app_name)
                    .setIcon(R.mipmap.ic_launcher)
                    .setMessage(msg)
                    .setPositiveButton("OK", finishOnOk ? new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    } : null)
                    .show();
        }

    }
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trf_w_v);



        progressBar = (ProgressBar) findViewById(R.id.pbTrfWVActLoading);



        Toolbar toolbar = (Toolbar) findViewById(R.id.tbTrfWvAct);
        setSupportActionBar(toolbar);
        // The action-bar home arrow is enabled, and its click goes through onBackPressed, the same
        // as the system Back key.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });






        webView = (WebView) findViewById(R.id.wbTrfWvAct);
        // A plain WebChromeClient lets the page's JavaScript dialogs, such as alert, be shown.
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new TrfWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        // Clearing the cache, disk files included, before loading makes each visit read the page
        // and its resources afresh.
        webView.clearCache(true);
        webView.getSettings().setDomStorageEnabled(true);

        // Overview mode with a wide viewport fits a desktop-width page to the screen, and built-in
        // zoom lets the user enlarge it.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);

        webView.loadUrl("file:///android_asset/tariff.html");
    }


    /**
     * Both shouldOverrideUrlLoading versions return false, which keeps every link inside this
     * WebView instead of handing it to another app. Two signatures are needed to cover older and
     * newer platform levels.
     */
    private class TrfWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // onPageStarted and onPageFinished pair up for each load, so the bar is visible only
            // while a page is loading, including pages reached through links.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // A failed image or script of the page is no error of the page itself.
            if (!request.isForMainFrame()) {
                return;
            }
            // Forwarding to the older signature sends both platform versions into one handler, so
            // a main-frame failure maps to the same dialogs on every level.
            onReceivedError(view, error.getErrorCode(),error.getDescription().toString(),request.getUrl().toString());

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            handleReceivedError(view,errorCode,description,Uri.parse(failingUrl));
        }
        /**
         * Maps WebViewClient's negative ERROR_ constants to fixed messages, and every branch
         * finishes the activity on OK. Codes that are not listed print the raw number, so a code
         * of -16 shows "ErrorCode WV-16".
         */
        private void handleReceivedError(WebView view, int errorCode,
                                         String description,Uri uri) {

            switch (errorCode) {
                case ERROR_AUTHENTICATION:
                    showErrorDialog( "ErrorCode WV004: Could not authenticate user",true);
                    break;
                case ERROR_CONNECT:
                    showErrorDialog("ErrorCode WV006 : Could not connect to server, please check your internet connectivity or try again after sometime", true);
                    break;
                case ERROR_FAILED_SSL_HANDSHAKE:
                    showErrorDialog("ErrorCode WV011: Cannot perform secure connection, please try again", true);
                    break;
                case ERROR_FILE_NOT_FOUND:
                    showErrorDialog("ErrorCode WV014: Could not get resources, please try again after sometime", true);
                    break;
                case ERROR_HOST_LOOKUP:
                    showErrorDialog("ErrorCode WV002:  Could not connect to Server, please check your internet connectivity or try again after sometime", true);
                    break;
                case ERROR_IO:
                    showErrorDialog("ErrorCode WV007 : Could not connect to server, please try again after sometime", true);
                    break;
                case ERROR_TIMEOUT:
                    showErrorDialog("ErrorCode WV008: Request Timeout, please try again", true);
                    break;
                case ERROR_TOO_MANY_REQUESTS:
                    showErrorDialog("ErrorCode WV015: Too many requests during this load, please try again after sometime",true);
                    break;
                case ERROR_UNKNOWN:
                    showErrorDialog("ErrorCode WV001: Unknown Error occurred, Please try again after sometime", true);
                    break;
                    default:
                        showErrorDialog("ErrorCode WV" + errorCode + ": Something unexpected happened, please contact to customer care  with this error code", true);
            }
        }

    }

}
