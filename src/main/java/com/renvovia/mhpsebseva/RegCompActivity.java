package com.renvovia.mhpsebseva;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <h2> This activity is responsible for complaint registration form of all user types and below
 * are its functions and behaviors: </h2>
 *
 * 1. Activity is configured for Consumer and Non Consumer user types as per the "Ctype" intent data<br>
 * 2. Activity inflates three spinners to collect complaint type, complaint subtype and work location (applicable only for non consumer user) as per user selection<br>
 * 3. Activity inflates mobile number and description edit text and validates user entries for correctness<br>
 * 4. Activity after reading all inputs by user, forms JSON object as request body and sends it to server via POST method<br>
 * 5. Activity detects different error scenarios like Timeout, Connectivity error, AuthFailure error, Server error etc. and
 * displays appropriate error message to user<br>
 * 6. A response whose first key is "status" carries an "errorCode"; otherwise key "0" holds "T" for success
 * (request number in key "2"), "E" for error (message in key "1") or "F" for failure<br>
 */
public class RegCompActivity extends AppCompatActivity {

    TextView ctypeLabel;
    Spinner userTypeSpinner, subTypeSpinner, locationSpinner;
    TextInputLayout mobileLayout, descriptionLayout;
    EditText mobileInput, descriptionInput;
    Button submitButton;
    ProgressBar progressBar;
    String formData[];
    RequestQueue requestQueue;
    String defaultText="";
    private String requestTag = "VRRCA";

    private boolean userInteracted = false;       // Track if user has interacted with the screen

    private boolean validateInputs() {  // Method to validate user provided inputs
        boolean locationValid, mobileValid, descriptionValid;
        locationValid = mobileValid = descriptionValid = false;   // Flags to track validations
        if (!descriptionInput.getText().toString().trim().isEmpty()) {
           if(isDescriptionValid(descriptionInput.getText().toString().trim())){ // Validate description
               if(descriptionLayout.isErrorEnabled()){
                descriptionLayout.setError("");
                descriptionLayout.setErrorEnabled(false);}
                descriptionValid = true;
           }
        } else {
                descriptionLayout.setEnabled(true);
                descriptionLayout.setError(getString(R.string.RgCmpMsg1));
                descriptionLayout.requestFocus(); // Focus on description field
            }

        if (!mobileInput.getText().toString().trim().isEmpty()) {
            // The emptiness check uses trimmed text, but the raw text is validated, so leading or
            // trailing spaces make a number fail.
            if (isMobileValid(mobileInput.getText().toString())) { // Validate mobile number
                if(mobileLayout.isErrorEnabled()){
                    mobileLayout.setError("");
                    mobileLayout.setErrorEnabled(false);}
                mobileValid = true;
            } else {
                // Invalid mobile number
                mobileLayout.setEnabled(true);
                mobileLayout.setError(getString(R.string.RgCmpMsg2));
                mobileLayout.requestFocus();  // Focus on mobile number field
            }
        } else {
            // Mobile number field is empty
            mobileLayout.setEnabled(true);
            mobileLayout.setError(getString(R.string.RgCmpMsg3));
            mobileLayout.requestFocus(); // Focus on mobile number field
        }

        // Slot 0 is "N" for both "N" and "L" users, so both must pick a location. Position 0 of
        // the location spinner is the placeholder entry.
        if (formData[0].equals("N") && locationSpinner.getSelectedItemPosition() == 0) {
            // Location spinner not selected by non consumer user
            Toast.makeText(this, getString(R.string.RgCmpMsg4), Toast.LENGTH_SHORT).show();
        } else {
            locationValid = true;
        }

        // All three checks always run, even after one fails, so every bad field shows its error at
        // once. Mobile requests focus after description, so when both fail the mobile field ends
        // up focused.
        return (locationValid && mobileValid && descriptionValid);
    }

    private void cancelPendingRequests() {  // Method to cancel all pending server requests initiated from this activity
        if (requestQueue != null) {
            requestQueue.cancelAll(requestTag);
        }
    }

