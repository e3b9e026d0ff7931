/*
 * Looks up a docket's status as the user types: the field switches to a numeric keyboard after the
 * first character, and when exactly 11 characters are present it hides the keyboard and posts the
 * text as "arg1" to the vwNCmpStatusUrl endpoint through Volley. The response handler checks the
 * first JSON key to tell a status reply from a record reply under key "0". It then marks the field
 * with an error, shows a dialog, or shows a summary built from '#'-separated fields. Every request
 * carries one tag, so back navigation and onDestroy can cancel pending lookups. The input stays
 * disabled while a request is in flight, and both listeners re-enable it.
 */
package com.renvovia.mhpsebseva;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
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

import org.json.JSONException;
import org.json.JSONObject;

public class VwNcCmpActivity extends AppCompatActivity {

    EditText docketInput;

    ProgressBar progressBar;

    TextView summaryText;

    RelativeLayout summaryLayout;

    String message = "";

    TextView labelText;

    RequestQueue requestQueue;

    /**
     * Every lookup request carries this one tag, so cancelAll in cancelRequests drops all pending
     * lookups at once.
     */
    String requestTag = "VRVNCH";


    /**
     * The queue is null until the first lookup, so going back before any lookup leaves nothing to
     * cancel.
     */
    private void cancelRequests() {
        if (requestQueue != null) {
            requestQueue.cancelAll(requestTag);
        }
    }

