/*
 * Login screen that checks a mobile number and a four-digit MPIN, hashes the MPIN and posts both
 * to the login endpoint through a Volley queue. A successful reply stores the session id in
 * StringHolder, remembers the mobile number in preferences and opens HomeActivity. On later
 * launches the remembered number is shown masked and locked, and validation skips it. Every way of
 * leaving the form cancels the request tagged with userTag and gives the form back, so a late
 * reply never lands on a screen the user has left.
 */
package com.renvovia.mhpsebseva;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.gridlayout.widget.GridLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.android.material.snackbar.Snackbar;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Static, so the timestamp outlives this instance. A press at 10000 ms shows the snackbar, and
     * a second press at 11500 ms passes the test because 10000 + 2000 > 11500, so the activity
     * closes.
     */
    private static long lastBackPressTime;

    private ConstraintLayout rootLayout;
    private EditText mobileInput;
    private EditText mpinInput;
    private Button loginButton;
    private Button registerButton;
    private TextView resetMpinButton;
    private TextView headerText;
    private ProgressBar progressBar;
    private GridLayout mainGrid;

    /**
     * The file and the key are both named "remMob". The value is written only after a successful
     * login.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Holds the real number. While usingSavedMobile is true, mobileInput shows only its masked
     * form, so credentials are taken from here.
     */
    private String savedMobile = null;
    private boolean usingSavedMobile = false;

    private String mobile;
    private String mpinHash;

    @Override
    public void onBackPressed() {
        if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
            super.onBackPressed();
            cancelPendingRequests();
        } else {
            Snackbar.make(rootLayout, R.string.cnfMsg_1, Snackbar.LENGTH_SHORT).show();
        }
        lastBackPressTime = System.currentTimeMillis();
    }


    RequestQueue requestQueue;
    String soapResultTag = "SoapResult ";
    String requestTag = "";
    /**
     * Tag shared by the login request and cancelPendingRequests, so cancelAll removes only this
     * request.
     */
    String userTag = "TAG_LOGIN";


    /**
     * Sends the request code, mobile number and MPIN hash as arg0 to arg2. The queue is created on
     * first use and reused afterwards. Both listeners hide the progress bar and re-enable the form
     * before branching, so every reply path leaves the form usable.
     */
    private void submitLogin(String mobNum, String mpin) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("arg0", ServerConfig.requestCodeLogin);
            jsonBody.put("arg1", mobNum);
            jsonBody.put("arg2", mpin);

            Request<JSONObject> jsObjRequest = new SessionJsonRequest(Request.Method.POST, ServerConfig.loginUrl, jsonBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    progressBar.setVisibility(View.GONE);
                    setInputsEnabled(true);

                    try {

                        JSONObject data = response.getJSONObject("data");

                        // Only status 1 and status 0 are handled. Any other status ends with the
                        // form re-enabled and no message shown.
                        if (data.getInt(ServerConfig.statusKey) == 1) {
                            // "SID" is read here as a string, and again below as an object holding
                            // its own "SID" field. If either read fails, the JSONException branch
                            // runs.
                            StringHolder.value = response.getString("SID");
                            prefsEditor = prefs.edit();
                            prefsEditor.putString("remMob", mobNum);
                            // commit writes synchronously, so the number is saved before this
                            // activity finishes.
                            prefsEditor.commit();

                            Intent homeIntent = new Intent(MainActivity.this, HomeActivity.class);
                            homeIntent.putExtra(getString(R.string.userID), mobNum);

                            JSONObject successObj = data.getJSONObject("successMsg");
                            homeIntent.putExtra(getString(R.string.userName), successObj.getString("msg2"));
                            homeIntent.putExtra("arg", response.getJSONObject("SID").getString("SID"));
                            startActivity(homeIntent);
                            // Finishing keeps Back on the home screen from returning to the login
                            // form.
                            finish();
                        } else if (data.getInt(ServerConfig.statusKey) == 0) {
                            String errorCode = data.getString("errorCode");

                            switch (errorCode) {
                                case "HPMA104":
                                    setInputsEnabled(true);
                                    showErrorDialog("Error code HPMA104 - Error while fetching data, please try again after sometime", true);
                                    break;
                                case "HPMAS01":
                                    setInputsEnabled(true);
                                    // A remembered number cannot be edited, so only the MPIN is
                                    // flagged. A typed number may be the wrong field, so both are
                                    // flagged.
                                    if (usingSavedMobile) {
                                        mobileInput.setError(null);
                                        mpinInput.setError(getString(R.string.logError2));
                                    } else {
                                        mobileInput.setError(getString(R.string.logError1));
                                        mpinInput.setError(getString(R.string.logError1));
                                    }
                                    break;
                                default:
                                    setInputsEnabled(true);
                                    showErrorDialog("Error code HPMA110 - Something unexpected happened, please try again after sometime or contact customer care", true);
                                    break;
                            }
                        }
                    } catch (JSONException e) {
                        // A reply missing any expected field ends here. A dialog closes the
                        // activity once OK is pressed.
                        setInputsEnabled(true);
                        showErrorDialog("Error code HPMA5JS - Something unexpected happened, please try again after sometime or contact customer care", true);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progressBar.setVisibility(View.GONE);
                    setInputsEnabled(true);

                    // NoConnectionError is a subclass of Volley's NetworkError, so it must be
                    // tested first. It is the only case whose dialog leaves the activity open.
                    // Error types not listed show nothing.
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
                        Log.e("Parse Error Rspc", error.getCause() + " : " + error.getMessage());
                        showErrorDialog(getString(R.string.VolleyParserError), true);
                    }
                }
            });

            jsObjRequest.setTag(userTag);

            int socketTimeout = ServerConfig.timeoutMs;
            // Zero retries with a 1.0 multiplier give a single attempt that is bounded by
            // timeoutMs.
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1.0f);
            jsObjRequest.setRetryPolicy(policy);
            requestQueue.add(jsObjRequest);

        } catch (JSONException e) {
            // Reached only if the request body cannot be built. The form is restored and the
            // dialog closes the activity.
            progressBar.setVisibility(View.GONE);
            setInputsEnabled(true);
            showErrorDialog("Invalid arguments, please try again", true);
        }


    }


    /**
     * Returns true once the request is queued. With no network, the progress bar is hidden again
     * and the form re-enabled, because the click handler has already disabled it.
     */
    private boolean attemptLogin() {

        progressBar.setVisibility(View.VISIBLE);
        progressBar.requestFocus();
        if (NetworkConnectivityChecker.getInstance(this).isNetworkAvailable()) {
            submitLogin(mobile, mpinHash);
            return true;
        } else {
            progressBar.setVisibility(View.GONE);

            showErrorDialog(getString(R.string.notConnect), false);
            setInputsEnabled(true);
        }

        return false;
    }


    private void cancelPendingRequests() {
        if (requestQueue != null) {
            requestQueue.cancelAll(userTag);
        }
    }

    private boolean isValidMpin(String mpin) {
        // Pattern.matches must match the whole string, so "1234" passes while "12345" and "12a4"
        // fail.
        if (Pattern.matches("[0-9]{4}", mpin)) {
            return true;
        }
        return false;
    }


    private boolean isValidMobile(String mobNum) {
        // Ten digits whose first digit is 6 to 9: "9876543210" passes, "5876543210" and
        // "987654321" fail.
        if (Pattern.matches("[6-9][0-9]{9}", mobNum)) {
            return true;
        }
        return false;
    }

    /**
     * Only the two inputs and the login button are toggled. The register and reset buttons stay
     * usable during a request.
     */
    private void setInputsEnabled(boolean enabled) {
        if (enabled) {
            mobileInput.setEnabled(true);
            mpinInput.setEnabled(true);
            loginButton.setEnabled(true);
        } else {
            mobileInput.setEnabled(false);
            mpinInput.setEnabled(false);
            loginButton.setEnabled(false);
        }
    }

    private void showMoreOptions() {
        MoreOptionsSheetFragment bottomSheetDialog = MoreOptionsSheetFragment.newInstance(this);
        bottomSheetDialog.show(getSupportFragmentManager(), "MoreOptions");
    }

    /**
     * Takes the grid's first three children as CardViews in a fixed order: guest question papers,
     * share, then more options. A child of another type fails the cast. Each card first cancels
     * any login and restores the form.
     */
    private void bindGridCards(GridLayout grid) {
        final int totalCards = 3;

        for (int i = 0; i < totalCards; i++) {
            CardView card = (CardView) grid.getChildAt(i);

            switch (i) {

                case 0:
                    card.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cancelPendingRequests();
                            progressBar.setVisibility(View.GONE);
                            loginButton.setEnabled(true);
                            setInputsEnabled(true);

                            Intent qpIntent = new Intent(MainActivity.this, QpSelectionActivity.class);
                            qpIntent.putExtra(getString(R.string.Utype), "G");
                            startActivity(qpIntent);
                        }
                    });
                    break;

                case 1:
                    card.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cancelPendingRequests();
                            progressBar.setVisibility(View.GONE);
                            loginButton.setEnabled(true);
                            setInputsEnabled(true);
                            shareApp();

                        }
                    });
                    break;

                case 2:
                    card.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cancelPendingRequests();
                            progressBar.setVisibility(View.GONE);
                            loginButton.setEnabled(true);
                            setInputsEnabled(true);
                            showMoreOptions();
                        }
                    });
                    break;
            }
        }
    }

    /**
     * On N and later, fromHtml turns the formatted message into styled text. Appending it to a
     * String keeps only the plain characters. The package name and a second message follow.
     */
    private void shareApp() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");

        String shareBody = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            shareBody += Html.fromHtml(getString(R.string.shareAppMsg, "I"), Html.FROM_HTML_MODE_LEGACY);
        } else {
            shareBody += getString(R.string.shareAppMsg, "I");
        }

        shareBody += getPackageName();


        intent.putExtra(Intent.EXTRA_TEXT, shareBody + " " + getString(R.string.shareAppMsg1));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.shareAppSubject));
        startActivity(Intent.createChooser(intent, getString(R.string.shareAppTitle)));
    }


    /**
     * Skipped once the activity is finishing, since its window may already be going away. The
     * dialog cannot be dismissed by touch. With finishOp true, OK closes the activity. Otherwise
     * OK only closes the dialog.
     */
    private void showErrorDialog(String message, final boolean finishOp) {
        if (!isFinishing()) {
            new AlertDialog.Builder(this).setCancelable(false).setTitle(R.string.app_name).setIcon(R.mipmap.ic_launcher).setMessage(message)
                    .setPositiveButton("OK", finishOp ? new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    } : null)
                    .show();
        }
    }

    /**
     * The soft keyboard is tied to the focused view's window token. With nothing focused, there is
     * nothing to hide.
     */
    public void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The algorithm name comes from a string resource, and the input is encoded with the platform
     * default charset. Each digest byte is masked to 0 to 255 before hex conversion, so negative
     * bytes do not sign-extend. If the algorithm is unavailable, the result is an empty string.
     */
    public String md5(String s) {
        try {
            MessageDigest digest = java.security.MessageDigest.getInstance(getString(R.string.MD5));
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * The MPIN is checked before the mobile number, so when both fail, focus ends on the mobile
     * field. Field errors are cleared only when every check passes. Otherwise the messages set
     * above stay visible.
     */
    private boolean validateInputs() {
        boolean valid = false;

        boolean isMpinEntered = false;
        boolean isMpinValid = false;
        boolean isMobileEntered = false;
        boolean isMobileValid = false;

        if (!mpinInput.getText().toString().trim().isEmpty()) {
            isMpinEntered = true;
            isMpinValid = isValidMpin(mpinInput.getText().toString().trim());
            if (!isMpinValid) {
                mpinInput.setError(getString(R.string.wMpn));
                mpinInput.requestFocus();
            }
        } else {
            mpinInput.setError(getString(R.string.entrPn));
            mpinInput.requestFocus();
        }


        if (!usingSavedMobile) {
            if (!mobileInput.getText().toString().trim().isEmpty()) {
                isMobileEntered = true;
                isMobileValid = isValidMobile(mobileInput.getText().toString());
                if (!isMobileValid) {
                    mobileInput.setError(getString(R.string.wMobN));
                    mobileInput.requestFocus();
                }
            } else {
                mobileInput.setError(getString(R.string.BlMobNo));
                mobileInput.requestFocus();
            }
        } else {
            // The field then holds masked text, which would fail the pattern, so the remembered
            // number is taken as valid without a check.
            isMobileEntered = true;
            isMobileValid = true;
        }


        if (isMobileEntered && isMobileValid && isMpinEntered && isMpinValid) {
            mobileInput.setError(null);
            mpinInput.setError(null);
        }

        valid = isMobileEntered && isMobileValid && isMpinEntered && isMpinValid;

        return valid;
    }

    /**
     * Must run after validateInputs succeeds. It fills mobile and mpinHash, which attemptLogin
     * sends.
     */
    public void prepareCredentials() {
        if (usingSavedMobile) {
            mobile = savedMobile;
        } else {
            mobile = mobileInput.getText().toString();
        }
        mpinHash = md5(mpinInput.getText().toString());
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        prefs = getSharedPreferences("remMob", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        headerText = findViewById(R.id.tvAppHDR);
        rootLayout = findViewById(R.id.root_constraintLayout);
        mobileInput = findViewById(R.id.etHaMob);
        mpinInput = findViewById(R.id.etHaMpin);
        registerButton = findViewById(R.id.btnReg);
        loginButton = findViewById(R.id.btmLogin);
        resetMpinButton = findViewById(R.id.btnResetMpin);
        progressBar = findViewById(R.id.pbMaLp);
        mainGrid = findViewById(R.id.glMaMainWg);


        Typeface myfont = Typeface.createFromAsset(getAssets(), "fonts/FFF_Tusj.ttf");
        headerText.setTypeface(myfont);

        // If masking throws, usingSavedMobile stays false and the field stays editable, so the
        // user types the number as on a first launch.
        if (prefs.contains("remMob")) {
            savedMobile = prefs.getString("remMob", null);

            MobileNumberUtils formatter = new MobileNumberUtils();

            try {
                String maskedMobile = formatter.maskMobileNumber(savedMobile);
                mobileInput.setText(maskedMobile);
                // Blocks taps from focusing the field, so the masked text cannot be edited.
                mobileInput.setFocusableInTouchMode(false);
                usingSavedMobile = true;
            } catch (ValidationException e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }

        }

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();

                // The order matters. Credentials are read before the inputs are disabled, and the
                // form is disabled before the request is queued, so a second tap cannot send a
                // duplicate.
                if (validateInputs()) {
                    prepareCredentials();

                    setInputsEnabled(false);

                    attemptLogin();
                }
            }
        });


        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancels the login and resets the form before opening another screen, so no reply
                // can arrive for a form the user has left.
                cancelPendingRequests();
                progressBar.setVisibility(View.GONE);
                loginButton.setEnabled(true);
                setInputsEnabled(true);


                Intent iReg = new Intent(MainActivity.this, RegisterActivity.class);
                startActivity(iReg);

            }
        });

        resetMpinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelPendingRequests();
                progressBar.setVisibility(View.GONE);
                loginButton.setEnabled(true);
                setInputsEnabled(true);

                Intent iMpinReset = new Intent(MainActivity.this, MpinResetActivity.class);
                startActivity(iMpinReset);
            }
        });

        bindGridCards(mainGrid);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queue after cancelling ends its worker threads along with the activity.
        cancelPendingRequests();
        if (requestQueue != null) {
            requestQueue.stop();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // No reply is wanted once the screen is no longer visible.
        cancelPendingRequests();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Also covers a dialog or another activity coming to the front.
        cancelPendingRequests();
        // A cancelled login gets no reply, so the form is given back here.
        progressBar.setVisibility(View.GONE);
        setInputsEnabled(true);
    }
}
