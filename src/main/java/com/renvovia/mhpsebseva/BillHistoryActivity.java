/*
 * Fetches and lists the bill history of the consumer whose ID arrives in the "ConId" intent extra.
 * onCreate sets up the toolbar and an empty bills list, then fetchBills hands the ID to
 * requestBills. requestBills posts it with StringHolder.value and the session cookie to
 * ServerConfig.billHistoryUrl. The response listener cuts the reply into six-value BillItem
 * records and shows them through BillHistoryAdapter, or shows a closing dialog when there are
 * none. Failures go through showError, and back navigation and onDestroy cancel the "VRQ1"
 * request.
 */
package com.renvovia.mhpsebseva;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillHistoryActivity extends AppCompatActivity {

    RequestQueue requestQueue;
    ProgressBar loadingBar;
    String soapResultPrefix = "SoapResult ";
    String emptyText = "";
    /**
     * Filled only by the response listener; the adapter receives this same list.
     */
    List<BillItem> bills;
    RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_history);

        Toolbar toolbar = findViewById(R.id.tbBH1);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The up arrow goes through onBackPressed, so it cancels the pending request like the back
        // button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        loadingBar = findViewById(R.id.pbBHLoading);
        // Created before fetchBills so the listener has a list to add to.
        bills = new ArrayList<>();
        fetchBills();
    }

    private void fetchBills() {
        // A missing "ConId" extra gives null, which is passed on unchanged.
        String consumerNumber = getIntent().getStringExtra("ConId");
        requestBills(consumerNumber);
    }

    private void requestBills(String consumerNumber) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        JSONObject requestObject = new JSONObject();
        try {
            // Only arg1 and arg3 are sent, unlike the bodies posted to addConUrl, which also carry
            // a request code in arg0.
            requestObject.put("arg1",consumerNumber);
            requestObject.put("arg3",StringHolder.value);
            Request<JSONObject> objectRequest =  new JsonObjectRequest(Request.Method.POST, ServerConfig.billHistoryUrl, requestObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            int totalItems = response.length();
                            // A reply with zero or one key yields no bills and falls through to
                            // the empty-history dialog.
                            if(totalItems>1){
                                // Bills come as runs of six values under the keys "1", "2", ...
                                int jsonCount = 1;
                                int totalItemsCount = response.names().length();
                                // Integer division drops a partial run. For example, 13 keys give
                                // count 2 and read keys "1" to "12", and 12 keys also give two
                                // bills, from "1" to "6" and "7" to "12".
                                int count = totalItemsCount/6;
                                for (int i = 0; i < count; i++) {
                                    BillItem billItem = new BillItem();
                                    for (int j = 0; j < 6; j++) {
                                        try {
                                            // jsonCount carries on across runs, so bill i (from 0)
                                            // reads keys 6i+1 through 6i+6.
                                            String bhValue = response.getString(String.valueOf(jsonCount));
                                            // The sixth value of each run is the bill number.
                                            switch (j){
                                                case 0:
                                                    billItem.setName(bhValue);
                                                    break;

                                                case 1:
                                                    billItem.setUnits(bhValue);
                                                    break;

                                                case 2:
                                                    billItem.setAmount(bhValue);
                                                    break;

                                                case 3:
                                                    billItem.setDueDate(bhValue);
                                                    break;

                                                case 4:
                                                    billItem.setRemark(bhValue);
                                                    break;

                                                case 5:
                                                    billItem.setBillNumber(bhValue);
                                                    break;
                                            }
                                            jsonCount++;
                                        } catch (JSONException e) {
                                            // A missing key ends the whole listener through
                                            // return. Bills already added are never shown, and OK
                                            // on the error dialog closes the screen.
                                            loadingBar.setVisibility(View.GONE);
                                            showError("Cannot read data, please try again after sometime" +
                                                    " or if issue persists, get in touch with customer care", true);
                                            return;
                                        }
                                    }
                                    // Each item also carries the consumer ID, read again from the
                                    // intent.
                                    billItem.setConId(getIntent().getStringExtra("ConId"));
                                    bills.add(billItem);
                                }
                            }

                            // When nothing was parsed, the non-cancelable dialog's OK closes the
                            // screen. The isFinishing check skips the dialog for a screen already
                            // closing.
                            if(bills.isEmpty()) {
                                loadingBar.setVisibility(View.GONE);
                                if(!isFinishing()) {
                                    new androidx.appcompat.app.AlertDialog.Builder(BillHistoryActivity.this)
                                            .setCancelable(false)
                                            .setMessage(R.string.bha_msg1)
                                            .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    finish();
                                                }
                                            })
                                            .show();
                                }
                            } else{
                                // The list view is set up only when there is something to show,
                                // and the loading bar is hidden once the adapter is attached.
                                recyclerView = findViewById(R.id.rvBHMain);
                                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
                                recyclerView.setLayoutManager(layoutManager);
                                recyclerView.setAdapter(new BillHistoryAdapter(bills,getApplicationContext()));
                                loadingBar.setVisibility(View.GONE);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // NoConnectionError extends NetworkError, so it is tested first to get its own
                    // message. Every branch here closes the screen, and a VolleyError of any other
                    // type shows nothing.
                    if (error instanceof NoConnectionError) {
                        showError(getString(R.string.VolleyNoConnectionError),true);
                    } else if (error instanceof TimeoutError) {
                        showError(getString(R.string.VolleyTimeoutError),true);
                    } else if (error instanceof AuthFailureError) {
                        showError(getString(R.string.VolleyAuthFailureError),true);
                    } else if (error instanceof ServerError) {
                        showError(getString(R.string.VolleyServerError),true);
                    } else if (error instanceof NetworkError) {
                        showError(getString(R.string.VolleyNetworkError),true);
                    } else if (error instanceof ParseError) {
                        showError(getString(R.string.VolleyParserError),true);
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<>();
                    params.put("Cookie","PHPSESSID="+ ServerConfig.sessionCookie);
                    return params;
                }
            };
            // "VRQ1" is the tag cancelRequests passes to requestQueue.cancelAll.
            objectRequest.setTag("VRQ1");
            // Uses ServerConfig.timeoutMs with zero retries; the multiplier 1f never applies
            // because no retry happens.
            objectRequest.setRetryPolicy(new DefaultRetryPolicy(ServerConfig.timeoutMs,0,1f));
            requestQueue.add(objectRequest);
            // The loading bar appears only once the request has been queued.
            loadingBar.setVisibility(View.VISIBLE);
        } catch (Exception e) {

        }
    }

    /**
     * OK always gets a listener, which finishes the activity only when isFinish is true; every
     * call in this class passes true. The isFinishing check keeps the dialog off a closing window.
     */
    private void showError(String errorMsg, boolean isFinish) {
        if(!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setIcon(R.mipmap.ic_launcher)
                    .setTitle(getString(R.string.app_name))
                    .setMessage(errorMsg)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if(isFinish) {
                                finish();
                            }
                        }
                    })
                    .show();
        }
    }

    @Override
    public void onBackPressed() {
        // Cancelling before super.onBackPressed stops a late response from reaching the closing
        // screen.
        cancelRequests();
        super.onBackPressed();
    }

    private void cancelRequests() {
        // Does nothing when no request was ever made, because the queue is then null.
        if(requestQueue != null) {
            requestQueue.cancelAll("VRQ1");
        }
    }

    @Override
    protected void onDestroy() {
        cancelRequests();
        if (requestQueue != null) {
            // stop follows the cancel, so the queue's dispatchers end with nothing left to
            // deliver.
            requestQueue.stop();
        }
        super.onDestroy();
    }
}
