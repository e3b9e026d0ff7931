/*
 * Walks the user through resetting an MPIN in three server round trips on one screen: send a
 * mobile number to get an OTP, verify the OTP, then send the new MPIN as an MD5 hex digest. Each
 * step's button handler validates input locally and calls a request method. That method posts JSON
 * to ServerConfig.fgtPwUrl and shows the progress bar while the request runs. Its success callback
 * shows the next layout or a dialog. The mobile number captured in step one is kept in a field and
 * reused by the later steps, and all requests share one lazily created Volley queue that is
 * cancelled on back and stopped in onDestroy.
 */
package com.renvovia.mhpsebseva;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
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

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MPIN Reset Activity
 * Main steps
 * 1. Enter mobile Number : if a remembered mobile number is stored, it is shown in the field
 *    and the field cannot be edited
 * 2. Enter OTP sent to mobile
 * 3. Enter new MPIN and confirm new MPIN
 * 4. Submit new MPIN
 */
public class MpinResetActivity extends AppCompatActivity {

    //Buttons
    private Button submitMobileButton, verifyOtpButton, resetMpinButton;

    //Edit text fields for mobile number, OTP and MPIN values.
    private EditText mobileEditText, otpEditText, confirmMpinEditText, newMpinEditText;

    //Variables to store various values provided by user.
    private String mobileNumber, otpValue, newMpinValue, confirmMpinValue;

    //Layouts to group, show/ hide views.
    private RelativeLayout submitMobileLayout, verifyOtpLayout, setMpinLayout;

    //Progress bar to show the progress of webservice requests
    private ProgressBar progressBar;

    //Volley request queue
    private RequestQueue requestQueue;

    //Shared Preferences variables to read/ write from SharedPreferences.
    private SharedPreferences preferences ;
    private SharedPreferences.Editor preferencesEditor ;

    private String rememberedMobile = null ; //Used to store remembered mobile number from SharedPreferences.
    /**
     * Set only after the remembered number was masked into the field without error. While true,
     * the submit handler uses rememberedMobile instead of the field text, because the field then
     * holds the masked form, not the number itself.
     */
    private boolean hasRememberedMobile = false ; //Used to check if remembered mobile is used.

    String message = "";

    /**
     * To cancel pending Volley requests using their tags.
     */
    private void cancelPendingRequests() {
        // The three tags match the setTag calls in requestOtp, verifyOtp and submitNewMpin. Volley
        // does not deliver listeners for cancelled requests, so no dialog or layout change fires
        // after the user leaves. The null check covers leaving before any request was made, since
        // the queue is created lazily.
        if (requestQueue != null) {
            requestQueue.cancelAll("FPSO");
            requestQueue.cancelAll("FPVO");
            requestQueue.cancelAll("FPNP");
        }
    }

    /**
     * Submit OTP method
     * @param otp entered OTP
     * submits OTP and sets the next layout visible.
     */
    private void submitOtp(String otp)
    {
        // Sends the fields mobileNumber and otpValue rather than the otp parameter. The verify
        // button handler assigns otpValue to the same trimmed text just before calling, so both
        // hold the same value; mobileNumber is the one set when the OTP was requested.
        verifyOtp(mobileNumber, otpValue);
    }

    /**
     * To check if valid mobile number
     * @param mobile
     * @return boolean isValid (true/ false)
     */
    private boolean isValidMobile(String mobile) {
        boolean isValid = false;
        // Pattern.matches requires the whole string to match: ten digits, the first one 6 to 9.
        // For example "9876543210" passes, while "5876543210" (bad first digit) and "987654321"
        // (nine digits) fail.
        if(Pattern.matches("[6-9][0-9]{9}", mobile))
        {
            isValid = true;
        }
        return isValid;
    }

