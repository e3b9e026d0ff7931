/*
 * Collects an advance amount for a consumer and starts PGActivity with it. The consumer id and
 * name arrive as extras and fill the form. Submit runs startPayment, which needs READ_PHONE_STATE.
 * With that permission it picks a device identifier and checks that the amount and its
 * confirmation are valid whole numbers and equal. Only then does it start PGActivity with type "M"
 * and close this screen. Without the permission it asks for it, and onRequestPermissionsResult
 * retries startPayment once the permission is granted, or offers another request through a
 * snackbar.
 */
package com.renvovia.mhpsebseva;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

public class PayAdvBillActivity extends AppCompatActivity {

    EditText conIdEdit, nameEdit, amountEdit, confirmAmountEdit;
    private Button submitButton;
    private String conId;
    private String customerName;

    private boolean hasPhoneStatePermission() {
        int perState = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
        return perState == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Builds the identifier before the amounts are checked, so a mismatch costs nothing but the
     * lookup. The gateway screen starts only when amountsMatch returns true.
     */
    private void startPayment() {
        if (hasPhoneStatePermission()) {
            String imeiStr;
            // On Android 10 (Q) and later the ANDROID_ID setting is used. Earlier versions use the
            // telephony device id and fall back to ANDROID_ID when that id is null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                imeiStr = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            } else {
                TelephonyManager telephonyManager =
                        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager.getDeviceId() != null) {
                    imeiStr = telephonyManager.getDeviceId();
                } else {
                    imeiStr = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                }
            }
            if (amountsMatch()) {
                Intent PGIntent = new Intent(PayAdvBillActivity.this, PGActivity.class);
                // The consumer id is sent as typed, while the amount is trimmed. No email or
                // mobile extra is put, so PGActivity reads null for both.
                PGIntent.putExtra( "ConId", conIdEdit.getText().toString());
                PGIntent.putExtra("amt", amountEdit.getText().toString().trim());
                PGIntent.putExtra("type", "M");
                PGIntent.putExtra("imei", imeiStr);
                startActivity(PGIntent);
                // Closing the form means back from the gateway screen does not return to it.
                finish();
            }
        } else {
            // still flag invalid amounts on the fields
            amountsMatch();
            if (!this.isFinishing()) {
                new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle(R.string.app_name)
                        .setIcon(R.mipmap.ic_launcher)//app icon
                        .setMessage(getString(R.string.per_error_2) + getString(R.string.MsgRePer))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                requestPermissions();
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Request code 200 is the one that onRequestPermissionsResult matches.
     */
    private void requestPermissions() {
        ActivityCompat.requestPermissions(PayAdvBillActivity.this,
                new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET}, 200);
    }

    /**
     * The && skips the confirmation field when the amount is invalid. validateField rewrites both
     * fields to their rounded text first, so "100.4" and "100" both become "100" and match.
     */
    private boolean amountsMatch() {
        if (validateField(amountEdit) && validateField(confirmAmountEdit)) {
            if (amountEdit.getText().toString().trim().equals(confirmAmountEdit.getText().toString().trim())) {
                return true;
            } else {
                confirmAmountEdit.setError(getString(R.string.PAdBerrMsg11));
                confirmAmountEdit.requestFocus();
                return false;
            }
        }
        return false;
    }

    /**
     * Trims the text and rounds it with "%.0f", which rounds half up. "99.5" becomes "100" and
     * "0.4" becomes "0". The rounded text is written back into the field. Empty text gets error
     * PAderrMsg20, and a result of "0" gets PAderrMsg15. In both cases the field takes focus and
     * the method returns false.
     */
    private boolean validateField(EditText editText) {
        String amountStr = editText.getText().toString().trim();
        if (!amountStr.isEmpty()) {
            try {
                amountStr = String.format("%.0f", Double.parseDouble(amountStr)); //round to zero decimal
            } catch (NumberFormatException e) {
                // Text that is no number, such as a lone ".", counts as no amount.
                amountStr = "0";
            }
            editText.setText(amountStr);
            if (!amountStr.equals("0")) {
                return true;
            } else {
                editText.setError(getString(R.string.PAderrMsg15));
                editText.requestFocus();
            }
        } else {
            editText.setError(getString(R.string.PAderrMsg20));
            editText.requestFocus();
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_adv_bill);

        conId = getIntent().getStringExtra("ConId");
        customerName = getIntent().getStringExtra("CName");

        conIdEdit = findViewById(R.id.etPAdBCID);
        nameEdit = findViewById(R.id.etPAdBCName);
        amountEdit = findViewById(R.id.etPAdBAdAmt);
        confirmAmountEdit = findViewById(R.id.etPAdBAdCAmt);

        conIdEdit.setText(conId);
        nameEdit.setText(customerName);

        // add Advance amount
        submitButton = findViewById(R.id.btnPAdBSubmit);
        Toolbar toolbar =  findViewById(R.id.tbPAdB1);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        //onClickListener for submit button
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPayment();
            }
        });
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 200 :
                // check whether phone state permission granted or not
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)  {
                    startPayment();
                } else {
                    // The snackbar's OK asks again, so a denial can be retried without pressing
                    // submit.
                    Snackbar.make(confirmAmountEdit, R.string.MsgReqAllPer, Snackbar.LENGTH_LONG)
                            .setAction("OK",new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    requestPermissions();
                                }
                            })
                            .show();
                }
        }
    }
}
