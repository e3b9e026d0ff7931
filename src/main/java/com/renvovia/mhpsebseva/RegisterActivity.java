package com.renvovia.mhpsebseva;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * New user registration, in MpinResetActivity's manner:
 * 1. Enter mobile number: the server checks that it is not registered yet and sends an OTP
 * 2. Enter the OTP sent to the mobile
 * 3. Enter name, MPIN and confirm MPIN; the MPIN is sent as md5
 */
public class RegisterActivity extends AppCompatActivity {
    private EditText mobileEditText, otpEditText, nameEditText, mpinEditText, confirmMpinEditText;
    private RelativeLayout submitMobileLayout, verifyOtpLayout, setMpinLayout;
    private ProgressBar progressBar;
    private RequestQueue requestQueue;
    private String mobileNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        mobileEditText = findViewById(R.id.etRgMob);
        otpEditText = findViewById(R.id.etRgOtp);
        nameEditText = findViewById(R.id.etRgName);
        mpinEditText = findViewById(R.id.etRgMpin);
        confirmMpinEditText = findViewById(R.id.etRgCMpin);
        submitMobileLayout = findViewById(R.id.rlRgSubMob);
        verifyOtpLayout = findViewById(R.id.rlRgVfOtp);
        setMpinLayout = findViewById(R.id.rlRgSetMpin);
        progressBar = findViewById(R.id.pbRg);

        ((Button) findViewById(R.id.btnRgSubMob)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mobileNumber = mobileEditText.getText().toString().trim();
                if (Pattern.matches("[6-9][0-9]{9}", mobileNumber)) {
                    checkUser();
                } else {
                    mobileEditText.setError(getString(R.string.wMobN));
                }
            }
        });

        ((Button) findViewById(R.id.btnRgVfOtp)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String otp = otpEditText.getText().toString().trim();
                if (otp.length() == 6) {
                    verifyOtp(otp);
                } else {
                    otpEditText.setError(getString(R.string.MpRerrMsg2));
                }
            }
        });

        ((Button) findViewById(R.id.btnRgSubmit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameEditText.getText().toString().trim();
                String mpin = mpinEditText.getText().toString().trim();
                if (name.isEmpty()) {
                    nameEditText.setError(getString(R.string.rgErrName));
                } else if (!Pattern.matches("[0-9]{4}", mpin)) {
                    mpinEditText.setError(getString(R.string.wMpn));
                } else if (!mpin.equals(confirmMpinEditText.getText().toString().trim())) {
                    confirmMpinEditText.setError(getString(R.string.MpRerr7));
                } else {
                    registerUser(name, mpin);
                }
            }
        });
    }

    private void checkUser() {
        post(ServerConfig.ckUserUrl, new String[]{mobileNumber}, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (isStatus(response, "T")) {
                    post(ServerConfig.sndOtpUrl, new String[]{mobileNumber}, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (isStatus(response, "T")) {
                                submitMobileLayout.setVisibility(View.GONE);
                                verifyOtpLayout.setVisibility(View.VISIBLE);
                                Toast.makeText(getApplicationContext(), "Please enter OTP sent to entered mobile number", Toast.LENGTH_LONG).show();
                            } else if (isStatus(response, "F")) {
                                showMessage(getString(R.string.MpRerrMsg11, response.optString("errorMsg")), false);
                            }
                        }
                    });
                } else if (isStatus(response, "F")) {
                    showMessage(getString(R.string.MpRerrMsg11, response.optString("errorMsg")), false);
                }
            }
        });
    }

    private void verifyOtp(String otp) {
        post(ServerConfig.vfyOtpUrl, new String[]{mobileNumber, otp}, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (isStatus(response, "T")) {
                    verifyOtpLayout.setVisibility(View.GONE);
                    setMpinLayout.setVisibility(View.VISIBLE);
                } else if (isStatus(response, "W")) {
                    otpEditText.setError(getString(R.string.MpRerrMsg13));
                } else if (isStatus(response, "E")) {
                    showMessage(getString(R.string.MpRerrMsg15), true);
                }
            }
        });
    }

    private void registerUser(String name, String mpin) {
        post(ServerConfig.regUserUrl, new String[]{mobileNumber, name, MpinResetActivity.md5(mpin)}, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (isStatus(response, "T")) {
                    showMessage(getString(R.string.rgSucMsg), true);
                } else if (isStatus(response, "F")) {
                    showMessage(getString(R.string.MpRerrMsg11, response.optString("errorMsg")), true);
                }
            }
        });
    }

    private boolean isStatus(JSONObject response, String status) {
        return response.optString(ServerConfig.statusKey).equals(status);
    }

    /**
     * Posts args as arg1, arg2, ... and hands the reply on; the inputs stay disabled meanwhile.
     */
    private void post(String url, String[] args, final Response.Listener<JSONObject> listener) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        JSONObject params = new JSONObject();
        try {
            for (int i = 0; i < args.length; i++) {
                params.put("arg" + (i + 1), args[i]);
            }
        } catch (JSONException ignored) {
        }
        Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                setBusy(false);
                // A "0" status (server error) is told here for every step; the others are the caller's.
                if (isStatus(response, "0")) {
                    showMessage("Error code " + response.optString("errorCode") + "- please try again after sometime or if issues persists, contact to customer care", true);
                } else {
                    listener.onResponse(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                setBusy(false);
                showMessage(getString(R.string.VolleyNetworkError), false);
            }
        });
        request.setTag("RGRQ");
        request.setRetryPolicy(new DefaultRetryPolicy(ServerConfig.timeoutMs, 0, 1.0f));
        requestQueue.add(request);
        setBusy(true);
    }

    private void setBusy(boolean busy) {
        progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        for (View view : new View[]{mobileEditText, otpEditText, nameEditText, mpinEditText, confirmMpinEditText}) {
            view.setEnabled(!busy);
        }
    }

    private void showMessage(String message, final boolean shouldFinish) {
        if (!isFinishing()) {
            new AlertDialog.Builder(this).setCancelable(false).setTitle(R.string.app_name).setIcon(R.mipmap.ic_launcher)
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.OK), (!shouldFinish) ? null : new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
        }
    }

    @Override
    protected void onDestroy() {
        if (requestQueue != null) {
            requestQueue.cancelAll("RGRQ");
            requestQueue.stop();
        }
        super.onDestroy();
    }
}
