/*
 * Fetches a consumption history from the server and shows it both as a list and as a bar chart of
 * units per period. onCreate finds the views, creates the empty records list and calls
 * loadHistory. loadHistory posts a JSON body with the ConId intent extra and StringHolder.value,
 * and sends ServerConfig.sessionCookie as a PHPSESSID cookie. The reply is either an error object,
 * reported in a dialog that closes the activity, or a flat object of numbered keys. That object is
 * cut into six-key records, and each record gives one list row, one bar and one axis label. Every
 * request carries one tag, so back navigation and onDestroy can cancel them.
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

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CnsmnHistActivity extends AppCompatActivity {

    String logPrefix = "SoapResult ";

    RecyclerView recyclerView;
    BarChart barChart;
    ProgressBar progressBar;
    /**
     * Created empty in onCreate before loadHistory, because the response handler appends to it.
     */
    List<ConsumptionItem> records;
    TextView label;
    RequestQueue requestQueue;
    /**
     * Shared by every request this screen makes, so one cancelAll call drops them all.
     */
    String requestTag = "CONHIS";
    String pendingValue = "";

    /**
     * Checks for null because the queue is only made on the first loadHistory call.
     */
    private void cancelRequests() {
        if (requestQueue != null) {
            requestQueue.cancelAll(requestTag);
        }
    }

    /**
     * Maps an upper-case three-letter month to its two-digit number, so "MAR" gives "03". Any
     * other text, including lower or mixed case, gives an empty string, and the chart label then
     * starts with "-".
     */
    private String toMonthNumber(String alphaMonth) {
        String numericMonth = "";
        switch (alphaMonth) {
            case "JAN":
                numericMonth = "01";
                break;
            case "FEB":
                numericMonth = "02";
                break;
            case "MAR":
                numericMonth = "03";
                break;
            case "APR":
                numericMonth = "04";
                break;
            case "MAY":
                numericMonth = "05";
                break;
            case "JUN":
                numericMonth = "06";
                break;
            case "JUL":
                numericMonth = "07";
                break;
            case "AUG":
                numericMonth = "08";
                break;
            case "SEP":
                numericMonth = "09";
                break;
            case "OCT":
                numericMonth = "10";
                break;
            case "NOV":
                numericMonth = "11";
                break;
            case "DEC":
                numericMonth = "12";
                break;
            default:
                break;
        }
        return numericMonth;
    }

    @Override
    public void onBackPressed() {
        // Cancelled Volley requests do not deliver their listeners, so a reply that arrives later
        // cannot open a dialog on a closing screen.
        cancelRequests();
        super.onBackPressed();
    }

    /**
     * Posts the connection id with the session cookie, with no retries. The request queue is made
     * on the first call.
     */
    private void loadHistory() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }

        final JSONObject jsonBody = new JSONObject();
        try {
            // getStringExtra gives null when the extra is missing, and org.json's put with a null
            // value leaves the key out of the body.
            jsonBody.put("arg1", getIntent().getStringExtra("ConId"));
            jsonBody.put("arg5", StringHolder.value);
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, ServerConfig.cnsHistoryUrl,
                    jsonBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    Iterator<String> items = jsonObject.keys();
                    // The reply counts as an error when the first key, in the order JSONObject
                    // iterates them, is status. Its errorCode value then begins the dialog text.
                    if (items.hasNext() && items.next().equals("status")) {
                        try {
                            progressBar.setVisibility(View.GONE);

                            showErrorDialog(jsonObject.getString("errorCode") + " Please try again after sometime",
                                    true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else {
                        String monthNo;
                        ArrayList<BarEntry> entries = new ArrayList<BarEntry>();
                        ArrayList<String> labels = new ArrayList<>();

                        // Running key number. It starts at 1 and advances once per field across
                        // all records, so record r reads keys 6r+1 through 6r+6.
                        int index = 1;

                        int keyCount = jsonObject.length();

                        // A one-key object makes no records. So does any object with fewer than
                        // six keys, because the integer division below gives 0.
                        if (keyCount > 1) {

                            // Each record spans six consecutive numbered keys
                            int recordLength = 6;

                            ConsumptionItem item;
                            // Integer division drops a trailing partial record. For example, 13
                            // keys give 2 records from keys 1–12, and key 13 is ignored.
                            for (int record = 0; record < keyCount / recordLength; record++) {
                                item = new ConsumptionItem();

                                for (int field = 0; field < recordLength; field++) {

                                    try {
                                        // getString throws JSONException for a missing key. The
                                        // catch still increments index so later fields stay
                                        // aligned, and the item is still added with that field
                                        // unset.
                                        String data = jsonObject.getString(String.valueOf(index));
                                        // Fields 0 and 5 are read only to use up their keys; their
                                        // values are not kept.
                                        switch (field) {
                                            case 0:
                                                break;
                                            case 1:
                                                item.setMonth(data);
                                                // The first three characters give the month number,
                                                // and characters 5 and 6 are appended. For example,
                                                // "JAN, 24" produces the label "01-24".
                                                monthNo = toMonthNumber(data.substring(0, 3));

                                                labels.add(monthNo + "-" + data.substring(5, 7));
                                                break;
                                            case 2:
                                                item.setConNo(data);
                                                break;
                                            case 3:
                                                item.setUnits(data);
                                                // The bar's x position is the record number. It
                                                // matches the position of the label added for the
                                                // same record, and BarData pairs the two by that
                                                // index.
                                                entries.add(new BarEntry(Float.parseFloat(data), record));
                                                break;
                                            case 4:
                                                item.setAmount(data);
                                                break;
                                            case 5:
                                                break;
                                            default:
                                                break;
                                        }
                                        index++;
                                    } catch (JSONException e) {
                                        showErrorDialog("Cannot read data, please try again after sometime", true);
                                        index++;
                                    }

                                }
                                records.add(item);
                            }
                        }

                        // An empty list here means the reply had no complete record, which is
                        // treated as having no history.
                        if (!records.isEmpty()) {
                            // The RecyclerView is only looked up here, once there is data to show.
                            recyclerView = (RecyclerView) findViewById(R.id.rvCnsmnHMain);
                            LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
                            recyclerView.setLayoutManager(layoutManager);
                            ConsumptionHistoryAdapter adapter = new ConsumptionHistoryAdapter(records, getApplicationContext());
                            recyclerView.setAdapter(adapter);

                            progressBar.setVisibility(View.GONE);
                            barChart.setVisibility(View.VISIBLE);
                            label.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.VISIBLE);

                            BarDataSet dataSet = new BarDataSet(entries, getString(R.string.Month));
                            BarData data = new BarData(labels, dataSet);
                            barChart.setData(data);
                            // The bars grow upward over 1000 ms.
                            barChart.animateY(1000);
                            barChart.setDescription(getString(R.string.Units));
                        } else {
                            progressBar.setVisibility(View.GONE);
                            // The label text is set first, so it stays on screen behind the
                            // dialog, whose OK button also finishes the activity.
                            label.setText(getString(R.string.no_cnsmn_his));
                            label.setVisibility(View.VISIBLE);

                            if (!isFinishing()) {
                                AlertDialog.Builder d = new AlertDialog.Builder(CnsmnHistActivity.this)
                                        .setMessage(getString(R.string.no_cnsmn_his))
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        })
                                        .setCancelable(false);
                                d.show();
                            }
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progressBar.setVisibility(View.GONE);
                    // Order matters: in Volley NoConnectionError is a subclass of NetworkError, so
                    // it must be tested first. A VolleyError that matches none of these types
                    // hides the spinner but shows no dialog.
                    if (error instanceof NoConnectionError) {
                        showErrorDialog(getString(R.string.VolleyNoConnectionError), true);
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
            }) {

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Cookie", "PHPSESSID=" + ServerConfig.sessionCookie);

                    return headers;
                }
            };
            // Uses ServerConfig.timeoutMs as the timeout with zero retries, so there is exactly
            // one attempt. The backoff multiplier has no effect when there are no retries.
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(ServerConfig.timeoutMs,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            jsonRequest.setTag(requestTag);
            requestQueue.add(jsonRequest);

            // Shown after the request is queued. The listeners run later on the main thread and
            // hide it again.
            progressBar.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
        }

    }

    /**
     * Behaves like the dialog helper in BillViewWV. It cannot be cancelled, OK finishes the
     * activity only when terminate is true, and nothing is shown once the activity is finishing.
     */
    private void showErrorDialog(String errMsg, final boolean terminate) {
        if (!isFinishing()) {
            AlertDialog.Builder d = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(R.string.app_name)
                    .setIcon(R.mipmap.ic_launcher)
                    .setMessage(errMsg)
                    .setPositiveButton("OK", terminate ? new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    } : null);
            d.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cnsmn_hist);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tbCnsmnH1);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        barChart = (BarChart) findViewById(R.id.vBcCnsmnHist);
        progressBar = (ProgressBar) findViewById(R.id.pbCnsmnHLoading);
        label = (TextView) findViewById(R.id.tvCnsmnHistLabel);
        // The views above must be found and records created before loadHistory, because its
        // response callbacks use all of them.
        records = new ArrayList<>();
        loadHistory();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the tagged request so no listener touches the destroyed activity, then stop ends
        // the queue's dispatcher threads.
        if (requestQueue != null) {
            requestQueue.cancelAll(requestTag);
            requestQueue.stop();
        }
    }
}