    private void hideKeyboard() { // Method to hide on screen keyboards if visible
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Requires the "Ctype" intent extra. A missing extra throws NullPointerException in both
     * branches, from the switch or from equals(). The short form maps only "L" to "N" and returns
     * any other value unchanged. The long form gives "" for unknown codes.
     */
    private String getConsumerType(boolean longName) {
        String consumerType = "N"; // Default consumer type - Non Consumer

        if (longName) {
            // If longName is true, return the full description of consumer type
            switch (getIntent().getStringExtra("Ctype")) { // Get the passed consumer type from intent
                case "C": // Consumer
                    consumerType = "Consumer";
                    break;
                case "L": // Non Consumer variant
                    consumerType = "Non Consumer" + getString(R.string.lbl_nc3);
                    break;
                case "N": // Non Consumer
                    consumerType = "Non Consumer" + getString(R.string.lbl_nc2);
                    break;
                default: // Unknown consumer type
                    consumerType = "";
            }

        } else {
            // If longName is false, return the single-character consumer type ("L" is treated as "N")
            consumerType = getIntent().getStringExtra("Ctype").equals("L") ? "N" : getIntent().getStringExtra("Ctype");
        }
        return consumerType;
    }

    /**
     * Requesting focus here puts initial focus on the type spinner, not on a text field, so the
     * keyboard does not open on entry.
     */
    private void populateTypeSpinner() {  // Method to inflate user type spinner with list of consumer types for Non Consumer or Consumer
        userTypeSpinner.setFocusable(true);
        userTypeSpinner.setFocusableInTouchMode(true);

        userTypeSpinner.requestFocus();
        // "L" users get the non-consumer arrays, because the short type maps "L" to "N".
        if (getConsumerType(false).equals("N")) {
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.NcTypeMain));
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            userTypeSpinner.setAdapter(arrayAdapter);
        } else {
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.ConTypeMain));
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            userTypeSpinner.setAdapter(arrayAdapter);
        }
    }

    private void collectFormData() {  // Method to collect input from user and form data object for server verification
        // Applies to both "N" and "L" users, since the short type maps "L" to "N".
        if (getConsumerType(false).equals("N"))  // Non Consumer, takes location code from spinner
        {
            // If user type is Non Consumer ("N"), get the selected location and extract the location code
            String locationStr = locationSpinner.getSelectedItem().toString();
            // Takes the four characters just before the last one. For example, "abc(1234)" gives
            // "1234". An entry shorter than five characters throws
            // StringIndexOutOfBoundsException. Validation has already rejected position 0, so this
            // only reads a real location entry.
            String circleCode = locationStr.substring(locationStr.length() - 5, locationStr.length() - 1); // Extract location code from location string

            formData[3] = circleCode;
        } else // Consumer, no location sent
        {
            // Consumers send an empty location, so the "location" key is present but blank.
            formData[3] = ""; // No location code needed for Consumers
        }
        // Sent as typed. Validation has already required exactly ten digits with no spaces.
        formData[4] = mobileInput.getText().toString(); // Set mobile number from user input
        // The description field now holds the trimmed, collapsed text written back in
        // isDescriptionValid.
        formData[5] = descriptionInput.getText().toString(); // Set description from user input

        // Set consumer ID (applicable for Consumers only)
        if (getConsumerType(false).equals("C")) {
            // With no "ConId" extra this slot is null. org.json's put then drops the "conId" key
            // from the request body instead of sending an empty string.
            formData[6] = getIntent().getStringExtra("ConId"); // Set consumer ID from intent data
        } else {
            formData[6] = ""; // Consumer ID is not applicable for other user types
        }
    }

    private boolean isDescriptionValid(String description) { // Method to validate the given description content
        // Removing extra white spaces gracefully
        description = description.replaceAll("\\s{2,}", " ");
        // Writing the text back means the value later read in collectFormData is the trimmed,
        // collapsed text, not what was typed.
        descriptionInput.setText(description);

        // The limit is counted after collapsing, so 50 characters are rejected and 51 accepted.
        if (description.length() < 51) {  // Description should be at least 51 characters long
            descriptionLayout.setError(getString(R.string.RgCmpMsg5));
            return false;
        }

        return true;
    }

    private boolean isMobileValid(String mobile) { // Method to validate given mobile number
        // Pattern.matches needs the whole string to match: exactly ten digits, the first being 7,
        // 8 or 9. "9876543210" passes; "+919876543210" and "987654321" fail.
        if (Pattern.matches("[7-9][0-9]{9}", mobile)) { // Pattern to match a valid mobile number
            return true;
        }
        return false;
    }

    private void showMessageDialog(String message, boolean finishActivity) {   // Create a popup over current activity with given message
        // A response can arrive after the activity has started finishing. Showing a dialog then
        // would target a window that is going away, so it is skipped.
        if (!this.isFinishing()) { // Check if activity is finishing
            // With finishActivity true the OK listener finishes this activity; with false no
            // listener is passed.
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(R.string.app_name)
                    .setIcon(R.mipmap.ic_launcher)
                    .setMessage(message)
                    .setPositiveButton("OK", finishActivity ? new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    } : null)
                    .show();
        }
    }

    private void submitForm(String[] formData) {  // Method to verify user input for server side validation and process
        // One queue serves every submission, so cancelPendingRequests reaches them all.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);  // Initialize new request queue
        }

        // Prepare the JSON object to be sent in the POST request body
        JSONObject data = new JSONObject();
        try {
            data.put("userType", formData[0]);
            data.put("compType", formData[1]);
            data.put("compSubType", formData[2]);
            data.put("desc", formData[5]);
            data.put("conId", formData[6]);
            data.put("location", formData[3]);
            data.put("mobile", formData[4]);
            data.put("arg5", StringHolder.value);

            // Create a new request to the server
            Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST,
                    ServerConfig.regCmpUrl, // Server URL for registering complaints
                    data, // JSON data to be sent in the request body
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {

                            progressBar.setVisibility(ProgressBar.GONE); // Hide progress bar
                            setFieldsDisabled(false); // Re-enable input fields

                            try {
                                // The branch is chosen by the first key in the object's iteration
                                // order, so the response must hold at least one key for next() to
                                // return.
                                if (response.keys().next().equals("status"))  // Got response from Servlet container but unsuccessful response, check for errorCode
                                {
                                    // The OK button closes this screen, so the user starts a new
                                    // registration from scratch.
                                    showMessageDialog(response.getString("errorCode") + " Please try again after sometime", true); // Show error dialog
                                } else {
                                    // Any value other than "T", "E" or "F" shows no dialog. The
                                    // fields were already re-enabled above, so the form stays
                                    // editable.
                                    switch (response.getString("0")) {  // Get the status code from the response
                                        case "T": // Success response
                                            // Key "2" holds the registered request number shown to
                                            // the user. The screen closes on OK.
                                            showMessageDialog(getString(R.string.smsg21)
                                                    + getString(R.string.smsg22) + response.get("2")
                                                    + getString(R.string.smsg23), true);
                                            break;
                                        case "E": // Error response
                                            // Key "1" holds the server's message. The screen stays
                                            // open so the user can correct and resubmit.
                                            showMessageDialog(getString(R.string.msg0)
                                                    + getString(R.string.error_separator)
                                                    + " " + response.get("1"), false);
                                            break;
                                        case "F": // Failure response
                                            showMessageDialog(getString(R.string.smsg24), false);
                                            break;
                                    }
                                }

                            } catch (JSONException e) {
                                // Handle JSON parsing exceptions
                                showMessageDialog(getString(R.string.smsg24), false);
                            }

                        }
                    },
                    new Response.ErrorListener() { // Error listener for handling request errors

                        @Override
                        public void onErrorResponse(VolleyError error) {

                            progressBar.setVisibility(ProgressBar.GONE); // Hide progress bar
                            setFieldsDisabled(false); // Re-enable input fields

                            // The order of these checks matters. In Volley, NoConnectionError is a
                            // subclass of NetworkError, so it has to be tested first or its
                            // message would never show. A VolleyError of any other type matches no
                            // branch and shows no dialog.
                            if (error instanceof NoConnectionError) { // Handle no connection errors
                                showMessageDialog(getString(R.string.VolleyNoConnectionError), true);
                            } else if (error instanceof TimeoutError) { // Handle time-out errors
                                showMessageDialog(getString(R.string.VolleyTimeoutError), true);
                            } else if (error instanceof AuthFailureError) { // Handle authentication failures
                                showMessageDialog(getString(R.string.VolleyAuthFailureError), true);
                            } else if (error instanceof ServerError) { // Handle server errors
                                showMessageDialog(getString(R.string.VolleyServerError), true);
                            } else if (error instanceof NetworkError) { // Handle network errors
                                showMessageDialog(getString(R.string.VolleyNetworkError), true);
                            } else if (error instanceof ParseError) { // Handle parsing errors
                                showMessageDialog(getString(R.string.VolleyParserError), true);
                            }
                        }
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() {
                    // Return headers for the request
                    Map<String, String> headers = new HashMap<>();
                    headers.put(ServerConfig.cookieHeader, ServerConfig.sessionCookiePrefix + ServerConfig.sessionCookie);
                    return headers;
                }
            };

            // Add the request to the queue
            request.setTag(requestTag);
            // With zero retries Volley sends the POST once and does not resend it after a timeout.
            // The backoff multiplier has no effect when there are no retries.
            request.setRetryPolicy(new DefaultRetryPolicy( // Set the retry policy
                    ServerConfig.timeoutMs, // Timeout
                    0, // Number of retries
                    1)); // Back-off multiplier

            requestQueue.add(request);
            // The fields are disabled only after the request is queued. Both listeners re-enable
            // them, and the disabled submit button blocks a second send while one is in flight.
            setFieldsDisabled(true); // Disable input fields while the request runs
            // Show progress bar
            progressBar.setVisibility(ProgressBar.VISIBLE);

        } catch (JSONException e) {
            // Handle JSON exceptions that may occur while preparing the request data
            showMessageDialog("Cannot form data, please try again or if issue persists, get in touch with Customer Care", true);

        }
    }

    /**
     * The meaning is inverted: true locks the form while a request runs, and false unlocks it.
     */
    public void setFieldsDisabled(boolean isDisabled) { // Disables the input fields when true (request in progress), enables them when false
        if (isDisabled) {
            userTypeSpinner.setEnabled(false);
            subTypeSpinner.setEnabled(false);
            locationSpinner.setEnabled(false);
            mobileInput.setEnabled(false);
            descriptionInput.setEnabled(false);
            submitButton.setEnabled(false);
        } else {
            userTypeSpinner.setEnabled(true);
            subTypeSpinner.setEnabled(true);
            locationSpinner.setEnabled(true);
            mobileInput.setEnabled(true);
            descriptionInput.setEnabled(true);
            submitButton.setEnabled(true);
        }
    }

    @Override
    public void onBackPressed() { // Method to handle back navigation
        // Cancelling first means Volley delivers no callbacks for these requests, so no dialog or
        // view update runs on a screen that is closing.
        cancelPendingRequests(); //Cancelling pending requests before back navigation works
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) { // Overriding the default onCreate method to set up our own initialization code
        super.onCreate(savedInstanceState); // Always call the superclass's onCreate method first

        setContentView(R.layout.activity_reg_comp);

        // Set up the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.tbRegCmpTb);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() { // Listener for back button clicked
            @Override
            public void onClick(View v) {
                // The toolbar's up arrow goes through onBackPressed so it also cancels pending
                // requests.
                onBackPressed();
            }
        });

        // Display the user type in the label
        ctypeLabel = (TextView) findViewById(R.id.tvRegCmpLblCtype);
        // Uses the long form of the type, so an unknown code shows only the label text followed by
        // a space.
        ctypeLabel.setText(getString(R.string.ComMgmTypeLabel) + " " + getConsumerType(true));

        // Initialize the components of the activity
        progressBar = (ProgressBar) findViewById(R.id.pbRegCompLoading);
        userTypeSpinner = (Spinner) findViewById(R.id.spnrRegCmpUCtype);
        subTypeSpinner = (Spinner) findViewById(R.id.spnrRegCmpUCStype);
        locationSpinner = (Spinner) findViewById(R.id.spnrRegCmpUCLocation);
        mobileLayout = (TextInputLayout) findViewById(R.id.tilRegCmpLblUCMobNo);
        descriptionLayout = (TextInputLayout) findViewById(R.id.tilRegCmpLblUCDesc);
        mobileInput = (EditText) findViewById(R.id.etRegCmpUCMobNo);
        descriptionInput = (EditText) findViewById(R.id.etRegCmpUCDesc);
        submitButton = (Button) findViewById(R.id.btnRCSubmit);
        // Slot layout: 0 user type, 1 complaint type, 2 sub-type, 3 location code, 4 mobile, 5
        // description, 6 consumer id. submitForm reads these indexes by position, so changing a
        // slot means changing both places.
        formData = new String[7];
        // Slot 0 is fixed for the life of the activity. An "L" user is stored as "N" here.
        formData[0] = getConsumerType(false);
        // Populate the user type spinner
        populateTypeSpinner();
        userTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // OnItemSelectedListener to handle user type selection changes
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the placeholder. Its text still goes into slot 1, but the later
                // views are hidden, so the form cannot be submitted until a real type is picked.
                switch (position) {
                    case 0: {// Default value selected
                        formData[1] = parent.getItemAtPosition(position).toString();
                        // Hide the sub-spinner and the following views
                        subTypeSpinner.setVisibility(View.GONE);
                        locationSpinner.setVisibility(View.GONE);
                        mobileLayout.setVisibility(View.GONE);
                        descriptionLayout.setVisibility(View.GONE);
                        submitButton.setVisibility(View.GONE);
                        break;
                    }

                    case 1: {
                        // Load the sub-types for this complaint type from resources
                        ArrayAdapter<String> arrayAdapter;
                        if (getConsumerType(false).equals("N")) {
                            arrayAdapter = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.NcTypeSub_1));
                        } else {
                            arrayAdapter = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.ConTypeSub_1));
                        }
                        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        // Replacing the adapter resets the sub-type selection to its first entry.
                        // That entry's listener hides the location, mobile, description and submit
                        // views again.
                        subTypeSpinner.setAdapter(arrayAdapter);
                        formData[1] = parent.getItemAtPosition(position).toString();
                        // Show the sub-type spinner
                        subTypeSpinner.setVisibility(View.VISIBLE);
                        break;
                    }

                    case 2: {
                        // Load the sub-types for this complaint type from resources
                        ArrayAdapter<String> arrayAdapter;
                        if (getConsumerType(false).equals("N")) {
                            arrayAdapter = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.NcTypeSub_2));
                        } else {
                            arrayAdapter = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.ConTypeSub_2));
                        }
                        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        subTypeSpinner.setAdapter(arrayAdapter);
                        formData[1] = parent.getItemAtPosition(position).toString();
                        // Show the sub-type spinner
                        subTypeSpinner.setVisibility(View.VISIBLE);
                        break;
                    }

                    case 3: {
                        // Load the sub-types for this complaint type from resources
                        ArrayAdapter<String> arrayAdapter;
                        if (getConsumerType(false).equals("N")) {
                            arrayAdapter = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.NcTypeSub_3));
                        } else {
                            arrayAdapter = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.ConTypeSub_3));
                        }
                        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        subTypeSpinner.setAdapter(arrayAdapter);
                        formData[1] = parent.getItemAtPosition(position).toString();
                        // Show the sub-type spinner
                        subTypeSpinner.setVisibility(View.VISIBLE);
                        break;
                    }

                    case 4: {
                        // Load the sub-types for this complaint type from resources
                        ArrayAdapter<String> arrayAdapter;
                        if (getConsumerType(false).equals("N")) {
                            arrayAdapter = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.NcTypeSub_4));
                        } else {
                            arrayAdapter = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.ConTypeSub_4));
                        }
                        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        subTypeSpinner.setAdapter(arrayAdapter);
                        formData[1] = parent.getItemAtPosition(position).toString();
                        // Show the sub-type spinner
                        subTypeSpinner.setVisibility(View.VISIBLE);
                        break;
                    }

                    case 5: {
                        // Load the sub-types for this complaint type from resources
                        ArrayAdapter<String> arrayAdapter;
                        if (getConsumerType(false).equals("N")) {
                            arrayAdapter = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.NcTypeSub_5));
                        } else {
                            arrayAdapter = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.ConTypeSub_5));
                        }
                        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        subTypeSpinner.setAdapter(arrayAdapter);
                        formData[1] = parent.getItemAtPosition(position).toString();
                        // Show the sub-type spinner
                        subTypeSpinner.setVisibility(View.VISIBLE);
                        break;
                    }

                    // Cases 6 to 8 always load consumer sub-type arrays, whatever the user type.
                    case 6: {
                        // Load the sub-types for this complaint type from resources
                        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.ConTypeSub_6));
                        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        subTypeSpinner.setAdapter(arrayAdapter);
                        formData[1] = parent.getItemAtPosition(position).toString();
                        // Show the sub-type spinner
                        subTypeSpinner.setVisibility(View.VISIBLE);
                        break;
                    }

                    case 7: {
                        // Load the sub-types for this complaint type from resources
                        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.ConTypeSub_7));
                        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        subTypeSpinner.setAdapter(arrayAdapter);
                        formData[1] = parent.getItemAtPosition(position).toString();
                        // Show the sub-type spinner
                        subTypeSpinner.setVisibility(View.VISIBLE);
                        break;
                    }

                    case 8: {
                        // Load the sub-types for this complaint type from resources
                        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.ConTypeSub_8));
                        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        subTypeSpinner.setAdapter(arrayAdapter);
                        formData[1] = parent.getItemAtPosition(position).toString();
                        // Show the sub-type spinner
                        subTypeSpinner.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });

        subTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // OnItemSelectedListener to handle sub-type selection changes
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only positions 0 to 7 are handled. A higher position matches no case and changes
                // neither slot 2 nor the visible views.
                switch (position) {
                    case 0: {// Default value selected
                        formData[2] = parent.getItemAtPosition(position).toString();
                        // Hide all other views and reset location spinner to default
                        locationSpinner.setVisibility(View.GONE);
                        // Resetting the location keeps a location chosen under an earlier sub-type
                        // from carrying over to a new one.
                        locationSpinner.setSelection(0);
                        mobileLayout.setVisibility(View.GONE);
                        descriptionLayout.setVisibility(View.GONE);
                        submitButton.setVisibility(View.GONE);
                        break;
                    }

                    case 1: {
                        formData[2] = parent.getItemAtPosition(position).toString();
                        //If user type = Non Consumer, Show location spinner
                        if (getConsumerType(false).equals("N")) {
                            locationSpinner.setVisibility(View.VISIBLE);
                        } else // Consumer. Show rest of the views
                        {
                            mobileLayout.setVisibility(View.VISIBLE);
                            descriptionLayout.setVisibility(View.VISIBLE);
                            submitButton.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    case 2: {
                        formData[2] = parent.getItemAtPosition(position).toString();
                        //If user type = Non Consumer, Show location spinner
                        if (getConsumerType(false).equals("N")) {
                            locationSpinner.setVisibility(View.VISIBLE);
                        } else // Consumer. Show rest of the views
                        {
                            mobileLayout.setVisibility(View.VISIBLE);
                            descriptionLayout.setVisibility(View.VISIBLE);
                            submitButton.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    case 3: {
                        formData[2] = parent.getItemAtPosition(position).toString();
                        //If user type = Non Consumer, Show location spinner
                        if (getConsumerType(false).equals("N")) {
                            locationSpinner.setVisibility(View.VISIBLE);
                        } else // Consumer. Show rest of the views
                        {
                            mobileLayout.setVisibility(View.VISIBLE);
                            descriptionLayout.setVisibility(View.VISIBLE);
                            submitButton.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    case 4: {
                        formData[2] = parent.getItemAtPosition(position).toString();
                        //If user type = Non Consumer, Show location spinner
                        if (getConsumerType(false).equals("N")) {
                            locationSpinner.setVisibility(View.VISIBLE);
                        } else // Consumer. Show rest of the views
                        {
                            mobileLayout.setVisibility(View.VISIBLE);
                            descriptionLayout.setVisibility(View.VISIBLE);
                            submitButton.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    case 5: {
                        formData[2] = parent.getItemAtPosition(position).toString();
                        //If user type = Non Consumer, Show location spinner
                        if (getConsumerType(false).equals("N")) {
                            locationSpinner.setVisibility(View.VISIBLE);
                        } else // Consumer. Show rest of the views
                        {
                            mobileLayout.setVisibility(View.VISIBLE);
                            descriptionLayout.setVisibility(View.VISIBLE);
                            submitButton.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    case 6: {
                        formData[2] = parent.getItemAtPosition(position).toString();
                        //If user type = Non Consumer, Show location spinner
                        if (getConsumerType(false).equals("N")) {
                            locationSpinner.setVisibility(View.VISIBLE);
                        } else // Consumer. Show rest of the views
                        {
                            mobileLayout.setVisibility(View.VISIBLE);
                            descriptionLayout.setVisibility(View.VISIBLE);
                            submitButton.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    case 7: {
                        formData[2] = parent.getItemAtPosition(position).toString();
                        //If user type = Non Consumer, Show location spinner
                        if (getConsumerType(false).equals("N")) {
                            locationSpinner.setVisibility(View.VISIBLE);
                        } else // Consumer. Show rest of the views
                        {
                            mobileLayout.setVisibility(View.VISIBLE);
                            descriptionLayout.setVisibility(View.VISIBLE);
                            submitButton.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });
        locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {  // Listener for location spinner item selected
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any non-placeholder location reveals the remaining inputs. Slot 3 is filled from
                // the selected entry only at submit time.
                if (position != 0) {
                    // If a location is selected, show the hidden views
                    mobileLayout.setVisibility(View.VISIBLE);
                    descriptionLayout.setVisibility(View.VISIBLE);
                    submitButton.setVisibility(View.VISIBLE);
                } else {
                    // The placeholder text stored here is always replaced in collectFormData
                    // before sending.
                    formData[3] = (parent.getItemAtPosition(0)).toString();
                    // If the default entry is selected, hide the following views
                    mobileLayout.setVisibility(View.GONE);
                    descriptionLayout.setVisibility(View.GONE);
                    submitButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });
        // Listener for submit button clicked
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hide the keyboard to avoid obstructing the view
                hideKeyboard();
                // Validate the user inputs
                if (validateInputs()) {
                    // If all inputs are valid, collect the form data and submit the form
                    collectFormData();
                    submitForm(formData);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {  // Overriding onDestroy method to call cancelPendingRequest method whenever activity is destroyed
        // Covers other ways the activity is destroyed, such as finish() from a dialog or the
        // system, where onBackPressed is never called.
        cancelPendingRequests(); //Cancelling pending requests before activity is destroyed
        if (requestQueue != null) {
            requestQueue.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onUserInteraction() {  // Overriding to track if user has interacted with screen
        super.onUserInteraction();
        userInteracted = true;
    }
}
