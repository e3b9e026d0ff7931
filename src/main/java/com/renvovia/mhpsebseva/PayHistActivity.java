/*
 * Fetches the payment history of one consumer and lists it. onCreate sets up the toolbar, the list
 * and an empty transactions list, then fetchHistory posts the ConId extra and StringHolder.value
 * as JSON to the history URL through a Volley queue. The request carries the session cookie from
 * ServerConfig. The reply is either an error object whose first key is "status", or a flat object
 * keyed "0", "1" and so on, where each seven consecutive keys describe one entry. Those entries
 * become ConnectionDetails shown through PaymentHistoryAdapter. Failures and an empty history end
 * in dialogs, most of which close the screen. Back cancels the pending request, and onDestroy
 * stops the queue.
 */
package com.renvovia.mhpsebseva;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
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

public class PayHistActivity extends AppCompatActivity {

    RecyclerView historyList;
    private PaymentHistoryAdapter adapter;
    /**
     * Created empty in onCreate and filled by the response handler, which then hands it to a new
     * adapter.
     */
    List<ConnectionDetails> transactions;
    ProgressBar progressBar;
    RequestQueue requestQueue;
    String logPrefix = "SoapResult ";
    String tagSuffix = "";
    /**
     * Tag set on the history request, so onBackPressed can cancel exactly that request.
     */
    String requestType = "CONHIS";

    private void loadHistory(){
        fetchHistory();
    }

