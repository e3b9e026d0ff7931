/*
 * Lists the complaints filed for a connection. onCreate finds the views, creates the empty
 * complaints list and reads the extras, and fetchComplaints then posts the connection id and
 * complaint type to ServerConfig.vwCmpStatusUrl. A reply of numbered "#"-delimited records is
 * split into ComplaintItem objects and shown in a RecyclerView through ComplaintAdapter, while a
 * reply keyed by "status" means an error or no data. Every outcome other than a filled list ends
 * in a dialog that closes the activity.
 */
package com.renvovia.mhpsebseva;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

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

public class VwCmpStsActivity extends AppCompatActivity {

    // network
    RequestQueue requestQueue;
    ProgressBar progressBar;
    /**
     * A single tag shared by the request and both cancel paths, so cancelling touches only this
     * screen's request.
     */
    private static final Object requestTag = "VRQCS";
    String placeholder = "";

    // data
    String conId;
    String ctype;
    List<ComplaintItem> complaints;

    // ui
    RecyclerView recyclerView;
    TextView ctypeLabel;

    /**
     * Safe to call before any request exists, since the queue is only created by fetchComplaints.
     */
    private void cancelRequests(){
        if (requestQueue!=null)
            requestQueue.cancelAll(requestTag);
    }

    private void readIntentExtras() {
        conId = getIntent().getStringExtra("ConId");
        ctype = getIntent().getStringExtra("Ctype");

        // The label always shows the fixed string resource; the "Ctype" extra is only sent to the
        // server.
        ctypeLabel.setText(getString(R.string.LblComCmp));
    }

