/*
 * Shows the payment gateway pages in a WebView. onCreate reads the payment values from the intent
 * extras and appends them, joined by "&", to the configured URL. PageWebViewClient keeps two flags
 * that the back handling reads: inProgress runs from page start to page finish, and onResponsePage
 * is set when a finished page carries the response title. Back, from the key or the toolbar arrow,
 * is refused while a page loads. Before the response page it asks whether to cancel, and once that
 * page is shown it closes the screen.
 */
package com.renvovia.mhpsebseva;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class PGActivity extends AppCompatActivity {

    WebView webView;
    ProgressBar progressBar;
    // true while a page is loading
    boolean inProgress = false;
    // true once the payment response page is shown
    boolean onResponsePage = false;

    /**
     * Filled by loadIntentExtras and joined into the gateway URL in onCreate. Each one is null
     * when its extra is absent.
     */
    private String conId;
    private String amount;
    private String imei;
    private String paymentType;
    private String email;
    private String mobile;

    /**
     * Must run before the loadUrl call in onCreate, because that call reads these fields.
     */
    private void loadIntentExtras() {
        conId = getIntent().getStringExtra("ConId");
        amount = getIntent().getStringExtra("amt");
        imei = getIntent().getStringExtra("imei");
        paymentType = getIntent().getStringExtra("type");
        email = getIntent().getStringExtra("email");
        mobile = getIntent().getStringExtra("mob");
    }

    /**
     * With onClose true, OK also finishes the activity. With false, OK only dismisses the dialog.
     * The dialog cannot be cancelled by touching outside it, so OK is the only way out.
     */
    private void showDialog(String msg, boolean onClose) {
        if (!this.isFinishing()) { //if activity isn't finishing
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(R.string.app_name)
                    .setIcon(R.mipmap.ic_launcher)//app icon
                    .setMessage(msg)
                    .setPositiveButton("OK", onClose ? new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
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
        setContentView(R.layout.activity_pg);

        progressBar = findViewById(R.id.pbPGActLoading);

        loadIntentExtras();

        Toolbar toolbar =  findViewById(R.id.tbPGAc);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The arrow sends a synthetic back key through onKeyDown, so it follows the same
                // wait, cancel and response-page rules as the hardware back key.
                onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BACK));
            }
        });

        //define webView
        webView = findViewById(R.id.wbPGActMain);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new PageWebViewClient());
        //enable java script
        webView.getSettings().setJavaScriptEnabled(true);
        // Passing true also clears disk files, so each visit fetches the gateway pages afresh
        // rather than from earlier cached copies.
        webView.clearCache(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        // String concatenation turns a null extra into the text "null". For example ConId "100",
        // amt "500", imei "abc", type "M" with no email or mob gives the base URL followed by
        // "100&500&abc&M&null&null".
        webView.loadUrl(ServerConfig.homepageMessageUrl + conId + "&" + amount + "&" + imei + "&" + paymentType + "&" + email + "&" + mobile);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){

        // While a page is loading, back shows a notice whose OK keeps the screen open, and the key
        // is consumed.
        if (inProgress && keyCode == KeyEvent.KEYCODE_BACK) {
            showDialog("Your transaction is in progress, please wait to finish this transaction...", false);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK && !inProgress) {
            // Before the response page, back asks for confirmation. Only "Yes" finishes the
            // activity, and "No" leaves the payment page in place.
            if (!onResponsePage) {
                if (!this.isFinishing()) { //if activity isn't finishing
                    new AlertDialog.Builder(PGActivity.this)
                            .setCancelable(false)
                            .setTitle(R.string.app_name)
                            .setIcon(R.mipmap.ic_launcher)//app icon
                            .setMessage("Are you sure to cancel this transaction?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    finish();
                                }
                            })
                            .setNegativeButton("No", null)
                            .show();
                }
                return true;
            } else {
                finish();
            }
        }
        // The wait and cancel branches consume the key. Every other key, and back on the response
        // page, still reaches default handling.
        return super.onKeyDown(keyCode, event);
    }

        /**
         * Drives the inProgress and onResponsePage flags of the enclosing activity from page load
         * events, and keeps every navigation inside this WebView.
         */
        private class PageWebViewClient extends WebViewClient {
            /**
             * Limits the full-screen progress bar to the first page. Later navigations only toggle
             * inProgress.
             */
            private boolean firstLoad = true;
            //this method is called automatically after page is loaded
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (firstLoad) {
                progressBar.setVisibility(View.GONE);
                firstLoad = false;
            }
            // Cleared on every finished page, so back is accepted again once any page, including
            // an error page, completes.
            inProgress = false;
            // The response page is recognised only by this exact title, with case ignored. Any
            // other title, or none, keeps the cancel prompt on back.
            if("Online Payment Response".equalsIgnoreCase(view.getTitle())) {
                onResponsePage = true;
            } else {
                onResponsePage = false;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Set on every page start, including the redirects within the gateway, so back is held
            // until the next page finishes.
            inProgress = true;
            if (firstLoad)
                progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String
                failingUrl){
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // The default WebViewClient handling cancels the load on a certificate error.
            super.onReceivedSslError(view, handler, error);
        }
        //this method allows to load the PG URL and displays in webapp window
        @Override
        public boolean shouldOverrideUrlLoading(WebView webview, String url) {
            // Each link is loaded into this same WebView. Returning true tells the WebView the
            // navigation is already handled.
            webview.loadUrl(url);
            return true;
        }
            @Override
            @TargetApi(23)
            public void onReceivedError(WebView webview, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(webview, request, error);
                // Forwards the API 23 callback to the older signature, so both kinds of error
                // report go through one method.
                onReceivedError(webview, error.getErrorCode(), error.getDescription().toString(),
                        request.getUrl().toString());
        }//onReceivedError

        }
}
