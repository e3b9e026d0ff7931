/*
 * Lets a user link a consumer account to their login. Typing a 12-character ID posts a details
 * lookup and shows a short bill summary, and the submit button posts an add request that carries
 * the mobile number from the launching intent. Both requests go to ServerConfig.addConUrl through
 * one lazily created Volley queue, send the session cookie, and keep the input disabled with the
 * progress bar showing until a listener runs. A successful add sets consumerAdded, which
 * returnResult hands back to the caller with RESULT_OK. Back navigation and destruction cancel
 * both request tags.
 */
package com.renvovia.mhpsebseva;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddCnsmrActivity extends AppCompatActivity {
    /**
     * Holds the consumer ID; it is disabled while a request is in flight, so its text cannot
     * change under a pending reply.
     */
    private EditText consumerIdInput;
    private ProgressBar progressBar,secondProgressBar;
    private Button submitButton;
    /**
     * summaryLayout and summaryText show the lookup summary, and the watcher hides and clears both
     * whenever the ID is not exactly 12 characters.
     */
    private  RelativeLayout summaryLayout;
    private TextView summaryText;
    /**
     * Created by the first request either method makes and reused afterwards; it stays null if no
     * request was ever made, which the teardown methods check before cancelling.
     */
    RequestQueue requestQueue;

    /**
     * Set to true only on an add reply with status "T" and never reset, so it is the value
     * returnResult sends back.
     */
    private boolean consumerAdded = false;
    String pendingMessage = "";

    /**
     * Filled by readInputs just before each request: mobileNumber from the launching intent,
     * consumerId from the input field.
     */
    private String consumerId,mobileNumber;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_cnsmr);
        // These lookups must follow setContentView, otherwise findViewById has no layout to search
        // and returns null.
        consumerIdInput = findViewById(R.id.etAddConAcSID);
        progressBar = findViewById(R.id.pbAdConAcPB1);
        secondProgressBar = findViewById(R.id.pbAdCon2);
        submitButton = findViewById(R.id.btnRCSubmit);
        summaryText = findViewById(R.id.tvACSummary);
        summaryLayout = findViewById(R.id.rlACSummary);

        Toolbar toolbar = findViewById(R.id.tbAddCnsmrActivity);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The toolbar's up arrow goes through onBackPressed, so it cancels pending requests the
        // same way the back button does.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        consumerIdInput.addTextChangedListener(consumerIdWatcher);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // readInputs must run first because addConsumer receives the fields it fills; the
                // field's current text is sent as it stands, since the 12-character rule belongs
                // only to the watcher.
                readInputs();
                addConsumer(mobileNumber,consumerId);
            }
        });
    }

    /**
     * Reacts to every edit. Reaching exactly 12 characters starts a lookup, and any other length
     * clears the summary. For example, typing the 12th digit fires requestBillSummary, and
     * deleting one digit then hides the summary. Replacing a character while the length stays at
     * 12 fires a new lookup.
     */
    TextWatcher consumerIdWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            if (charSequence.length() == 12) {
                // The keyboard is hidden, then readInputs refreshes consumerId from the field
                // before it is passed on.
                hideKeyboard();
                readInputs();
                requestBillSummary(consumerId);
            } else {
                // Any other length, including an empty field, removes the previous summary so it
                // never stands beside a different ID.
                summaryLayout.setVisibility(View.GONE);
                summaryText.setText("");
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Posts the details request code, the ID and StringHolder.value, and expects either an error
     * object keyed "status" or summary values keyed "0", "1", and so on.
     */
    private void requestBillSummary(String consumerId) {
        // One queue serves every request of this screen, so the teardown methods reach them all.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        JSONObject requestObject  = new JSONObject();
        try {
            requestObject.put("arg0", ServerConfig.requestCodeConsumerDetails);
            requestObject.put("arg1",consumerId);
            requestObject.put("arg5", StringHolder.value);

            Request<JSONObject> objectRequest =  new JsonObjectRequest(Request.Method.POST, ServerConfig.addConUrl, requestObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Both listeners clear the busy state first, whatever the reply holds.
                            progressBar.setVisibility(View.GONE);
                            consumerIdInput.setEnabled(true);

                            StringBuilder summaryResult = new StringBuilder();

                            // The first key tells an error reply ("status") from a summary ("0", "1", ...)
                            String firstKey = response.keys().next();
                            // A first key other than "status" or "0" matches no case, so only the
                            // busy state is cleared and no summary appears.
                            switch(firstKey){
                                case "status":
                                    try {
                                        // The server's errorCode goes into the message. If
                                        // errorCode is missing, HPMA02JS is shown instead, and in
                                        // either case OK closes the screen.
                                        String errorCode = response.getString("errorCode");
                                        showError("Error code : "+errorCode+", Please try again after sometime, if issues persists contact to Customer care",true);
                                    } catch (JSONException e) {
                                        showError("Error Code : HPMA02JS - Could not read data, Please try again after sometimes",true);
                                    }
                                    break;

                                case "0":
                                    // Reads keys "0" up to one less than the key count, in order.
                                    // Values equal to the anyTp string are skipped, and line
                                    // breaks follow the values at positions 0 and 3. For example,
                                    // values A, B, C, D, E give "A", break, "B C D", break, "E",
                                    // each value followed by a space.
                                    int keyCount = response.names().length();
                                    for (int i = 0; i < keyCount; i++) {
                                        String tpCode = String.valueOf(i);
                                        try {
                                            if(response.getString(tpCode).equals(getString(R.string.anyTp))) {
                                                summaryResult.append("");
                                            }
                                            else {
                                                summaryResult.append(response.getString(tpCode)).append(" ");
                                            }
                                            if(i==0 || i==3){
                                                summaryResult.append(System.getProperty("line.separator"));
                                            }
                                        } catch (JSONException e) {
                                            // A JSONException here shows HPMA03JS, but the loop
                                            // continues and the partial summary is still set.
                                            showError("Error Code : HPMA03JS - Could not read data, Please try again after sometimes",true);
                                        }
                                    }
                                    summaryText.setText(summaryResult.toString());
                                    summaryLayout.setVisibility(View.VISIBLE);
                                    break;
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progressBar.setVisibility(View.GONE);
                    consumerIdInput.setEnabled(true);
                    // Volley's NoConnectionError is a subclass of NetworkError, so it must be
                    // tested first to get its own message. It is the only case passed false, which
                    // leaves the screen open. A VolleyError of any other type matches no branch
                    // and shows nothing.
                    if (error instanceof NoConnectionError) {
                        showError(getString(R.string.VolleyNoConnectionError),false);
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
                    Map<String, String> headers = new HashMap<>();
                    // Every request from this screen sends ServerConfig.sessionCookie as the
                    // PHPSESSID cookie.
                    headers.put("Cookie", "PHPSESSID=" + ServerConfig.sessionCookie);
                    return headers;
                }
            };
            // This tag and "ACL" are the ones passed to requestQueue.cancelAll in onBackPressed and
            // onDestroy. Renaming one without the other breaks that pairing.
            objectRequest.setTag("ACV");
            // A 60-second timeout with zero retries means a slow server produces one TimeoutError
            // rather than a resend.
            objectRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(objectRequest);
            // The busy state is set only after the request is queued. A JSONException while
            // building the body skips it and shows HPMA01JS instead.
            progressBar.setVisibility(View.VISIBLE);
            consumerIdInput.setEnabled(false);
        } catch (JSONException e) {
            showError("Error Code : HPMA01JS - Could not form data, Please try again after sometimes",true);
        }
    }
    
    /**
     * Posts the add request code, mobile number, consumer ID and StringHolder.value. The reply's
     * "status" decides the outcome.
     */
    private void addConsumer(String mobileNumber, String consumerId) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put("arg0", ServerConfig.requestCodeAddConsumer);
            requestObject.put("arg1", mobileNumber);
            requestObject.put("arg2", consumerId);
            requestObject.put("arg5", StringHolder.value);

            Request<JSONObject> objectRequest = new JsonObjectRequest(Request.Method.POST, ServerConfig.addConUrl, requestObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            progressBar.setVisibility(View.GONE);
                            consumerIdInput.setEnabled(true);

                            try {
                                String resultStatus = response.getString("status");
                                // "A" and "E" leave the screen open. A status other than "A", "E"
                                // or "T" does nothing beyond clearing the busy state, and a reply
                                // without "status" shows HPMA04JS and closes the screen.
                                switch (resultStatus){
                                    case "A":
                                        if(!isFinishing()) {
                                            // This dialog is android.app.AlertDialog, while
                                            // showError uses the androidx one. Both are skipped
                                            // when isFinishing, so no dialog is attached to a
                                            // closing window.
                                            new AlertDialog.Builder(AddCnsmrActivity.this)
                                                    .setCancelable(false)
                                                    .setMessage(getString(R.string.conExst))
                                                    .setPositiveButton("OK", null).show();
                                        }
                                        break;

                                    case "E":
                                        // The error is shown on the input itself so the user can
                                        // correct the ID; the summary is left as it was.
                                        consumerIdInput.setError(getString(R.string.vfyCid1));
                                        break;

                                    case "T":
                                        // Set before the dialog so that returnResult, reached from
                                        // either button, sends true.
                                        consumerAdded = true;
                                        if(!isFinishing()) {
                                            new AlertDialog.Builder(AddCnsmrActivity.this)
                                                    .setCancelable(false)
                                                    .setMessage(getString(R.string.suceessMsg1) + " " + getString(R.string.cfmMsg1))
                                                    .setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            // "Yes" keeps the screen open for another ID: focus
                                                            // returns to the input and the summary is hidden,
                                                            // while the result is already set for whenever the
                                                            // screen closes.
                                                            consumerIdInput.requestFocus();
                                                            summaryLayout.setVisibility(View.GONE);

                                                            returnResult();
                                                        }
                                                    })
                                                    .setNeutralButton(getString(R.string.No), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            // The result must be set before finish so the caller
                                                            // receives it.
                                                            returnResult();
                                                            finish();
                                                        }
                                                    })
                                                    .show();
                                        }
                                        break;
                                }
                            } catch (JSONException e) {
                                showError("Error Code : HPMA04JS - Could not read data, Please try again after sometimes",true);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progressBar.setVisibility(View.GONE);
                    consumerIdInput.setEnabled(true);

                    // Unlike the lookup's error path, this one also refocuses the input and hides
                    // the summary before showing the error.
                    consumerIdInput.requestFocus();
                    summaryLayout.setVisibility(View.GONE);

                    if (error instanceof NoConnectionError) {
                        showError(getString(R.string.VolleyNoConnectionError),false);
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
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Cookie", "PHPSESSID=" + ServerConfig.sessionCookie);
                    return headers;
                }
            };
            objectRequest.setTag("ACL");
            // Uses ServerConfig.timeoutMs rather than the lookup's 60 seconds, also with no
            // retries.
            objectRequest.setRetryPolicy(new DefaultRetryPolicy(ServerConfig.timeoutMs, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(objectRequest);
            progressBar.setVisibility(View.VISIBLE);
            consumerIdInput.setEnabled(false);
        } catch (JSONException e) {
            showError("Error Code : HPMA11JS - Could not form data, Please try again after sometimes",true);
        }
    }

    /**
     * Puts consumerAdded under the key from R.string.refresh with RESULT_OK. It is called only
     * from the success dialog's buttons, after consumerAdded became true. If the screen closes any
     * other way, no result is set here.
     */
    private void returnResult() {
        Intent intent = new Intent();
        intent.putExtra(getString(R.string.refresh), consumerAdded);
        setResult(RESULT_OK, intent);
    }

    /**
     * With isFinish true, OK finishes the activity; with false the listener is null, so OK only
     * dismisses the dialog. Because setCancelable(false) is used, OK is the only way out.
     */
    private void showError(String errorMsg, boolean isFinish) {
        if(!isFinishing()) {
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(R.string.app_name)
                    .setIcon(R.mipmap.ic_launcher)
                    .setMessage(errorMsg)
                    .setPositiveButton("OK", isFinish ? new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    } : null)
                    .show();
        }
    }

    public void hideKeyboard() {
        // The keyboard is closed through the focused view's window token; with nothing focused it
        // is left as it is.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void readInputs() {
        // getStringExtra returns null when the launching intent has no extra under this key.
        mobileNumber = getIntent().getStringExtra(getString(R.string.lgMob));
        consumerId = consumerIdInput.getText().toString();
    }

    @Override
    public void onBackPressed() {
        // Volley delivers no response to cancelled requests, so their listeners cannot open
        // dialogs after the user leaves. The null check covers a screen that never sent a request.
        if(requestQueue != null) {
            requestQueue.cancelAll("ACV");
            requestQueue.cancelAll("ACL");
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if(requestQueue != null) {
            requestQueue.cancelAll("ACV");
            requestQueue.cancelAll("ACL");
            // stop halts the queue's dispatchers once both tags have been cancelled.
            requestQueue.stop();
        }
        super.onDestroy();
    }
}