    // request to view complaint details
    private void fetchComplaints() {
        // The queue is created once and reused for any later call.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        String url = ServerConfig.vwCmpStatusUrl;

        JSONObject request=new JSONObject();
        try {
            request.put("arg1",conId);
            request.put("arg2",ctype);
            request.put("arg5", StringHolder.value);

            Request<JSONObject> kvRequest = new JsonObjectRequest(Request.Method.POST,
                    url,
                    request,

                    //Callback on response received
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            int responseSize=response.length();
                            // A fresh key iterator is made for the check, and an empty reply gives
                            // "" so it takes the list branch below.
                            String firstKey=(response.keys().hasNext() ? response.keys().next() : "");

                            // An object whose first key is "status" is an error or no-data reply;
                            // any other first key means complaint records.
                            if(!firstKey.equals("status")) {

                                try {
                                    // Reads keys "0" to length-2, one fewer than the key count, so
                                    // a reply with 4 keys gives records "0", "1" and "2"; an empty
                                    // reply gives -1 and the loop is skipped, leading to the
                                    // no-complaints dialog.
                                    for (int i = 0; i < responseSize-1; i++) {
                                        //Complaint Details
                                        //Complaint No#Ctype#Complaint Date#Status#
                                        // Remark#Alloted Department#Subject#Resolution/Suggestion
                                        String complaintResponse = (response.getString(String.valueOf(i)));
                                        String recordDelimiter="#";
                                        // A limit of -1 keeps trailing empty fields, so
                                        // "C1#T#D#S#R#Dep#Sub#" still gives eight entries, the
                                        // last being "". A record needs at least eight fields;
                                        // extra fields are ignored.
                                        String compDetailString[] = complaintResponse.split(recordDelimiter, -1);

                                        ComplaintItem  complaintItem= new ComplaintItem();
                                        complaintItem.setConId(conId);
                                        // The field index picks the setter, and each setter is
                                        // followed at once by its validate call on the same item.
                                        for (int j = 0; j < 8; j++) {
                                            switch (j) {
                                                case 0:
                                                    complaintItem.setComplaintNo(compDetailString[j]);
                                                    complaintItem.validateComplaintNo();
                                                    break;

                                                case 1:
                                                    complaintItem.setComplaintType(compDetailString[j]);
                                                    complaintItem.validateComplaintType();
                                                    break;

                                                case 2:
                                                    complaintItem.setDate(compDetailString[j]);
                                                    complaintItem.validateDate();
                                                    break;

                                                case 3:
                                                    complaintItem.setStatus(compDetailString[j]);
                                                    complaintItem.validateStatus();
                                                    break;

                                                case 4:
                                                    complaintItem.setRemarks(compDetailString[j]);
                                                    complaintItem.validateRemarks();
                                                    break;

                                                case 5:
                                                    complaintItem.setDepartment(compDetailString[j]);
                                                    complaintItem.validateDepartment();
                                                    break;

                                                case 6:
                                                    complaintItem.setSubject(compDetailString[j]);
                                                    complaintItem.validateSubject();
                                                    break;

                                                case 7:
                                                    complaintItem.setResolution(compDetailString[j]);
                                                    complaintItem.validateResolution();
                                                    break;

                                            }
                                        }
                                        // Items are appended in key order, which is the order the
                                        // adapter lists them.
                                        complaints.add(complaintItem);
                                    }

                                    if (complaints.isEmpty()) {
                                        progressBar.setVisibility(View.GONE);
                                        showDialog("No registered complaints found", true);
                                    }
                                    else{
                                        progressBar.setVisibility(View.GONE);
                                        // The RecyclerView is looked up only when there is
                                        // something to show.
                                        recyclerView = findViewById(R.id.rvVwCmpAMain);
                                        // use a linear layout manager
                                        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
                                        recyclerView.setLayoutManager(layoutManager);
                                        // specify an adapter
                                        ComplaintAdapter adapter = new ComplaintAdapter(complaints, getApplicationContext());
                                        recyclerView.setAdapter(adapter);
                                    }

                                } catch (JSONException e) {
                                    showDialog("Could not read data, please try again after sometime", true);
                                }

                            }
                            else {

                                try {
                                    String status = response.getString("status");
                                    // Statuses other than these two show nothing and leave the
                                    // spinner visible.
                                    switch (status) {
                                        case "0":
                                            progressBar.setVisibility(View.GONE);
                                            // The reply's "errorCode" comes first in the message;
                                            // if that key is missing, the catch below shows its
                                            // generic dialog.
                                            showDialog(response.getString("errorCode")
                                                    + " Please try again after sometime", true);
                                            break;

                                        case "No Details Found":
                                            progressBar.setVisibility(View.GONE);
                                            showDialog("No Complain details found", true);
                                            break;

                                    }
                                } catch (JSONException e) {
                                    showDialog("Could not read data, please try again after sometime", true);
                                }

                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // NoConnectionError is a subclass of NetworkError and is tested first
                            // so it gets its own message; unlisted error types show no dialog.
                            if (error instanceof NoConnectionError) {
                                showDialog(getString(R.string.VolleyNoConnectionError),
                                        true);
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
                    })
            {
                @Override
                public Map<String, String> getHeaders()
                {
                    Map<String,String> headers=new HashMap<>();
                    // The header name, the cookie prefix and the session value are all taken from
                    // ServerConfig.
                    headers.put(ServerConfig.cookieHeader, ServerConfig.sessionCookiePrefix +ServerConfig.sessionCookie);
                    return headers;
                }
            };
            kvRequest.setTag(requestTag);
            // Zero retries: each call is one attempt bounded by ServerConfig.timeoutMs.
            kvRequest.setRetryPolicy(new DefaultRetryPolicy(ServerConfig.timeoutMs, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(kvRequest);
            // The spinner is turned on after queueing; the reply is delivered on the main thread,
            // so it cannot arrive before this line runs.
            progressBar.setVisibility(View.VISIBLE);
        } catch (JSONException e) {}

    }

    /**
     * When finish is false the OK button only dismisses the dialog; the dialog cannot be cancelled
     * otherwise.
     */
    private void showDialog(String message, boolean finish) {
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(R.string.app_name)
                    .setIcon(R.mipmap.ic_launcher)
                    .setMessage(message)
                    .setPositiveButton("OK", finish ? new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            finish();
                        }
                    } : null)
                    .show();
        }
    }

    // override back
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // requestQueue is always set here, because onCreate calls fetchComplaints, which creates
        // it.
        requestQueue.cancelAll(requestTag);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vw_cmp_sts);

        //toolbar
        Toolbar toolbar = findViewById(R.id.tbVwCmpTb);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        //views
        progressBar = findViewById(R.id.pbVwCmpALoading);
        // These views must be found before readIntentExtras, which writes to ctypeLabel.
        ctypeLabel = findViewById(R.id.tvVwCmpLblCtype);

        //data
        complaints = new ArrayList<>();

        //complaints
        readIntentExtras();
        // complaints is created just above, so the response handler always has a list to add to.
        fetchComplaints();
    }

    @Override
    protected void onDestroy() {
        // Cancelling before stop ensures no callback for this tag runs on the destroyed activity.
        cancelRequests();
        if (requestQueue != null) {
            requestQueue.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