    private void fetchHistory(){
        // The queue is made on the first fetch. onBackPressed cancels the requests tagged with
        // requestType on it, and onDestroy stops it.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("arg1", getIntent().getStringExtra("ConId"));
            jsonBody.put("arg5", StringHolder.value);

            // The body has two keys: "arg1" holds the consumer id from the intent, and "arg5"
            // holds StringHolder.value.
            Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, ServerConfig.payHistoryUrl,
                    jsonBody, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {

                    progressBar.setVisibility(View.GONE);
                    // An error reply is recognised by "status" being its first key. An empty reply
                    // has no first key and is read as zero entries.
                    String firstKey = response.keys().hasNext() ? response.keys().next() : "";
                    if (firstKey.equals("status")) {
                        try {
                            showErrorDialog(response.getString("errorCode") + " Please try again after sometime", true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // A reply with 15 keys gives loopCount 2. Keys "0" to "13" are read and
                        // key "14" is left over, because integer division drops a partial group.
                        int elementCount = 7;
                        int respLength = response.length();
                        int loopCount = respLength/elementCount;
                        int keyIndex = 0;
                        //loopCount below is also the number of transactions as each transaction has 7 elements
                        for (int i = 0; i < loopCount; i++) {
                            ConnectionDetails connectionDetail = new ConnectionDetails();
                            // j is the position inside the current group. keyIndex counts across groups,
                            // so entry i reads keys 7*i to 7*i+6.
                            for (int j = 0; j < elementCount; j++) {
                                String key = String.valueOf(keyIndex);
                                try {
                                    String val = response.getString(key);
                                    // Only positions 0 to 5 have a case. A position without a case
                                    // leaves the details unchanged.
                                    switch (j) {
                                        case 0:
                                            connectionDetail.setDivision(val);
                                            break;
                                        case 1:
                                            connectionDetail.setName(val);
                                            break;
                                        case 2:
                                            connectionDetail.setCircle(val);
                                            break;
                                        case 3:
                                            connectionDetail.setSubDivision(val);
                                            break;
                                        case 4:
                                            connectionDetail.setEmail(val);
                                            break;
                                        case 5:
                                            connectionDetail.setMobile(val);
                                            break;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // A missing key shows a dialog that closes the screen on OK,
                                    // and the loop still moves on to the next key.
                                    showErrorDialog("Cannot read data, please try again after sometime" +
                                            " or if issue persists, get in touch with customer care", true);
                                }
                                keyIndex++;
                            }
                            // The consumer number comes from the intent extra, not from the reply.
                            connectionDetail.setConsumerNo(getIntent().getStringExtra("ConId"));
                            transactions.add(connectionDetail);
                        } //outer for loop ends here
                        // Empty when the reply had fewer than seven keys, which counts as having
                        // no history.
                        if (!transactions.isEmpty()) {
                            //setup rv
                            historyList = findViewById(R.id.rvPhMain);
                            LinearLayoutManager linearLayoutManager =
                                    new LinearLayoutManager(getApplicationContext());
                            historyList.setLayoutManager(linearLayoutManager);

                            historyList.setAdapter(new PaymentHistoryAdapter(transactions, getApplicationContext()));
                        } else {
                            //error condition, zero history
                            if (!PayHistActivity.this.isFinishing()) { //if activity isn't finishing

                                new AlertDialog.Builder(PayHistActivity.this)
                                        .setCancelable(false)
                                        .setMessage(R.string.PherrMsg15)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                finish();
                                            }
                                        })
                                        .show();
                                //show dialog
                            }
                        }
                    }
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progressBar.setVisibility(View.GONE);
                    // NoConnectionError is a subclass of NetworkError in Volley, so it has to be
                    // tested first. It is the only case whose dialog leaves the screen open. An
                    // error of any other kind only hides the progress bar.
                    if (error instanceof NoConnectionError) {
                        showErrorDialog(getString(R.string.VolleyNoConnectionError), false);
                    } else if (error instanceof TimeoutError) {
                        showErrorDialog(getString(R.string.VolleyTimeoutError), true);
                    } else if (error instanceof AuthFailureError) {
                        showErrorDialog(getString(R.string.VolleyAuthFailureError), true);
                    } else if (error instanceof ServerError) {
                        showErrorDialog(getString(R.string.VolleyServerError), true);
                    } else if (error instanceof NetworkError) {
                        showErrorDialog(getString(R.string.VolleyNetworkError), true);
                    } else if (error instanceof ParseError) {
                        showErrorDialog(getString(R.string.VolleyParserError), true);
                    }
                }
            }){
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String>  params = new HashMap<String, String>();
                params.put("Cookie", "PHPSESSID=" + ServerConfig.sessionCookie);
                return params;
                }
            };
            request.setTag(requestType);
            // Uses the timeout from ServerConfig.timeoutMs with Volley's default retry count and
            // backoff. A TimeoutError is reported only after the retries run out.
            request.setRetryPolicy(
                    new DefaultRetryPolicy(
                            ServerConfig.timeoutMs,
                            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                    ));
            requestQueue.add(request);
            // Shown after queueing. Both the response and the error listener hide it again.
            progressBar.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            // request is not sent if the body cannot be built
        }
    }

    /**
     * With onClose true, OK also finishes the activity. With false, OK only dismisses the dialog.
     */
    private void showErrorDialog (String errMsg, boolean onClose) {
        if (!this.isFinishing()) { //if activity isn't finishing

            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(R.string.app_name)
                    .setIcon(R.mipmap.ic_launcher)//app icon
                    .setMessage(errMsg)
                    .setPositiveButton("OK", onClose ? new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    } : null)
                    .show();
        }
    }

    @Override
    public void onBackPressed() {
        if(requestQueue != null){
            // Volley delivers nothing to the listeners of a cancelled request, so no dialog
            // appears after leaving.
            requestQueue.cancelAll(requestType);
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (requestQueue != null) {
            requestQueue.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_hist);

        Toolbar toolbar =  findViewById(R.id.tbPh1);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        progressBar = findViewById(R.id.pbPHLoading);


        historyList = findViewById(R.id.rvPhMain);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(PayHistActivity.this);
        historyList.setLayoutManager(linearLayoutManager);

        // Must exist before loadHistory, because the response handler adds to this list.
        transactions = new ArrayList<ConnectionDetails>();
        adapter = new PaymentHistoryAdapter(transactions, getApplicationContext());

        loadHistory();
    }
}
