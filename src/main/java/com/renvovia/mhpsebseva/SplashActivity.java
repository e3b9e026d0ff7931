/*
 * Shows the app version, checks for a network, and asks the server whether this build may continue
 * before opening MainActivity. onCreate either shows an update or message dialog taken from launch
 * extras, or calls fetchVersion directly. fetchVersion posts a JSON request, and its listeners
 * choose between starting MainActivity, forcing an update through openStore, or showing an error
 * through showMessage. The RequestQueue is created on first fetch and reused by the retry, and
 * every request carries requestTag so onDestroy can cancel them all before stopping the queue.
 * Most error dialogs finish the activity when OK is pressed, so a failed check ends the launch.
 */
package com.renvovia.mhpsebseva;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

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

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {
    TextView versionText, loadingText;
    ProgressBar progressBar;
    private RequestQueue requestQueue;
    private boolean retrying = false;
    private int retryCount = 0;
    String soapResultPrefix = "SoapResult ";
    String pendingText = "";
    /**
     * Single tag put on every version request; cancelRequests relies on it to drop all pending
     * work in one call.
     */
    private String requestTag = "TAG_LOGIN";
    /**
     * Volley does not deliver responses to cancelled requests, so no dialog or activity start
     * follows once this has run.
     */
    private void cancelRequests() {
        if (requestQueue != null) {
            requestQueue.cancelAll(requestTag);
        }
    }
    /**
     * Builds the version-check payload and queues it. arg0 is the request code from ServerConfig,
     * arg1 is the same version string shown on screen, and arg2 is an integer constant sent as is.
     * Its own error listener may call it once more for the single retry, reusing the same queue.
     */
    private void fetchVersion(){
        try {

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("arg0", ServerConfig.requestCodeVersion);
            jsonObject.put("arg1", "2.0.7");
            jsonObject.put("arg2", 20012);

            // Created only once, so the retry reuses this queue instead of building another.
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(this);
            }
            Request<JSONObject> request = new JsonObjectRequest(
                    Request.Method.POST, ServerConfig.baseUrl, jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            try {
                                // Status 1 means the server answered normally. Status 0 carries an
                                // errorCode that is shown in the dialog, and OK finishes the
                                // activity.
                                if(response.getInt(ServerConfig.statusKey) == 1){
                                    String successMsg = response.getString("successMsg");
                                    // successMsg holds two parts joined by '#': the version to
                                    // offer and a flag. For "2.0.8#F", index 0 is "2.0.8" and
                                    // index 1 is "F".
                                    String[] splitSuccessMsg = successMsg.split("#");
                                    switch (splitSuccessMsg[1]){
                                        // "T" lets the user in: MainActivity starts and the splash
                                        // finishes, so Back does not return to it.
                                        case "T" :
                                            Intent intent = new Intent(SplashActivity.this,MainActivity.class);
                                            startActivity(intent);
                                            finish();
                                            break;
                                        // "F" and "N" both force an update: the non-cancelable
                                        // dialog offers only Update, which opens the store listing
                                        // and closes the splash.
                                        case "F":
                                        case "N" :
                                            hideProgress();
                                            // The dialog is skipped once the activity is
                                            // finishing, because a window cannot be shown for an
                                            // activity that is going away.
                                            if(!isFinishing()){
                                                new AlertDialog.Builder(SplashActivity.this)
                                                        .setTitle(R.string.app_name)
                                                        .setIcon(R.mipmap.ic_launcher)
                                                        .setMessage(getString(R.string.nwVer) + splitSuccessMsg[0] + getString(R.string.nwVerEnd))
                                                        .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                               openStore();
                                                               finish();
                                                            }
                                                        })
                                                        .setCancelable(false)
                                                        .show();
                                                break;
                                            }
                                    }

                                } else if(response.getInt(ServerConfig.statusKey) == 0){
                                    showMessage("Error Code "+response.getString("errorCode")+
                                            " - Error while fetching data, please try again after sometime",
                                            true);
                                }

                            }catch (JSONException e){
                                // Reached when a key is missing or has the wrong type, for example
                                // no successMsg under status 1.
                                hideProgress();
                                showMessage("Error Code HPMA01JS - Cannot Read data, Please try again after sometime",true);
                            }


                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            hideProgress();

                            // The request itself has zero Volley retries, and this branch adds one
                            // manual retry for a missing connection. On the first failure
                            // retryCount goes from 0 to 1 and fetchVersion runs again. On the
                            // second failure retryCount is 1, so the message is shown and OK
                            // finishes the activity.
                            if(error instanceof NoConnectionError) {
                                if(retryCount == 1) {

                                    showMessage(getString(R.string.VolleyNoConnectionError),true);


                                    retrying = false;
                                } else {
                                    retrying = true;
                                    retryCount++;

                                    fetchVersion();
                                }
                            }
                            else if(error instanceof TimeoutError) {
                                showMessage(getString(R.string.VolleyTimeoutError),true);

                            }
                            else if(error instanceof AuthFailureError) {


                                showMessage(getString(R.string.VolleyAuthFailureError),true);
                            }
                            else if(error instanceof ServerError) {
                               showMessage(getString(R.string.VolleyServerError),true);
                            }
                            else if(error instanceof NetworkError) {

                                showMessage(getString(R.string.VolleyNetworkError),true);
                            }
                            else if(error instanceof ParseError) {

                                // Only parse errors are also written to the log, with their cause
                                // and message.
                                Log.e("Parse Error",error.getCause() + " : " + error.getMessage());

                                showMessage(getString(R.string.VolleyParserError),true);

                            }


                        }
                    });
            request.setTag(requestTag);
            // The timeout comes from ServerConfig.timeoutMs. With 0 retries and a backoff
            // multiplier of 1.0, each call makes a single attempt, and the NoConnectionError
            // branch supplies the only retry.
            request.setRetryPolicy(new DefaultRetryPolicy(ServerConfig.timeoutMs, 0, 1.0F));
            requestQueue.add(request);
        } catch (JSONException e) {
            showMessage("Invalid arguments, please try again",true);
        }
    }
    /**
     * Shows a non-cancelable OK dialog. With finishOnOk true, OK finishes the activity; otherwise
     * OK only dismisses the dialog. Nothing is shown once the activity is finishing.
     */
    private void showMessage(String msg,final boolean finishOnOk){
        if(!isFinishing()){
            new AlertDialog.Builder(SplashActivity.this)
                    .setCancelable(false)
                    .setIcon(R.mipmap.ic_launcher)
                    .setTitle(getString(R.string.app_name))
                    .setMessage(msg)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(finishOnOk){
                                finish();
                            }
                        }
                    })
                    .show();
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the views' space in the layout, so nothing else moves when
     * loading ends.
     */
    private void hideProgress(){
        progressBar.setVisibility(View.INVISIBLE);
        loadingText.setVisibility(View.INVISIBLE);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        versionText = (TextView) findViewById(R.id.tvSaVer);
        progressBar = (ProgressBar) findViewById(R.id.pbSaLdg);
        loadingText = (TextView) findViewById(R.id.tvSaLdg);

        // The same literal is sent as arg1 in fetchVersion, so the two must change together.
        versionText.setText(getString(R.string.Version,"2.0.7"));

        // With no network, no request is made, and OK on the notConnect message finishes the
        // activity.
        NetworkConnectivityChecker checker = NetworkConnectivityChecker.getInstance(this);
        if(checker.isNetworkAvailable()){
            // Launch extras can replace the normal check. If update is "true", a forced-update
            // dialog appears whose version text comes from the "version" extra, and Update leaves
            // for the store and closes the splash.
            if (getIntent().getExtras() != null && getIntent().getExtras().getString("update")!= null  && getIntent().getExtras().getString("update").equals("true")){
                new AlertDialog.Builder(this)
                        .setTitle(R.string.app_name)
                        .setIcon(R.mipmap.ic_launcher)
                        .setMessage(getString(R.string.nwVer) + getIntent().getExtras().getString("version") + getString(R.string.nwVerEnd))
                        .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openStore();
                                finish();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }else if(getIntent().getExtras() != null && getIntent().getExtras().getString("msgOnly")!= null  && getIntent().getExtras().getString("msgOnly").equals("true")){
                // If msgOnly is "true", the "msg" extra is shown first, and the version check runs
                // only after OK, so the message cannot be skipped.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.app_name)
                        .setIcon(R.mipmap.ic_launcher)
                        .setMessage(getIntent().getExtras().getString("msg"))
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                fetchVersion();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
            else{
                fetchVersion();
            }

        } else{
            showMessage(getString(R.string.notConnect),true);
        }


    }

    /**
     * Tries the store app through a market: URI first. If no activity handles that scheme,
     * ActivityNotFoundException sends the same package id to the web listing in a browser.
     * FLAG_ACTIVITY_NEW_TASK opens the target in its own task.
     */
    private void openStore() {
        final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        // Pending requests are cancelled before the queue stops, so their listeners cannot touch
        // views or show dialogs for a destroyed activity.
        cancelRequests();
        if (requestQueue != null) {
            requestQueue.stop();
        }
        super.onDestroy();
    }

}
