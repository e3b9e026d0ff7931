/*
 * Shows a bill as a PDF preview and lets the user save it to the public Downloads folder. onCreate
 * reads the bill number and connection id from the intent, and fetchBillLink posts them to
 * ServerConfig.bilPdfUrl. A reply whose status ends in ".pdf" is kept in pdfLink and loaded into
 * the WebView, and PdfWebViewClient then keeps the pdfLoaded flag in step with the page load. The
 * download menu item only enqueues a download once pdfLoaded is true and both storage permissions
 * are granted; if they are not, it asks for them and resumes in onRequestPermissionsResult. Errors
 * from the request or the page load all go through showDialog, which usually closes the activity
 * when dismissed.
 */
package com.renvovia.mhpsebseva;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VBillPdfActivity extends AppCompatActivity {

    // network

    RequestQueue requestQueue;
    /**
     * Shown while the link request and the preview load run, and also serves as the anchor view
     * for the permission Snackbars.
     */
    ProgressBar progressBar;

    // data

    String billNumber;
    /**
     * Read from the "conID" extra and sent as arg2 of the link request.
     */
    String connectionId;
    /**
     * Set only after the server returns a link ending in ".pdf", so it is non-null whenever
     * downloadPdf is reached through the pdfLoaded checks.
     */
    String pdfLink;
    String placeholder = "";

    // pdf
    private WebView webView;
    /**
     * True only between a finished page load and the next page start or main-frame error; both
     * download paths check it, so nothing is enqueued while the preview is loading or has failed.
     */
    private boolean pdfLoaded = false;

    // check storage permissions
    private boolean hasStoragePermissions() {
        // Reports true only when read and write storage are both granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int readPermission = ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.READ_EXTERNAL_STORAGE);
            int writePermission = ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            return readPermission == PackageManager.PERMISSION_GRANTED
                    && writePermission == PackageManager.PERMISSION_GRANTED;

        } else {
            return false;
        }
    }

    // request storage permissions
    private boolean requestStoragePermissions() {
        // The answer arrives asynchronously in onRequestPermissionsResult under request code 200,
        // so the returned value says nothing about the outcome.
        ActivityCompat.requestPermissions(VBillPdfActivity.this, new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, 200);
        return false;
    }

    // download pdf
    private void downloadPdf(String url) {
        // Hands the file to the system DownloadManager, which keeps downloading and shows its own
        // notification after the activity is gone.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDescription("Downloading Bill");
        request.setTitle(getString(R.string.app_name));

        // Media scanning and the on-completion notification are set only on platforms that have
        // these calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }

        // Every "https" becomes "http", so both schemes give a prefix of the same length and the
        // fixed offset on the next line cuts at the same place; the file name is the rest of the
        // URL from index 53.
        String namePath = url.replace("https", "http");
        String fileName = namePath.substring(53,namePath.length());

        // Saving to the shared Downloads directory is why the storage permissions are checked
        // before this method is called.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // The id returned by enqueue is not kept, so this activity cannot query or cancel the
        // download later.
        manager.enqueue(request);
        Toast.makeText(this, "Downloading...", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        // Cancels the tagged link request before leaving, so Volley does not deliver a late
        // response to a closing activity.
        cancelRequests();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vbill_pdf);

        progressBar = findViewById(R.id.pbVbillLoading);
        webView = findViewById(R.id.wbVBPdfMain);

        //fetch bundles
        billNumber = getIntent().getStringExtra("opbel");
        // The bill number is read on the line above from the "opbel" extra; both values must be
        // present before loadBill sends them.
        connectionId = getIntent().getStringExtra("conID");

        //toolbar
        Toolbar toolbar = findViewById(R.id.tbVbPdf1);
        setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar arrow goes through onBackPressed, so it cancels pending requests just as the
        // system back button does.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Starts the only network call at creation; the preview and the download both depend on
        // what it returns.
        loadBill();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dwnld, menu);
        // Adds the menu item that onOptionsItemSelected handles as the download action.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The queue exists only once fetchBillLink has run; stopping it ends its worker threads.
        if (requestQueue != null) {
            requestQueue.stop();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.haOmDwnld) {
            // With permissions granted the download runs at once, but only if the preview has
            // loaded; otherwise the tap does nothing.
            if (hasStoragePermissions()) {
                if (pdfLoaded)
                    downloadPdf(pdfLink);
            } else {
                // Without permissions the download is put off: onRequestPermissionsResult runs it
                // if both are granted.
                requestStoragePermissions();
            }
            return true;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 200 is the code passed by requestStoragePermissions, so only that request is handled
        // here.
        if (requestCode == 200) {
            // Results come in the order requested, read at index 0 and write at index 1; an empty
            // array, as when the dialog is dismissed, counts as both denied.
            boolean readPermission = (grantResults.length > 0) && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            boolean writePermission = (grantResults.length > 1) && grantResults[1] == PackageManager.PERMISSION_GRANTED;
            if (readPermission && writePermission) {
                if (pdfLoaded) {
                    downloadPdf(pdfLink);
                }
            } else {
                // The rationale check returns false once the user has chosen not to be asked
                // again, and then only the app settings screen can grant access, so that case goes
                // to the Settings branch.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Snackbar.make(progressBar, "Permissions required, kindly provide all requested permissions", Snackbar.LENGTH_LONG)
                            .setAction("OK", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Asking again comes back through this method, so the user can
                                    // repeat the cycle until both permissions are granted.
                                    requestStoragePermissions();
                                }
                            })
                            .show();
                } else {
                    Snackbar.make(progressBar, "Kindly provide all requested permissions", Snackbar.LENGTH_LONG)
                            .setAction("Settings", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Opens this app's system details page as a new task and
                                    // closes the activity, so the user comes back to a fresh
                                    // screen after changing permissions.
                                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.fromParts("package", getPackageName(), null));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                    startActivity(intent);

                                    finish();
                                }
                            })
                            .show();
                }
            }
        }
    }

    // bill downloader
    private void loadBill() {
        //fetch bill link
        fetchBillLink(billNumber);
    }

    //cancel request
    private void cancelRequests() {
        if (requestQueue != null) {
            // The same tag is set on the request in fetchBillLink; cancelling by tag stops only
            // this screen's request.
            requestQueue.cancelAll("GTBPL");
        }
    }

    /**
     * Reuses one queue per activity, created on first use, and sends a single POST whose JSON
     * reply holds either a link or a "0" status with an error code.
     */
    private void fetchBillLink(String bNumber){
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        String url = ServerConfig.bilPdfUrl;
        JSONObject request = new JSONObject();
        try {
            request.put("arg1", bNumber);   //bill number
            request.put("arg2", connectionId);  //connection id
            // StringHolder.value is sent as arg5 along with the bill and connection ids.
            request.put("arg5", StringHolder.value);
            Request<JSONObject> billLinkRequest = new JsonObjectRequest(Request.Method.POST,
                    url,
                    request,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            /*
                            { "status" : link / 0 }
                             */
                            try {
                                // A reply without "status" throws here and ends in the HPMA01J
                                // dialog.
                                String status = response.getString("status");
                                // status "0" comes with an error code, anything else is the bill link
                                switch (status) {
                                    case "0":
                                        progressBar.setVisibility(View.GONE);
                                        // A "0" status without "errorCode" also throws and gets
                                        // the HPMA01J dialog instead of this one.
                                        String error = "Error code " + response.get("errorCode").toString()
                                                + "- please try again after sometime or if issues persists, contact to customer care";
                                        showDialog(error,true);
                                        break;
                                    default:
                                        //checking for pdf
                                        String pdfLink = status;
                                        // The extension is the text after the last dot, so
                                        // "…/B123.PDF" gives "PDF", which the ignore-case check
                                        // accepts; with no dot, lastIndexOf gives -1 and the whole
                                        // status string is compared instead.
                                        String ext = pdfLink.substring(pdfLink.lastIndexOf(".") + 1);

                                        if (ext.equalsIgnoreCase("pdf")) {
                                            // The local variable hides the field, so the field is
                                            // written explicitly for the download paths.
                                            VBillPdfActivity.this.pdfLink = pdfLink;
                                            showPdfInWebView(pdfLink);
                                        } else {
                                            showDialog("Link not found, please try again after sometime", true);
                                        }
                                        break;
                                }
                            } catch (JSONException e) {
                                String error = "Error Code : HPMA01J - Could not read data, please try again after sometime";
                                showDialog(error, true);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progressBar.setVisibility(View.GONE);
                    // NoConnectionError is a subclass of NetworkError and must be tested first; it
                    // is the one case whose dialog leaves the activity open. Error types not
                    // listed here show no dialog.
                    if (error instanceof NoConnectionError) {
                        showDialog(getString(R.string.VolleyNoConnectionError),
                                false);
                    } else if (error instanceof TimeoutError) {
                        showDialog(getString(R.string.VolleyTimeoutError),
                                true);
                    } else if (error instanceof AuthFailureError) {
                        showDialog(getString(R.string.VolleyAuthFailureError),
                                true);
                    } else if (error instanceof ServerError) {
                        showDialog(getString(R.string.VolleyServerError),
                                true);
                    } else if (error instanceof NetworkError) {
                        showDialog(getString(R.string.VolleyNetworkError),
                                true);
                    } else if (error instanceof ParseError) {
                        showDialog(getString(R.string.VolleyParserError),
                                true);
                    }
                }
            }){
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    // The session cookie is sent on every attempt, because Volley calls getHeaders
                    // when it runs the request.
                    headers.put("Cookie", "PHPSESSID=" + ServerConfig.sessionCookie);
                    return headers;
                }
            };
            // The spinner is shown before the request is queued, and the response and error paths
            // hide it.
            progressBar.setVisibility(View.VISIBLE);
            billLinkRequest.setTag("GTBPL");
            // Zero retries with multiplier 1 means a single attempt limited by
            // ServerConfig.timeoutMs.
            billLinkRequest.setRetryPolicy(new DefaultRetryPolicy(ServerConfig.timeoutMs, 0, 1));
            requestQueue.add(billLinkRequest);
        } catch (JSONException e) {
            String error = "Error Code : HPMA01JS - Could not form link, Please try again after sometimes";
            showDialog(error, true);
        }
    }

    //handle web view
    private void showPdfInWebView(String url) {
        // The client is set before any load so that the first onPageStarted already updates the
        // spinner and pdfLoaded.
        webView.setWebViewClient(new PdfWebViewClient());
        //operations
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        // Turning off the app cache and clearing the cache, disk files included, keeps an earlier
        // bill's preview from being shown again.
        webView.getSettings().setAppCacheEnabled(false);
        webView.clearCache(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        //scroll bar style
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        //Link to view pdf online
        String pdf = "https://docs.google.com/gview?embedded=true&url=" + url;
        // The PDF link is added as the url parameter of the hosted Google Docs viewer page, so the
        // WebView shows a viewer page and not the raw file.
        webView.loadUrl(pdf);
    }

    //web-view client
    private class PdfWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Marks the preview ready and turns on the download action; this callback also runs
            // when a page replaces the viewer.
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
            pdfLoaded = true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Every new navigation resets pdfLoaded, so a download cannot start while a page is
            // still loading.
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
            pdfLoaded = false;
            Toast.makeText(VBillPdfActivity.this, "Loading preview, please wait...", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
            // Both buttons cancel the load and close the activity, so a page with a certificate
            // error is never shown; while finishing, no dialog is created.
            if (!VBillPdfActivity.this.isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(VBillPdfActivity.this);
                builder.setMessage(R.string.ssl_notif);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                        VBillPdfActivity.this.finish();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                        VBillPdfActivity.this.finish();
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning the default lets the WebView follow links inside itself and not hand them
            // to another app.
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        @TargetApi(23)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only the page itself failing is an error of the preview, not one of its images or scripts.
            if (!request.isForMainFrame()) {
                return;
            }
            // Only main-frame failures reach here, so a broken image or script in the viewer page
            // never blanks the preview.
            pdfLoaded = false;
            Uri uri = request.getUrl();
            handleLoadError(view, error.getErrorCode(), error.getDescription().toString(), uri);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The deprecated form covers platforms older than API 23; because the newer override
            // does not call super, each failure goes through handleLoadError only once.
            super.onReceivedError(view, errorCode, description, failingUrl);
            Uri uri = Uri.parse(failingUrl);
            pdfLoaded = false;
            handleLoadError(view, errorCode, description, uri);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // HTTP error statuses are left to the default handling, so they never reach
            // handleLoadError or change pdfLoaded.
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @SuppressWarnings("deprecation")
        private void handleLoadError(WebView view, int errorCode, String description, Uri uri) {
            // Every branch blanks the WebView and shows a dialog that closes the activity; only
            // the message differs by WebViewClient error code.
            switch (errorCode) {
                // Server or proxy hostname lookup failed.
                case ERROR_HOST_LOOKUP: {
                    clearWebView();
                    String message = "ErrorCode PG002:  Could not connect to internet, please check your internet connectivity";
                    showDialog(message, true);
                    break;
                }
                // failed to connect to the server
                case ERROR_CONNECT: {
                    clearWebView();
                    String message = "ErrorCode PG006 : Could not connect to server, please check your internet connectivity or try again after sometime";
                    showDialog(message, true);
                    break;
                }
                // user authentication failed on server
                case ERROR_AUTHENTICATION: {
                    clearWebView();
                    String message = "ErrorCode PG004: Could not authenticate user";
                    showDialog(message, true);
                    break;
                }
                // failed to read from or write to the server
                case ERROR_IO: {
                    clearWebView();
                    String message = "ErrorCode PG007 : Could not connect to server, please try again after sometime";
                    showDialog(message, true);
                    break;
                }
                // unknown error
                case ERROR_UNKNOWN: {
                    clearWebView();
                    String message = "ErrorCode PG001: Unknown Error occurred, Please try again after sometime";
                    showDialog(message, true);
                    break;
                }
                // request timeout
                case ERROR_TIMEOUT: {
                    clearWebView();
                    String message = "ErrorCode PG008: Request Timeout, please try again";
                    showDialog(message, true);
                    break;
                }
                case ERROR_FILE_NOT_FOUND: {
                    clearWebView();
                    String message = "ErrorCode PG014: Could not get resources, please try again after sometime";
                    showDialog(message, true);
                    break;
                }
                case ERROR_TOO_MANY_REQUESTS: {
                    clearWebView();
                    String message = "ErrorCode PG015: Too many requests during this load, please try again after sometime";
                    showDialog(message,  true);
                    break;
                }
                // Codes not listed get the raw number in the message, so ERROR_BAD_URL (-12) gives
                // "ErrorCode PG-12: …".
                default: {
                    clearWebView();
                    String message = "ErrorCode PG" + errorCode + ": Something unexpected happened, please contact to customer care " +
                            " with this error code";
                    showDialog(message,  true);
                    break;
                }
            }
        }

        private void clearWebView() {
            // Replaces the failed page so no partial error content stays on screen behind the
            // dialog.
            webView.loadUrl("about:blank");
            webView.invalidate();
        }
    }

    // dialog
    private void showDialog(String message, boolean exitActivity) {
        // Skips the dialog once the activity is going away, because showing one on a dead window
        // throws; the dialog cannot be dismissed by back or by tapping outside, so OK is the only
        // way out.
        if (!isDestroyed() && !isFinishing()) {
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(R.string.app_name)
                    .setIcon(R.mipmap.ic_launcher)
                    .setMessage(message)
                    .setPositiveButton("OK", exitActivity ? new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            VBillPdfActivity.this.finish();
                        }
                    } : null)
                    .show();
        }
    }

}