    /**
     * To validate new MPIN, first check the minimum length (4), then check if matching
     * @param newMpin new MPIN entered by user
     * @param confirmMpin Confirmation of new MPIN entered by user
     * @return true if the new MPIN is valid
     */
    private boolean validateNewMpin(String newMpin, String confirmMpin)
    {
        // Checks run in order and stop at the first failure, so only one field shows an error. For
        // example new "123" flags the new-MPIN field; new "1234" with confirm "12" flags the
        // confirm field; "1234" and "1235" reach the equality check.
        if(newMpin.length() < 4)
        {
            newMpinEditText.setError(getString(R.string.MpRerrMsg5));
            newMpinEditText.requestFocus();
            return false ;
        }
        else if(confirmMpin.length() < 4)
        {
            confirmMpinEditText.setError(getString(R.string.MpRerr6));
            confirmMpinEditText.requestFocus();
            return false;
        }
        else if(!newMpin.equals(confirmMpin))
        {
            // Unlike the two length checks, the mismatch branch sets the error without moving
            // focus.
            confirmMpinEditText.setError(getString(R.string.MpRerr7));
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Method to enable/ disable mobile number field and submit button when request is running and when data processed.
     * @param isDisabled
     */
    private void setMobileInputDisabled(boolean isDisabled)
    {
        // Called with true when the OTP request is queued. It is called with false again only on
        // an "F" or "0" status or a network error. On "T" the inputs stay disabled and the mobile
        // layout is hidden.
        if(isDisabled)
        {
            mobileEditText.setEnabled(false);
            submitMobileButton.setEnabled(false);
        }
        else
        {
            mobileEditText.setEnabled(true);
            submitMobileButton.setEnabled(true);
        }
    }

    /**
     * Method to enable/ disable MPIN field and buttons while request is running and when data processed by server.
     * @param isDisabled
     */
    private void setMpinInputDisabled(boolean isDisabled)
    {
        // Disabled while the new MPIN is being submitted. Only the error listener re-enables these
        // fields; every success status shows a dialog that closes the screen.
        if(isDisabled)
        {
            resetMpinButton.setEnabled(false);
            newMpinEditText.setEnabled(false);
            confirmMpinEditText.setEnabled(false);
        }
        else
        {
            resetMpinButton.setEnabled(true);
            newMpinEditText.setEnabled(true);
            confirmMpinEditText.setEnabled(true);
        }
    }

    /**
     * Method to enable/ disable input views when request is running and when data processed by server.
     * @param isDisabled
     */
    private void setOtpInputDisabled(boolean isDisabled)
    {
        // The OTP success callback re-enables these inputs before reading the status. A wrong-OTP
        // answer can therefore be corrected and resent without reopening the screen.
        if(isDisabled)
        {
            otpEditText.setEnabled(false);
            verifyOtpButton.setEnabled(false);
        }
        else
        {
            otpEditText.setEnabled(true);
            verifyOtpButton.setEnabled(true);
        }
    }

    /**
     * Submit new MPIN
     * @param mobileNo Mobile number
     * @param mpin MPIN value
     */
    private void submitNewMpin(final String mobileNo, final String mpin)
    {
        //One request queue for every request of this screen.
        if (requestQueue == null) {
            // One queue serves all three steps. Whichever request method runs first creates it,
            // and onDestroy stops it.
            requestQueue = Volley.newRequestQueue(this);
        }


        //To get data in JSON object
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("arg0", ServerConfig.requestCodeResetMpin);
            jsonObject.put("arg1", mobileNo);
            // The MPIN is never sent as typed; only its MD5 hex string from md5() goes in arg2,
            // next to the number captured in step one.
            jsonObject.put("arg2", md5(mpin));

            //Create new POST request which will send JSON object to server.
            final Request<JSONObject> jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                    ServerConfig.fgtPwUrl, jsonObject,

                    //Success response listener.
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response)
                        {
                            //Hide the progress bar after receiving data.
                            progressBar.setVisibility(View.GONE);

                            //Get key/ value pairs to read the data.
                            try
                            {
                                // Every status branch, including the default for unknown codes,
                                // calls showMessage with shouldFinish true, so pressing OK closes
                                // the screen. For "0", response.get throws JSONException if
                                // errorCode is absent, and the catch below then shows its own
                                // dialog.
                                String respCode = response.getString("status");
                                switch (respCode) {
                                    case "T":
                                        showMessage(getString(R.string.MpRMsg5), true);
                                        break;
                                    case "F" :
                                        showMessage(getString(R.string.MpRerrMsg8), true);
                                        break;
                                    case "N" :
                                        showMessage(getString(R.string.MpRerrMsg9), true);
                                        break;
                                    case "0" :
                                        showMessage("Error code " + response.get("errorCode") + "- please try again after sometime or if issues persists, contact to customer care", true);
                                        break;
                                    default:
                                        showMessage(getString(R.string.MpRerrMsg10), true);

                                        break;
                                }
                            }
                            catch (JSONException e)
                            {
                                showMessage("Error code HPMA03J - Cannot read data, please try again after sometime or if issues persists, contact to customer care", true);
                            }
                        }

                        //Web server/ service error listener.
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    progressBar.setVisibility(View.GONE);
                    // Inputs are re-enabled before the dialog so that, after a no-connection error
                    // (which keeps the screen open), the user can submit again. Other Volley
                    // errors close the screen on OK. An error of a type not listed here shows
                    // nothing.
                    setMpinInputDisabled(false);

                    //Check various Volley exceptions and show dialog or toast accordingly.
                    if (error instanceof NoConnectionError) {
                        showMessage(getString(R.string.VolleyNoConnectionError), false);

                    } else if (error instanceof TimeoutError) {
                        showMessage(getString(R.string.VolleyTimeoutError), true);

                    } else if (error instanceof AuthFailureError) {
                        showMessage(getString(R.string.VolleyAuthFailureError), true);

                    } else if (error instanceof ServerError) {
                        showMessage(getString(R.string.VolleyServerError), true);

                    } else if (error instanceof NetworkError) {
                        showMessage(getString(R.string.VolleyNetworkError), true);

                    } else if (error instanceof ParseError) {
                        showMessage(getString(R.string.VolleyParserError), true);
                    }
                }
            });

            //Set the tag to identify the request. This tag is used if user wants to cancel request.
            jsonObjectRequest.setTag("FPNP");

            //Set the retry policy.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(ServerConfig.timeoutMs, 0, 1.0F));

            //Add the request to request queue.
            requestQueue.add(jsonObjectRequest);


            //Show progress bar before sending request.
            progressBar.setVisibility(View.VISIBLE);

            //Disable input fields
            setMpinInputDisabled(true);

        }catch(JSONException e){
            showMessage("Error Code HPMA31J : Could not form data, please try again after sometime or if issue persists, kindly contact to customer care", true);
        }
    }

    /**
     * Method to show message in Dialog
     * @param message Message to be shown
     * @param shouldFinish True if the activity should be closed after closing dialog.
     */
    private void showMessage(String message, final boolean shouldFinish) {
        // Skips the dialog when the activity is already finishing; building a dialog on a closing
        // activity could fail. The dialog cannot be cancelled, so the user must press OK.
        if (!isFinishing()) {
            //Display Dialog
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(R.string.app_name)
                    .setIcon(R.mipmap.ic_launcher)
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.OK), (!shouldFinish) ? null : new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
        }
    }

    /**
     * Method to request OTP for entered mobile number.
     * @param mobileNo mobile Number
     */
    private void requestOtp(final String mobileNo)
    {
        //One request queue for every request of this screen.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }

        //To get data in JSON object
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("arg0", ServerConfig.requestCodeSendOtp);
            // Requesting an OTP sends only the request code and the number; there is no arg2.
            jsonObject.put("arg1", mobileNo);

        //Create new POST request which will send JSON object to server.
        final Request<JSONObject> jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                ServerConfig.fgtPwUrl, jsonObject,

                //Success response listener.
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        //Hide the progress bar after receiving data.
                        progressBar.setVisibility(View.GONE);

                        //Get key/ value pairs to read the data.
                        try
                        {
                            // Each branch reads the "status" value. "T" swaps to the OTP layout
                            // and leaves the mobile inputs disabled. "F" and "0" re-enable them
                            // before a dialog that closes the screen. Any other status matches no
                            // case and changes nothing after the progress bar is hidden.
                            String status = response.getString("status");
                            switch(status)
                            {
                                case "F" :
                                    setMobileInputDisabled(false);
                                    // The server's errorMsg text is inserted into the MpRerrMsg11
                                    // format string. A missing errorMsg throws JSONException and
                                    // leads to the HPMA02J dialog instead.
                                    showMessage(getString(R.string.MpRerrMsg11, response.getString("errorMsg")), true);
                                    break;
                                case "T" :
                                    submitMobileLayout.setVisibility(View.GONE);
                                    verifyOtpLayout.setVisibility(View.VISIBLE);
                                    // Uses the application context so the toast does not hold a
                                    // reference to this activity.
                                    Toast.makeText(getApplicationContext(), "Please enter OTP sent to entered mobile number", Toast.LENGTH_LONG).show();
                                    break;
                                case "0":
                                    setMobileInputDisabled(false);
                                    showMessage("Error code " + response.get("errorCode") + "- please try again after sometime or if issues persists, contact to customer care", true);
                                    break;
                            }
                        }
                        catch (JSONException e)
                        {
                            showMessage("Error code HPMA02J - Cannot read data, please try again after sometime or if issues persists, contact to customer care", true);
                        }
                    }

                    //Web server/ service error listener.
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressBar.setVisibility(View.GONE);
                        // Re-enabling the mobile inputs lets the user retry after a no-connection
                        // error, the one case whose dialog keeps the screen open.
                        setMobileInputDisabled(false);
                        //Check various Volley exceptions and show dialog or toast accordingly.
                        if (error instanceof NoConnectionError) {
                            showMessage(getString(R.string.VolleyNoConnectionError), false);

                        } else if (error instanceof TimeoutError) {
                            showMessage(getString(R.string.VolleyTimeoutError), true);

                        } else if (error instanceof AuthFailureError) {
                            showMessage(getString(R.string.VolleyAuthFailureError), true);

                        } else if (error instanceof ServerError) {
                            showMessage(getString(R.string.VolleyServerError), true);

                        } else if (error instanceof NetworkError) {
                            showMessage(getString(R.string.VolleyNetworkError), true);

                        } else if (error instanceof ParseError) {
                            showMessage(getString(R.string.VolleyParserError), true);
                        }
                    }
                });

        //Set the tag to identify the request. This tag is used if user wants to cancel request.
        jsonObjectRequest.setTag("FPSO");

        //Set the retry policy.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(ServerConfig.timeoutMs, 0, 1.0F));

        //Add the request to request queue.
        requestQueue.add(jsonObjectRequest);


        //Show progress bar before sending request.
        progressBar.setVisibility(View.VISIBLE);

        //Disable input fields
        setMobileInputDisabled(true);

        }catch(JSONException e){
            showMessage("Error Code HPMA01J : Could not form data, please try again after sometime or if issue persists, kindly contact to customer care", true);
        }
    }

    /**
     * Method to verify OTP
     * @param mobileNo Mobile number
     * @param otp Entered OTP
     */
    private void verifyOtp(final String mobileNo, final String otp)
    {
        //One request queue for every request of this screen.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }


        //To get data in JSON object
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("arg0", ServerConfig.requestCodeVerifyOtp);
            jsonObject.put("arg1", mobileNo);
            // The OTP goes as typed. The button handler has already trimmed it and checked it has
            // exactly six characters.
            jsonObject.put("arg2", otp);

        //Create new POST request which will send JSON object to server.
        final Request<JSONObject> jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                ServerConfig.fgtPwUrl, jsonObject,

                //Success response listener.
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        //Hide the progress bar after receiving data.
                        progressBar.setVisibility(View.GONE);
                        // Re-enabled before the status is read, so after a "W" answer the user can
                        // edit the OTP and press verify again.
                        setOtpInputDisabled(false);

                        //Get key/ value pairs to read the data.
                        try
                        {
                            String respCode = response.getString("status");
                            switch (respCode) {
                                case "T":
                                    // On "T" the MPIN layout replaces the OTP layout; the mobile
                                    // number field from step one is still held for submitNewMpin.
                                    // "W" only marks the field, while "E" and "0" show a dialog
                                    // that closes the screen. Other statuses leave the OTP layout
                                    // in place.
                                    setMpinLayout.setVisibility(View.VISIBLE);
                                    verifyOtpLayout.setVisibility(View.GONE);
                                    break;
                                case "W" :
                                    otpEditText.setError(getString(R.string.MpRerrMsg13));
                                    break;
                                case "E" :
                                    showMessage(getString(R.string.MpRerrMsg15), true);
                                    break;
                                case "0" :
                                    showMessage("Error code " + response.get("errorCode") + "- please try again after sometime or if issues persists, contact to customer care", true);
                                    break;
                            }

                        }
                        catch (JSONException e)
                        {
                            showMessage("Error code HPMA03J - Cannot read data, please try again after sometime or if issues persists, contact to customer care", true);
                        }
                    }

                    //Web server/ service error listener.
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressBar.setVisibility(View.GONE);
                        setOtpInputDisabled(false);
                        //Check various Volley exceptions and show dialog or toast accordingly.
                        if (error instanceof NoConnectionError) {
                            showMessage(getString(R.string.VolleyNoConnectionError), false);

                        } else if (error instanceof TimeoutError) {
                            showMessage(getString(R.string.VolleyTimeoutError), true);

                        } else if (error instanceof AuthFailureError) {
                            showMessage(getString(R.string.VolleyAuthFailureError), true);

                        } else if (error instanceof ServerError) {
                            showMessage(getString(R.string.VolleyServerError), true);

                        } else if (error instanceof NetworkError) {
                            showMessage(getString(R.string.VolleyNetworkError), true);

                        } else if (error instanceof ParseError) {
                            showMessage(getString(R.string.VolleyParserError), true);
                        }
                    }
                });

        //Set the tag to identify the request. This tag is used if user wants to cancel request.
        jsonObjectRequest.setTag("FPVO");

        //Set the retry policy.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(ServerConfig.timeoutMs, 0, 1.0F));

        //Add the request to request queue.
        requestQueue.add(jsonObjectRequest);


        //Show progress bar before sending request.
        progressBar.setVisibility(View.VISIBLE);

        //Disable buttons/ edit texts till data received from server.
        setOtpInputDisabled(true);

        } catch(JSONException e) {
            showMessage("Error Code HPMA11J : Could not form data, please try again after sometime or if issue persists, kindly contact to customer care", true);
        }
    }

    /**
     * Method to get MD5 encoded values
     * @param str input string to be encoded in MD5.
     * @return hex string of the digest, or an empty string if MD5 is not available
     */
    public static String md5(String str){
        try {
            // getBytes uses the platform default charset, so the digest depends on it for
            // non-ASCII input. An MPIN of plain digits encodes the same in common charsets.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(str.getBytes());
            byte[] messageDigest = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i=0;i<messageDigest.length;i++)
                hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is not available, after the stack trace is printed. submitNewMpin
        // would then send an empty string as the MPIN.
        return "";
    }

    /**
     * Cancel pending server requests before going back.
     */
    @Override
    public void onBackPressed() {
        //Cancel any pending requests.
        cancelPendingRequests();

        // Requests are cancelled before the default back handling finishes the activity, so no
        // response callback touches this screen afterwards.
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mpin_reset);

        //Initialize Buttons
        submitMobileButton = (Button) findViewById(R.id.btnMpReSubMob);
        verifyOtpButton = (Button) findViewById(R.id.btnMpReSubVfOtp);
        resetMpinButton = (Button) findViewById(R.id.btnMpReSubResetMpin);

        //Initialize Edit Texts
        mobileEditText = (EditText) findViewById(R.id.etMpReMob);
        otpEditText = (EditText) findViewById(R.id.etMpReVfOtp);
        confirmMpinEditText = (EditText) findViewById(R.id.etMpReCMpin);
        newMpinEditText = (EditText) findViewById(R.id.etMpReNewMpin);

        //Initialize Layouts
        submitMobileLayout = (RelativeLayout) findViewById(R.id.rlMpReSubMob);
        verifyOtpLayout = (RelativeLayout) findViewById(R.id.rlMpReVfOtp);
        setMpinLayout = (RelativeLayout) findViewById(R.id.rlMpReSetMpin);

        //Initialize progress bar
        progressBar = (ProgressBar) findViewById(R.id.pbMpRe);



        //Try to get entered mobile number from remembered value
        //Get the shared preferences object instance and check if remembered mobile is stored or not.
        preferences = getSharedPreferences("remMob", Context.MODE_PRIVATE);
        // The same name, "remMob", is used for the preferences file and for the key inside it that
        // holds the remembered number.
        preferencesEditor = preferences.edit();

        if(preferences.contains("remMob"))
        {
            //Get the mobile number from shared preferences
            rememberedMobile = preferences.getString("remMob", null);

            //Display masked mobile number
            MobileNumberUtils mobileNumberUtils = new MobileNumberUtils();
            try
            {
                //To mask the mobile number and set text in MobileEditText.
                String maskedMobileNo = mobileNumberUtils.maskMobileNumber(rememberedMobile);
                // The field shows only the masked form, and turning off touch focus stops the user
                // editing it. If masking throws, the catches below show a toast and
                // hasRememberedMobile stays false, so the field stays editable and its typed text
                // is used.
                mobileEditText.setText(maskedMobileNo);

                //Set focusable false so that it cannot be edited.
                mobileEditText.setFocusableInTouchMode(false);

                //Set flag to true.
                hasRememberedMobile = true;
            }
            catch(ValidationException validationException)
            {
                Toast.makeText(getApplicationContext(), validationException.getMessage(), Toast.LENGTH_SHORT).show();
            }
            catch(Exception e)
            {
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        //Button listeners
        //Submit mobile number button
        submitMobileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The remembered number is read from the field, not the screen, because the field
                // holds masked text.
                if(hasRememberedMobile)
                {
                    //Get the mobile number from shared preferences.
                    mobileNumber = rememberedMobile;
                }
                else
                {
                    //Get entered mobile number.
                    mobileNumber = mobileEditText.getText().toString().trim();
                }


                //Check if valid mobile. If yes then request OTP.
                if(isValidMobile(mobileNumber)) {
                    //Request OTP
                    requestOtp(mobileNumber);
                }
                else
                {
                    // When the remembered number fails validation, a toast is shown as well as the
                    // field error, since the field cannot take focus in touch mode.
                    if(hasRememberedMobile)
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.MpRerMsg1), Toast.LENGTH_LONG).show();
                    }
                    // Setting the error does not send a request; the user must correct the input
                    // and press submit again.
                    mobileEditText.setError(getString(R.string.MpRerMsg1));
                }

            }
        });

        //Submit OTP button
        verifyOtpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                otpValue = otpEditText.getText().toString().trim();
                // An empty entry and a wrong length give different messages. For example "" gives
                // MpRerrMsg3 and "12345" gives MpRerrMsg2. Only the length is checked here, not
                // whether the characters are digits.
                if(!otpValue.isEmpty())
                {
                    if(otpValue.length() == 6)
                    {
                        //Verify OTP
                        submitOtp(otpValue);
                    }
                    else
                    {
                        otpEditText.setError(getString(R.string.MpRerrMsg2));
                    }
                } else {
                    otpEditText.setError(getString(R.string.MpRerrMsg3));
                }
            }
        });

        //Reset MPIN button.
        resetMpinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newMpinValue = newMpinEditText.getText().toString().trim();
                confirmMpinValue = confirmMpinEditText.getText().toString().trim();
                // An empty field gives a dialog that keeps the screen open. Non-empty values still
                // pass through validateNewMpin, whose minimum length of four and equality check
                // decide whether anything is sent.
                if(!newMpinValue.isEmpty() && !confirmMpinValue.isEmpty())
                {
                    if(validateNewMpin(newMpinValue, confirmMpinValue))
                    {
                        //Submit new MPIN
                        submitNewMpin(mobileNumber, confirmMpinValue);
                    }
                }
                else
                {
                    showMessage(getString(R.string.MpRerMsg4), false);                }
            }
        });


    }

    @Override
    protected void onDestroy() {
        //Cancel any pending requests.
        cancelPendingRequests();
        // cancelPendingRequests runs first so no listener is delivered. stop() then halts the
        // queue's dispatcher threads, which a queue created with Volley.newRequestQueue starts.
        if (requestQueue != null) {
            requestQueue.stop();
        }

        super.onDestroy();
    }

}