    /**
     * Hides the keyboard using the focused view's window token. When nothing has focus, the
     * keyboard is left as it is.
     */
    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void fetchDocketStatus(String docketNo){

        // The queue is made on the first lookup and serves every later one.
        if (requestQueue == null) {
            requestQueue= Volley.newRequestQueue(this);
        }

        // The request body is {"arg1": docketNo}. If put fails, control jumps to the HPMA03JS
        // dialog and no request is queued.
        JSONObject object=new JSONObject();

        try {
            object.put("arg1", docketNo);

            // Volley delivers both listeners on the main thread, which is why they can change
            // views directly.
            JsonObjectRequest jsonObjectRequest=new JsonObjectRequest(Request.Method.POST, ServerConfig.vwNCmpStatusUrl, object,

                        //SUCCESS LISTENER

                        new Response.Listener<JSONObject>() // define what to do when request execute successfully.
                        {

                            @Override
                            public void onResponse(JSONObject response) {
                                //hide progress

                                progressBar.setVisibility(View.GONE);
                                // The input is re-enabled before parsing, so every outcome, JSON
                                // failures included, leaves the field editable again.
                                docketInput.setEnabled(true);

                                // check if response json has error or success status
                                String status=response.keys().next();

                                String errMsg="";

                                // The branch depends on the first key the response's key iterator
                                // yields. "status" means a status reply; any other first key is
                                // treated as a record reply read under key "0".
                                if(status.equals(ServerConfig.statusKey))
                                {
                                    //Error occurred

                                    try
                                    {
                                        status=response.getString(ServerConfig.statusKey);
                                        // "0" shows the server's errorCode and closes the screen
                                        // on OK. "No Details Found" only marks the field. Any
                                        // other value changes nothing beyond the already hidden
                                        // progress bar.
                                        switch(status)
                                        {

                                            case "0":
                                                progressBar.setVisibility(View.GONE);

                                                // A missing errorCode makes getString throw, which
                                                // lands in the HPMA01JS dialog instead.
                                                errMsg=response.getString("errorCode") + " Please try again after sometime";

                                                showDialog(errMsg, true);

                                                break;

                                            case "No Details Found":

                                                progressBar.setVisibility(View.GONE);
                                                docketInput.setError("No Details found, please verify docket number");

                                                break;
                                        }
                                    }
                                    catch(JSONException e)
                                    {

                                        showDialog("Error Code : HPMA01JS - Could not read data, please try again after sometime", true);
                                    }
                                }
                                else
                                {
                                    // Success occurred
                                    // Extract data
                                    String record="";

                                    try {

                                        //first check if F

                                        status=response.getString("0");

                                        // "F" and "E" are single-letter flags for an unknown
                                        // docket and a server-side error; any other value is the
                                        // record itself. A missing "0" key throws into the
                                        // HPMA02JS dialog.
                                        switch(status)
                                        {
                                            case "F":

                                                progressBar.setVisibility(View.GONE);
                                                docketInput.setError("Docket number does not exists! please verify");

                                                break;

                                            case "E":

                                                progressBar.setVisibility(View.GONE);
                                                showDialog("Error occurred, please try after some time", true);

                                                break;

                                            default:

                                                record=response.getString("0");

                                                // Limit -1 keeps trailing empty fields. For
                                                // "123#Line fault#a#b#Open#Crew sent", details[0] is
                                                // "123", [1] is "Line fault", [4] is "Open" and [5]
                                                // is "Crew sent"; fields 2 and 3 are not shown. The
                                                // record needs at least six fields because index 5
                                                // is read, and "1#2#3#4#5#" still yields six, the
                                                // last one empty.
                                                String[] details = record.split("#", -1);

                                                summaryText.setText("");

                                                String summary= "Docket No. : " + details[0] + "\n" +
                                                        "Description : " + details[1] + "\n" +
                                                        "Status : " + details[4] + "\n" +
                                                        details[5];

                                                summaryText.setText(summary);

                                                progressBar.setVisibility(View.GONE);

                                                //show layout

                                                summaryLayout.setVisibility(View.VISIBLE);

                                                break;

                                        }

                                    }
                                    catch(JSONException e)
                                    {
                                        showDialog("Error Code : HPMA02JS - Could not read data, please try again after sometime", true);
                                    }


                                }


                            }
                        },


                        // ERROR LISTENER
                        new Response.ErrorListener() {

                            // In Volley, NoConnectionError is a subclass of NetworkError, so it
                            // must be tested before NetworkError or it would get the generic
                            // network message. Errors of any type not listed show no dialog, only
                            // the restored progress bar and input.
                            @Override
                            public void onErrorResponse(VolleyError error) {

                                progressBar.setVisibility(View.GONE);
                                docketInput.setEnabled(true);

                                String errMsg="";

                                if(error instanceof NoConnectionError){

                                    errMsg=getString(R.string.VolleyNoConnectionError);
                                    showDialog(errMsg, true);
                                }
                                else if(error instanceof TimeoutError){
                                    errMsg=getString(R.string.VolleyTimeoutError);
                                    showDialog(errMsg, true);
                                }
                                else if(error instanceof AuthFailureError){
                                    errMsg=getString(R.string.VolleyAuthFailureError);
                                    showDialog(errMsg, true);
                                }
                                else if(error instanceof ServerError){
                                    errMsg=getString(R.string.VolleyServerError);
                                    showDialog(errMsg, true);
                                }
                                else if(error instanceof NetworkError){
                                    errMsg=getString(R.string.VolleyNetworkError);
                                    showDialog(errMsg, true);
                                }
                                else if(error instanceof ParseError){
                                    errMsg=getString(R.string.VolleyParserError);
                                    showDialog(errMsg, true);
                                }

                            }
                        }

                        //END ERROR LISTENER

                        );

                //Add request to Queue

                jsonObjectRequest.setTag(requestTag);
                // The initial timeout comes from ServerConfig and retries are zero, so there is a
                // single attempt of up to 45000 ms. The backoff multiplier only applies between
                // retries, so it has no effect here.
                jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(ServerConfig.timeoutMs,
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                // The progress bar and disabled input are set after queuing and undone in both
                // listeners. Disabling the field stops the watcher from starting a second lookup
                // while one is pending.
                requestQueue.add(jsonObjectRequest);

                //Show Loading PB
                progressBar.setVisibility(View.VISIBLE);
                docketInput.setEnabled(false);


        }
        catch(JSONException err){
            showDialog("Error Code : HPMA03JS - Could not form data, Please try again after sometimes", true);
        }

    }

    /**
     * Nothing is shown once the activity is finishing, since the dialog would have no live window
     * to attach to. The dialog is not cancelable, so OK is the only way out: closeFlag true
     * finishes the activity, while false just dismisses the dialog. Every call shown passes true.
     */
    private void showDialog(String dialogMessage, final boolean closeFlag){

        if (!isFinishing()) {

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(VwNcCmpActivity.this);
            alertDialog.setCancelable(false)
                    .setTitle(R.string.app_name)
                    .setIcon(R.mipmap.ic_launcher)
                    .setMessage(dialogMessage)
                    .setPositiveButton("OK",

                            closeFlag ?

                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface arg0, int arg1) {

                                            VwNcCmpActivity.this.finish();

                                        }
                                    }
                                    :
                                    null
                    )
                    ;

            alertDialog.show();

        }


    }

    TextWatcher textWatcher=new TextWatcher(){

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // An empty field gets a capitalising text keyboard, and the first character switches
            // it to a numeric one.
            if(s.length()<1){

                docketInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            }

            if(s.length()>=1){
                docketInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            }

            // A lookup starts each time the length becomes exactly 11, whether typed or pasted;
            // deleting to 10 and retyping sends another request. Lengths below 11 clear and hide
            // the summary, while 12 or more do neither.
            if(s.length()==11){

                hideKeyboard();
                fetchDocketStatus(docketInput.getText().toString());
            }
            else if(s.length()<11) {

                summaryText.setText("");
                summaryLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


    /**
     * Pending requests are cancelled first, so a late response cannot open a dialog or change
     * views on a closing screen.
     */
    @Override
    public void onBackPressed() {

        cancelRequests();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vw_nc_cmp);

        Toolbar toolbar=(Toolbar)findViewById(R.id.tbVwNcCmp);
        setSupportActionBar(toolbar);
        //Show the Back Button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        //Header click will close current activity
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Routing the toolbar arrow through onBackPressed makes it cancel pending requests
                // too.
                onBackPressed();
            }
        });

        docketInput=(EditText)findViewById(R.id.etVwNcCmpDocNo);
        progressBar=(ProgressBar)findViewById(R.id.pbVwNcCmpLoading);
        docketInput.addTextChangedListener(textWatcher);

        summaryText=(TextView)findViewById(R.id.tvVwNcCmpSummary);
        summaryLayout=(RelativeLayout)findViewById(R.id.rlVwNcCmpSummary);
        labelText=(TextView)findViewById(R.id.tvVwNcCmpLabel);

        // The "Ctype" extra must be present, because equals is called on it. "L" changes the
        // label, and any other value keeps the layout's label.
        //Update label for Ctype
        String type=getIntent().getStringExtra("Ctype");
        if(type.equals("L")) {
            labelText.setText(getString(R.string.lblVwNcCmpL));
        }

    }

    /**
     * Cancels tagged requests, then stops the queue's dispatch threads. requestQueue is still null
     * if no lookup was ever made.
     */
    @Override
    protected void onDestroy() {
        cancelRequests();
        if (requestQueue != null) {
            requestQueue.stop();
        }
        super.onDestroy();
    }
}
