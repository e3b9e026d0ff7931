/*
 * Lets a user look up a 12-character consumer ID on a server, shows the returned due details, and
 * hands a payment off to PGActivity. Typing the twelfth character fires fetchDueDetails. Its reply
 * fills the detail fields and sets the shared flags isAdvancePayment, emailFetched and
 * mobileFetched, along with the unmasked fetchedEmail and fetchedMobile. The submit button then
 * runs validateContactInputs, a phone-state permission check and proceedToPayment. That method
 * either starts the payment screen at once or shows ConfirmContactDialog, whose onProceed callback
 * builds the same extras using the deviceId that proceedToPayment stored beforehand. Pending
 * network requests share one tag and are cancelled when the screen is left.
 */
package com.renvovia.mhpsebseva;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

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

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for ConfirmContactDialog, so the dialog's onProceed and onEdit answers
 * arrive back here after proceedToPayment shows it.
 */
public class QpSelectionActivity extends AppCompatActivity
        implements ConfirmContactDialog.ConfirmListener {

    private EditText consumerIdInput;
    private ProgressBar progressBar;
    private LinearLayout detailsLayout;
    private EditText consumerNameInput;
    private EditText dueDateInput;
    private EditText outstandingAmtInput;
    private EditText amountInput;
    private EditText subDivisionInput;
    private EditText emailInput;
    private EditText mobileInput;
    private Button submitButton;

    /**
     * Created lazily on the first lookup, so it stays null if no ID was ever looked up;
     * cancelPendingRequests and onDestroy both check for that.
     */
    private RequestQueue requestQueue;


    private LinearLayout advanceLayout;
    private EditText confirmAmountInput;
    /**
     * Set from the reply's key "6": true when that value is "0". This shows the two amount fields
     * and makes payment use the typed amount instead of the outstanding amount.
     */
    private boolean isAdvancePayment = false;

    /**
     * True only when the reply held an email that could be masked. The field is then read-only and
     * shows masked text, so validation skips it and payment sends fetchedEmail instead.
     */
    private boolean emailFetched = false;
    /**
     * True only when the reply's mobile passed isValidMobile and could be masked; then the field
     * is locked and payment sends fetchedMobile instead of the displayed text.
     */
    private boolean mobileFetched = false;
    private String emptyText = "";
    /**
     * Unmasked values kept from the reply, because the fields themselves show masked text; each is
     * read only while its matching fetched flag is true.
     */
    private String fetchedEmail = null;
    private String fetchedMobile = null;

    /**
     * Filled by proceedToPayment each time it runs with permission granted; onProceed sends it and
     * relies on that earlier call having happened.
     */
    private String deviceId;
    private MobileNumberUtils maskHelper;
    /**
     * Tag put on every request from this screen so cancelAll can drop them together.
     */
    private String requestTag = "VQPS";


    /**
     * Normalises the field to a whole number and reports whether it is non-zero. It writes the
     * normalised text back so that validateAmounts can compare both fields as plain strings. For
     * example, "150.6" becomes "151" and passes, "0.4" becomes "0" and gets the AmtNillMsg error,
     * and an empty field gets the enterAmt error; a failing field also takes focus.
     */
    private boolean validateAmount(EditText amountInput) {
        String amount = amountInput.getText().toString().trim();
        if (!amount.isEmpty()) {
            try {
                double enteredAmount = Double.parseDouble(amount);
                // %.0f rounds halves upward, so "12.5" becomes "13", and "1e3" parses to 1000 and
                // becomes "1000".
                amount = String.format("%.0f", enteredAmount);
            } catch (NumberFormatException e) {
                // Text that is no number, such as a lone ".", counts as no amount.
                amount = "0";
            }
            // Written back even when the check then fails, so the user sees the value that was
            // judged.
            amountInput.setText(amount);

            if (!amount.equals("0")) {
                return true;
            } else {
                amountInput.setError(getString(R.string.AmtNillMsg));
                amountInput.requestFocus();
                return false;
            }
        } else {
            amountInput.setError(getString(R.string.enterAmt));
            amountInput.requestFocus();
            return false;
        }
    }

    /**
     * Cancels only requests carrying requestTag; a queue that was never created means nothing was
     * ever sent.
     */
    private void cancelPendingRequests() {
        if (requestQueue != null) {
            requestQueue.cancelAll(requestTag);
        }
    }

    /**
     * Only READ_PHONE_STATE gates payment, and it is checked both in the submit handler and again
     * inside proceedToPayment.
     */
    private boolean hasPhoneStatePermission() {
        return ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Uses the window token of the view that currently has focus; with no focused view it does
     * nothing.
     */
    private void hideKeyboard(){
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Expects exactly two arguments, email first and mobile second. Either may be null to leave
     * that contact out. The dialog cannot be cancelled by back or outside taps, so the user must
     * answer it.
     */
    private void showConfirmDialog(String... params) {
        DialogFragment dialog = ConfirmContactDialog.newInstance(params[0], params[1]);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "ConfirmEmMobDialog");
    }

    /**
     * Posts {"arg1": consumerId} to ServerConfig.getOsUrl and fills the detail panel from the
     * reply. The ID field is disabled once the request is queued and re-enabled by either
     * listener, so the ID cannot change mid-lookup. The progress bar shown by the text watcher is
     * hidden the same way.
     */
    private void fetchDueDetails(String consumerId){

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        final JSONObject data = new JSONObject();
        try {
            data.put("arg1", consumerId);
            // The request body is the JSON object built above; the reply is parsed as a JSONObject
            // before either listener runs.
            Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, ServerConfig.getOsUrl,
                    data, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {

                    consumerIdInput.setEnabled(true);
                    progressBar.setVisibility(View.GONE);
                    // The reply's first key picks the branch. "status" marks a server-side error
                    // carrying errorCode, and "0" marks a details reply keyed by the strings "0"
                    // upward. Any other first key leaves the panel as it was, with only the
                    // spinner hidden.
                    String firstKey = response.keys().next();

                    if (firstKey.equals("status")) {
                        try {
                            // Every error dialog in this class passes true, so pressing OK closes
                            // the screen.
                            showErrorDialog(response.getString("errorCode")+
                                    " Please try again after sometime", true);
                        } catch (JSONException e) {
                            showErrorDialog("Error Code : HPMA02JS - Could not read data, " +
                                    "Please try again after sometimes", true);
                        }

                    } else {
                        if (firstKey.equals("0")) {
                            consumerIdInput.setEnabled(true);
                            try {
                                // A value of "X" under key "1" means no details. In that case a
                                // dialog is shown, and once it is dismissed the ID field is marked
                                // with qpErrMsg2 while the panel stays hidden.
                                if (!response.getString("1").equals("X")) {
                                    // The key count includes "0", so the loop visits keys "1" to
                                    // "keyCount-1". Keys 1, 3 and 4 are read by no case. For
                                    // example, with keys "0" to "9", keyCount is 10 and i runs
                                    // from 1 to 9.
                                    int keyCount = response.names().length();
                                    for (int i = 1; i < keyCount; i++) {

                                        switch (i) {
                                            case 1: break;

                                            case 2:
                                                consumerNameInput.setText(response.getString(String.valueOf(i)));
                                                break;

                                            case 3: break;
                                            case 4: break;

                                            case 5:
                                                // A due date of "0000-00-00" clears the field.
                                                // Otherwise, an outstanding amount of "0" under key
                                                // "6" shows "NA" instead of the date, and only a
                                                // non-zero amount shows the date itself. For
                                                // example, date "2020-01-31" with amount "0" shows
                                                // "NA".
                                                if (response.getString(String.valueOf(i)).equals("0000-00-00")) {
                                                    dueDateInput.setText(emptyText);
                                                } else {
                                                    if (response.getString("6").equals("0")) {
                                                        dueDateInput.setText("NA");
                                                    } else {
                                                        dueDateInput.setText(response.getString(String.valueOf(i)));
                                                    }
                                                }
                                                break;

                                            case 6:
                                                // Key "6" also picks the payment mode. Both branches
                                                // clear the typed amount and confirm fields, so
                                                // entries from a previous lookup do not carry over.
                                                if (response.getString(String.valueOf(i)).equals("0")) {
                                                    amountInput.setText(emptyText);
                                                    amountInput.setVisibility(View.VISIBLE);
                                                    amountInput.setError(null);
                                                    confirmAmountInput.setText(emptyText);
                                                    confirmAmountInput.setVisibility(View.VISIBLE);
                                                    confirmAmountInput.setError(null);
                                                    advanceLayout.setVisibility(View.VISIBLE);
                                                    submitButton.setText("Quick pay as Advance");
                                                    isAdvancePayment = true;
                                                }else {
                                                    amountInput.setText(emptyText);
                                                    confirmAmountInput.setText(emptyText);
                                                    amountInput.setVisibility(View.GONE);
                                                    confirmAmountInput.setVisibility(View.GONE);
                                                    advanceLayout.setVisibility(View.GONE);
                                                    submitButton.setText("Quick Pay");
                                                    isAdvancePayment = false;
                                                }
                                                outstandingAmtInput.setText(response.getString(String.valueOf(i)));
                                                // falls through to case 7

                                            case 7:
                                                // This is reached directly for i = 7 and also by
                                                // fall-through from case 6 with i still 6, when it
                                                // reads key "6". When key "7" exists, the later pass
                                                // for i = 7 sets the field again. A value equal to
                                                // the anyTp string clears the field.
                                                if (!response.getString(String.valueOf(i))
                                                        .equals(getString(R.string.anyTp))) {
                                                    subDivisionInput.setText(response.getString(String.valueOf(i)));
                                                } else {
                                                    subDivisionInput.setText(emptyText);
                                                }
                                                break;

                                            case 8:
                                                // Old errors are cleared first so a mark from an
                                                // earlier lookup does not linger. When masking
                                                // succeeds, the field shows the masked text and is
                                                // locked, and the raw value goes to fetchedEmail. If
                                                // maskMobileNumber throws ValidationException, the
                                                // raw email is shown and stays editable, so it then
                                                // counts as typed input and is validated.
                                                emailInput.setError(null);
                                                if (response.getString(String.valueOf(i))
                                                        .equals(getString(R.string.anyTp))) {
                                                    emailInput.setText(emptyText);
                                                    emailInput.setFocusableInTouchMode(true);
                                                    emailFetched = false;
                                                } else {
                                                    try {
                                                        emailInput.setText(maskHelper.maskMobileNumber(response.getString(String.valueOf(i))));
                                                        emailInput.setFocusableInTouchMode(false);
                                                        fetchedEmail = response.getString(String.valueOf(i));
                                                        emailFetched = true;
                                                    } catch (ValidationException e) {
                                                        emailInput.setText(response.getString(String.valueOf(i)));
                                                        emailInput.setFocusableInTouchMode(true);
                                                        emailFetched = false;
                                                    }
                                                }
                                                break;

                                            case 9:
                                                mobileInput.setError(null);
                                                // mobileFetched is reset before any check, so it
                                                // ends true only when isValidMobile accepts the
                                                // value and masking succeeds. An invalid stored
                                                // number leaves the field empty and editable, with
                                                // an error asking the user to update it. A masking
                                                // failure just leaves it empty and editable.
                                                mobileFetched = false;
                                                if (response.getString(String.valueOf(i))
                                                        .equals(getString(R.string.anyTp))) {
                                                    mobileInput.setText(emptyText);
                                                    mobileInput.setFocusableInTouchMode(true);
                                                } else {
                                                    if (maskHelper.isValidMobile(response.getString(String.valueOf(i)))) {
                                                        try {
                                                            mobileInput.setText(maskHelper.maskMobileNumber(response.getString(String.valueOf(i))));
                                                            mobileInput.setFocusableInTouchMode(false);
                                                            fetchedMobile = response.getString(String.valueOf(i));
                                                            mobileFetched = true;
                                                        } catch (ValidationException e) {
                                                            mobileInput.setText(emptyText);
                                                            mobileInput.setFocusableInTouchMode(true);
                                                        }
                                                    } else {
                                                        mobileInput.setText(emptyText);
                                                        mobileInput.setFocusableInTouchMode(true);
                                                        mobileFetched = false;
                                                        mobileInput.setError("Invalid Mobile number found, " +
                                                                "Please update your Mobile number with your sub division");
                                                    }
                                                }
                                                break;

                                        }


                                    }
                                    // The panel is shown only after every key has been applied,
                                    // and only for a details reply not marked "X".
                                    detailsLayout.setVisibility(View.VISIBLE);
                                }else {
                                    // Skipped when the activity is finishing, as with every other
                                    // AlertDialog in this class.
                                    if (!isFinishing()) {
                                        new androidx.appcompat.app.AlertDialog
                                                .Builder(QpSelectionActivity.this)
                                                .setCancelable(false)
                                                .setIcon(R.mipmap.ic_launcher)
                                                .setTitle(getString(R.string.app_name))
                                                .setMessage(R.string.qperrMsg1)
                                                .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        consumerIdInput.setError(getString(R.string.qpErrMsg2));
                                                    }
                                                })
                                                .show();
                                    }
                                }

                            } catch (JSONException e) {
                                // Reading a key that is absent lands here. For example, a reply
                                // whose keys stop at "5" fails in case 5 when it reads key "6". OK
                                // on the dialog then closes the screen.
                                showErrorDialog("Error Code : HPMA02JS - Could not form data, " +
                                                "Please try again after sometimes", true);
                            }

                        }


                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    // Each failure re-enables the ID field and hides the spinner before anything
                    // is reported.
                    consumerIdInput.setEnabled(true);
                    progressBar.setVisibility(View.GONE);
                    // In Volley, NoConnectionError is a subclass of NetworkError, so it must be
                    // tested before NetworkError to get its own message. A VolleyError of no
                    // listed type shows no dialog.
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
            });

            request.setTag(requestTag);
            // Uses the timeout from ServerConfig, zero retries and a backoff multiplier of 1, so a
            // POST that times out is not sent again.
            request.setRetryPolicy(new DefaultRetryPolicy(ServerConfig.timeoutMs, 0, 1));
            requestQueue.add(request);
            // Disabled only after the request is queued; if the JSON step above fails, the field
            // stays enabled.
            consumerIdInput.setEnabled(false);

        } catch (JSONException e) {
            // Only data.put can throw here, so this path runs before anything has been queued.
            showErrorDialog("Error Code : HPMA03JS - Could not read data, " +
                            "Please try again after sometimes", true);
        }


    }

    /**
     * The whole text must match Android's built-in email pattern, not just a part of it.
     */
    private boolean isValidEmail(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private boolean validateContactInputs() {
        String email = emailInput.getText().toString().trim();
        String mobile = mobileInput.getText().toString().trim();

        if (email.isEmpty() && mobile.isEmpty()) {
            emailInput.setError("Please enter Email");
            mobileInput.setError("Please enter Mobile no.");
            mobileInput.requestFocus();
            return false;
        } else if ( (!email.isEmpty()) && (!emailFetched) && (!isValidEmail(email))) {
            emailInput.setError("Invalid Email address");
            emailInput.requestFocus();
            return false;
        }else if (!mobile.isEmpty() && (!mobileFetched) && (!isValidMobile(mobile))) {
            mobileInput.setError("Invalid Mobile no");
            mobileInput.requestFocus();
            return false;
        }else {
            return true;
        }
    }


    /**
     * Accepts exactly ten digits whose first digit is 6 to 9. "9876543210" passes, while
     * "5876543210", "987654321" and "+919876543210" fail.
     */
    private boolean isValidMobile(String mobile){
        if (Pattern.matches("[6-9][0-9]{9}", mobile)) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Chooses between starting PGActivity at once and asking ConfirmContactDialog first, based on
     * which contacts were fetched and which the user typed. Fetched values are sent without a
     * dialog. A typed value is first shown for confirmation, except when one contact is fetched
     * and the other left empty, which is sent directly as an empty string. Advance payments must
     * also pass validateAmounts, whose failures leave their own field errors.
     */
    private void proceedToPayment() {

        if (hasPhoneStatePermission()) {

            // From Android 10 (API 29) the device identifier is ANDROID_ID. Earlier versions use
            // TelephonyManager.getDeviceId and fall back to ANDROID_ID when that returns null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            } else {
                TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                if (tManager.getDeviceId() != null) {
                    deviceId = tManager.getDeviceId();
                } else {
                    deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                }
            }

            if (isAdvancePayment) {
                if (validateAmounts()) {
                    // Both contacts came from the server, so nothing typed needs confirming.
                    if (mobileFetched && emailFetched) {
                        Intent intentPa = new Intent(QpSelectionActivity.this, PGActivity.class);
                        intentPa.putExtra("ConId", consumerIdInput.getText().toString());
                        // validateAmounts has just normalised this field, so the amount sent is a
                        // whole number such as "151".
                        intentPa.putExtra("amt", amountInput.getText().toString().trim());
                        intentPa.putExtra("type", "G");
                        intentPa.putExtra("imei", deviceId);
                        intentPa.putExtra("email", fetchedEmail);
                        intentPa.putExtra("mob", fetchedMobile);
                        launchPaymentAndFinish(intentPa);
                    } else if (emailFetched && !mobileInput.getText().toString().trim().isEmpty()) {
                        showConfirmDialog(null, mobileInput.getText().toString().trim());
                    } else if (mobileFetched && !emailInput.getText().toString().trim().isEmpty()) {
                        showConfirmDialog(emailInput.getText().toString().trim(), null);
                    } else if (mobileFetched || emailFetched) {
                        Intent intentPa = new Intent(QpSelectionActivity.this, PGActivity.class);
                        intentPa.putExtra("ConId", consumerIdInput.getText().toString());
                        intentPa.putExtra("amt", amountInput.getText().toString().trim());
                        intentPa.putExtra("type", "G");
                        intentPa.putExtra("imei", deviceId);

                        if (emailFetched) {
                            intentPa.putExtra("email", fetchedEmail);
                        } else {
                            intentPa.putExtra("email", emailInput.getText().toString().trim());
                        }

                        if (mobileFetched) {
                            intentPa.putExtra("mob", fetchedMobile);
                        } else {
                            intentPa.putExtra("mob", mobileInput.getText().toString().trim());
                        }

                        launchPaymentAndFinish(intentPa);
                    } else {
                        // Neither contact was fetched. validateContactInputs has made sure at
                        // least one field is non-empty, so the dialog gets whichever were typed,
                        // with null for an empty one.
                        if (emailInput.getText().toString().trim().isEmpty()) {
                            showConfirmDialog(null, mobileInput.getText().toString().trim());
                        } else if (mobileInput.getText().toString().trim().isEmpty()) {
                            showConfirmDialog(emailInput.getText().toString().trim(), null);
                        } else {
                            showConfirmDialog(emailInput.getText().toString().trim(),
                                    mobileInput.getText().toString().trim());
                        }
                    }
                }
            } else {
                // Uses the same decision order as the advance branch, but with no amount check,
                // and it sends the outstanding amount shown from key "6".
                if (emailFetched && mobileFetched) {
                    Intent intentPa = new Intent(QpSelectionActivity.this, PGActivity.class);
                    intentPa.putExtra("ConId", consumerIdInput.getText().toString());
                    intentPa.putExtra("amt", outstandingAmtInput.getText().toString().trim());
                    intentPa.putExtra("type", "G");
                    intentPa.putExtra("imei", deviceId);
                    intentPa.putExtra("email", fetchedEmail);
                    intentPa.putExtra("mob", fetchedMobile);

                    launchPaymentAndFinish(intentPa);

                } else if (emailFetched && !mobileInput.getText().toString().trim().isEmpty()) {
                    showConfirmDialog(null, mobileInput.getText().toString().trim());
                } else if (mobileFetched && !emailInput.getText().toString().trim().isEmpty()) {
                    showConfirmDialog(emailInput.getText().toString().trim(), null);
                } else if (mobileFetched || emailFetched) {
                    Intent intentPa = new Intent(QpSelectionActivity.this, PGActivity.class);
                    intentPa.putExtra("ConId", consumerIdInput.getText().toString());
                    intentPa.putExtra("amt", outstandingAmtInput.getText().toString().trim());
                    intentPa.putExtra("type", "G");
                    intentPa.putExtra("imei", deviceId);
                    if (emailFetched) {
                        intentPa.putExtra("email", fetchedEmail);
                    } else {
                        intentPa.putExtra("email", emailInput.getText().toString().trim());
                    }

                    if (mobileFetched) {
                        intentPa.putExtra("mob", fetchedMobile);
                    } else {
                        intentPa.putExtra("mob", mobileInput.getText().toString().trim());
                    }

                    launchPaymentAndFinish(intentPa);
                } else {
                    if (emailInput.getText().toString().trim().isEmpty()) {
                        showConfirmDialog(null, mobileInput.getText().toString().trim());
                    } else if (mobileInput.getText().toString().trim().isEmpty()) {
                        showConfirmDialog(emailInput.getText().toString().trim(), null);
                    } else {
                        showConfirmDialog(emailInput.getText().toString().trim(),
                                mobileInput.getText().toString().trim());
                    }
                }
            }

        } else {
            // Runs the amount checks only to mark field errors; its result does not stop the
            // permission prompt below.
            validateAmounts();
            if (!isFinishing()) {
                new androidx.appcompat.app.AlertDialog
                        .Builder(QpSelectionActivity.this)
                        .setCancelable(false)
                        .setTitle(R.string.app_name)
                        .setIcon(R.mipmap.ic_launcher)
                        .setMessage(getString(R.string.per_error_2) + " please provide requested permissions")
                        .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                requestPhonePermissions();
                            }
                        })
                        .show();
            }
        }

    }


    /**
     * Request code 200 ties the answer to onRequestPermissionsResult. A grant does not resume
     * payment, so the user must press submit again.
     */
    private void requestPhonePermissions() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.INTERNET}, 200);
    }

    /**
     * With back true, pressing OK finishes the activity. The dialog itself stays cancelable, and
     * cancelling it just closes it without finishing.
     */
    private void showErrorDialog(String message, final boolean back){
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setIcon(R.mipmap.ic_launcher)
                    .setTitle(getString(R.string.app_name))
                    .setMessage(message)
                    .setPositiveButton("OK",  new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            if (back) {
                                finish();
                            }

                        }
                    }).show();
        }
    }

    /**
     * Finishing right after the start takes this screen off the back stack, so leaving the payment
     * screen does not return here.
     */
    private void launchPaymentAndFinish(Intent intent) {
        startActivity(intent);
        finish();
    }

    /**
     * Both fields must pass validateAmount and then match as normalised strings. For example,
     * "100" and "100.2" both become "100" and match, while "100" and "101" mark confirmAmountInput
     * with amtMism. The && stops after the first failing field, so the confirm field is left
     * untouched when the amount field fails.
     */
    private boolean validateAmounts(){

        if (validateAmount(amountInput) && validateAmount(confirmAmountInput)) {

            String amount = amountInput.getText().toString().trim();
            String confirmAmount = confirmAmountInput.getText().toString().trim();

            if (amount.equals(confirmAmount)) {
                return true;
            } else {
                confirmAmountInput.setError(getString(R.string.amtMism));
                confirmAmountInput.requestFocus();
                return false;
            }

        } else {
            return false;
        }



    }

    /**
     * Called when the user accepts the confirm dialog. It builds the same extras as the direct
     * paths, choosing the amount by isAdvancePayment and each contact from its fetched value or
     * the typed text. deviceId was set by proceedToPayment before the dialog opened.
     */
    @Override
    public void onProceed(ConfirmContactDialog dialog) {

        Intent intentPa = new Intent(QpSelectionActivity.this, PGActivity.class);
        intentPa.putExtra("ConId", consumerIdInput.getText().toString());
        if (isAdvancePayment) {
            intentPa.putExtra("amt", amountInput.getText().toString().trim());
        } else {
            intentPa.putExtra("amt", outstandingAmtInput.getText().toString().trim());
        }
        intentPa.putExtra("type", "G");
        intentPa.putExtra("imei", deviceId);

        if (emailFetched) {
            intentPa.putExtra("email", fetchedEmail);
        } else {
            intentPa.putExtra("email", emailInput.getText().toString().trim());
        }

        if (mobileFetched) {
            intentPa.putExtra("mob", fetchedMobile);
        } else {
            intentPa.putExtra("mob", mobileInput.getText().toString().trim());
        }
        launchPaymentAndFinish(intentPa);
    }

    /**
     * Only tells the user which fields can be changed; no payment starts from this path.
     */
    @Override
    public void onEdit(ConfirmContactDialog dialog) {
        Toast.makeText(this, "You can edit mobile no and email only if not auto fetched",
                Toast.LENGTH_LONG).show();
    }


    /**
     * Starts a lookup each time the text reaches exactly 12 characters, and hides the spinner and
     * details whenever it drops below 12; longer text changes nothing. Because the field is
     * disabled during a lookup, the next edit can only come after a reply or an error.
     */
    TextWatcher consumerIdWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() == 12) {
                hideKeyboard();
                progressBar.setVisibility(View.VISIBLE);
                fetchDueDetails(consumerIdInput.getText().toString());
            } else {
                if (s.length() < 12) {
                    progressBar.setVisibility(View.GONE);
                    detailsLayout.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    /**
     * Asks before leaving. Yes cancels the tagged requests and then finishes, while No just closes
     * the dialog. The toolbar's up button routes here too, so both exits share this prompt.
     */
    @Override
    public void onBackPressed() {

        if (!isFinishing()) {
            new androidx.appcompat.app.AlertDialog
                    .Builder(QpSelectionActivity.this)
                    .setIcon(R.mipmap.ic_launcher)
                    .setTitle(getString(R.string.app_name))
                    .setMessage(R.string.cnfmPmtCan1)
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            cancelPendingRequests();
                            finish();
                        }
                    }).setNegativeButton(getString(R.string.no), null).show();
        }
    }

    /**
     * Binds the views before adding listeners, since the watcher and handlers read these fields.
     * The detail fields are filled only by fetchDueDetails.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qp_selection);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.tbQpSA);
        consumerIdInput = (EditText) findViewById(R.id.etQpSCid1);
        progressBar = (ProgressBar) findViewById(R.id.pbQpSCid1);
        detailsLayout = (LinearLayout) findViewById(R.id.llQpS2);
        advanceLayout = (LinearLayout) findViewById(R.id.llQpAd);
        consumerNameInput = (EditText) findViewById(R.id.etQpSCName);
        dueDateInput = (EditText) findViewById(R.id.etQpSDuedt);
        outstandingAmtInput = (EditText) findViewById(R.id.etQpSOsAmt);
        amountInput = (EditText) findViewById(R.id.etQpSAmt);
        confirmAmountInput = (EditText) findViewById(R.id.etQpSAmt2);
        subDivisionInput = (EditText) findViewById(R.id.etQpSSd);
        emailInput = (EditText) findViewById(R.id.etQpSCEmail);
        mobileInput = (EditText) findViewById(R.id.etQpSCMno);
        submitButton = (Button) findViewById(R.id.btnQpSSubmit1);
        maskHelper = new MobileNumberUtils();

        setSupportActionBar(myToolbar);
        // getSupportActionBar returns the toolbar only after setSupportActionBar has run, so this
        // order is required.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                onBackPressed();
            }
        });

        consumerIdInput.addTextChangedListener(consumerIdWatcher);


        // Contact checks come before the permission check, so the permission prompt appears only
        // for valid input; amount checks happen later, inside proceedToPayment.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateContactInputs()) {
                    if (hasPhoneStatePermission()) {
                        proceedToPayment();
                    } else {
                        // Ask for the phone state permission
                        if (!isFinishing()) {
                            new androidx.appcompat.app.AlertDialog
                                    .Builder(QpSelectionActivity.this)
                                    .setCancelable(false)
                                    .setTitle(R.string.app_name)
                                    .setIcon(R.mipmap.ic_launcher)
                                    .setMessage(getString(R.string.per_error_2) + " please provide requested permissions")
                                    .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            requestPhonePermissions();
                                        }
                                    })
                                    .show();
                        }
                    }
                }
            }
        });

    }

    /**
     * Cancels tagged requests before stopping the queue, so no listener is delivered to a
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        cancelPendingRequests();
        if (requestQueue != null) {
            requestQueue.stop();
        }
        super.onDestroy();
    }

    /**
     * Reacts only to code 200 and checks only the first result, READ_PHONE_STATE, which is first
     * in the requested array. An empty result or a denial shows a Snackbar whose OK asks again,
     * while a grant does nothing more.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 200) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Snackbar.make(outstandingAmtInput, R.string.allPerReq, Snackbar.LENGTH_LONG)
                        .setAction(getString(R.string.OK), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                requestPhonePermissions();
                            }
                        }).show();
            }
        }

    }
}
