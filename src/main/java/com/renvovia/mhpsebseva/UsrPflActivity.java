/*
 * Shows the user's name and mobile number from launch extras and lets the user change their MPIN.
 * The reset button swaps the details panel for the MPIN form. The submit button runs validateForm
 * and, only if it passes, submitChange, which hands the mobile number and PINs to changeMpin.
 * changeMpin hashes both PINs with md5, posts them with the session cookie, and disables the form
 * until a response or error re-enables it. Outcomes go through showMessage, which finishes the
 * screen on success and on auth or server errors, but keeps it open for a PIN mismatch or a
 * connection problem.
 */
package com.renvovia.mhpsebseva;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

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

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UsrPflActivity extends AppCompatActivity {
    EditText mobileField,usernameField,currentMpinField, newMpinField,confirmMpinField;
    Button resetPassButton,newMpinButton;
    LinearLayout detailsLayout,resetPassLayout;
    ProgressBar progressBar;
    RequestQueue requestQueue;

    String mpinText = "",responsePrefix = "SoapResult ";
    /**
     * Locks or unlocks the three MPIN fields and the submit button together. The form stays locked
     * while a request is in flight, so it cannot be submitted twice.
     */
    private void setFormDisabled(boolean disable){
        if(disable){
            currentMpinField.setEnabled(false);
            newMpinField.setEnabled(false);
            confirmMpinField.setEnabled(false);
            newMpinButton.setEnabled(false);
        } else{
            currentMpinField.setEnabled(true);
            newMpinField.setEnabled(true);
            confirmMpinField.setEnabled(true);
            newMpinButton.setEnabled(true);
        }
    }
    /**
     * The confirm field is sent as the new MPIN. validateForm has already required it to equal the
     * new field, so both hold the same value. The mobile field serves as the user id.
     */
    private void submitChange() {

        changeMpin(mobileField.getText().toString().trim(),
                currentMpinField.getText().toString().trim(),
                confirmMpinField.getText().toString().trim());




    }
    /**
     * Builds the JSON body from the user id, the MD5 hex of both PINs, and StringHolder.value
     * under arg5, then queues a POST to ServerConfig.mpResetUrl. The queue is created on first use
     * and stopped in onDestroy.
     */
    private void changeMpin(String userId, String currentMpin, String newMpin) {
         if (requestQueue == null) {
             requestQueue = Volley.newRequestQueue(UsrPflActivity.this);
         }

           JSONObject jsonObject = new JSONObject();
           try {
               jsonObject.put("arg0", userId);
               jsonObject.put("arg1",md5(currentMpin));
               jsonObject.put("arg2",md5(newMpin));
               jsonObject.put("arg5", StringHolder.value);

               Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, ServerConfig.mpResetUrl, jsonObject, new Response.Listener<JSONObject>() {
                   @Override
                   public void onResponse(JSONObject response) {

                       // Both listeners hide the progress bar and re-enable the form first, so the
                       // form is usable again whatever the outcome.
                       progressBar.setVisibility(View.GONE);
                           setFormDisabled(false);

                           try {
                               String status = response.getString("status");
                               // "T" means success and closes the screen. "F", "N" and "0" are
                               // treated as a wrong current MPIN and keep the form open for
                               // another try. Any other value closes the screen with a generic
                               // message.
                               switch (status) {
                                   case "T":
                                        showMessage("MPin changed successfully",true);
                                       break;
                                   case "F":
                                   case "N":
                                   case "0":
                                        showMessage("MPin mismatched, please try again",false);
                                        setFormDisabled(false);
                                        break;
                                   default:
                                       showMessage("Something unexpected happened, please try again after sometime",true);
                                       break;
                               }
                           } catch (JSONException e) {
                               // Reached when the response has no "status" key.
                               showMessage("Error code : " + "HPMA05J" + " - " +", Please try again after sometime or if issue persists, contact to customer care",true);
                           }

                   }
               }, new Response.ErrorListener() {
                   @Override
                   public void onErrorResponse(VolleyError error) {
                       progressBar.setVisibility(View.GONE);
                           setFormDisabled(false);

                           // Connection, timeout, network and parse errors keep the screen open so
                           // the user can resubmit. Auth and server errors finish it on OK.
                           if (error instanceof NoConnectionError) {
                               showMessage(getString(R.string.VolleyNoConnectionError),false);
                           } else if (error instanceof TimeoutError) {
                               showMessage(getString(R.string.VolleyTimeoutError),false);
                           } else if (error instanceof AuthFailureError) {
                               showMessage(getString(R.string.VolleyAuthFailureError),true);

                           } else if (error instanceof ServerError) {
                               showMessage(getString(R.string.VolleyServerError),true);
                           } else if (error instanceof NetworkError) {
                               showMessage(getString(R.string.VolleyNetworkError),false);
                           } else if (error instanceof ParseError) {
                               showMessage(getString(R.string.VolleyParserError),false);
                       }


                   }
               }) {
                   // Replaces the request headers with a single Cookie header that carries
                   // ServerConfig.sessionCookie as the PHPSESSID session cookie.
                   @Override
                   public Map<String, String> getHeaders() {
                       Map<String, String> params = new HashMap<>();
                       params.put("Cookie", "PHPSESSID=" + ServerConfig.sessionCookie);
                       return params;
                   }
               };
               request.setTag("RSMP");
               // One attempt bounded by ServerConfig.timeoutMs; a failure goes straight to the
               // error listener with no automatic retry.
               request.setRetryPolicy(new DefaultRetryPolicy(ServerConfig.timeoutMs,0,1.0F));

               requestQueue.add(request);
               // The progress bar and form lock apply only after the request is queued, so a
               // JSONException while building the body leaves the form usable.
               progressBar.setVisibility(View.VISIBLE);
               setFormDisabled(true);
           } catch (JSONException e) {
               showMessage("Error code " + "HPMA01J" + " - Could not form data, please try again after sometime or if issues persists, get in touch with customer care" ,true);

           }



    }
    /**
     * With finish true, OK closes the activity; otherwise OK has no listener and only dismisses
     * the dialog. Nothing is shown once the activity is finishing.
     */
    private void showMessage(String msg, final boolean finish){
        if(!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(R.string.app_name)
                    .setIcon(R.mipmap.ic_launcher)
                    .setMessage(msg)
                    .setPositiveButton("OK", finish ? new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    } : null)
                    .show();
        }
    }
    /**
     * Hides the profile details, shows the MPIN form and puts the cursor in the current MPIN
     * field.
     */
    private void showResetPassLayout(){
        detailsLayout.setVisibility(View.GONE);
        resetPassLayout.setVisibility(View.VISIBLE);
        currentMpinField.requestFocus();

    }
    /**
     * Returns false and sets an error marker when the trimmed text is empty or the field is
     * shorter than 4 characters. For example, "123" gives "<label> must be 4 digits". Only the
     * empty case moves focus to the field.
     */
    private boolean validateField(EditText field, String errorMessage){

        if(field.getText().toString().trim().isEmpty()){
            field.setError("Please enter "+errorMessage);
            field.requestFocus();
            return false;
        } else{
            int length = field.length();
            if (length < 4){
                field.setError(errorMessage+ " must be 4 digits");


                return false;
            } else{
                return true;
            }
        }
    }
    private boolean validateForm(){
        // All three fields are checked before any result is used, so every empty field gets its
        // marker. The current-MPIN check runs last, so its requestFocus wins when that field is
        // empty.
        boolean confirmPass = validateField(confirmMpinField, getString(R.string.CnfMPIN)) ;
        boolean newPass = validateField(newMpinField,getString(R.string.NewMPIN));
        boolean oldPass = validateField(currentMpinField,getString(R.string.CrntMPIN));
     // Once every field passes, the new MPIN must differ from the current one and match the
     // confirmation, compared after trimming. For example, current 1234, new 5678 and confirm 5678
     // passes, while new 1234 is rejected as unchanged.
     if(oldPass && newPass && confirmPass){
         if(currentMpinField.getText().toString().trim().equals(newMpinField.getText().toString().trim())){
             newMpinField.setError("Old and new MPIN cannot be same");
             newMpinField.requestFocus();
             return false;
         } else{
             if(newMpinField.getText().toString().trim().equals(confirmMpinField.getText().toString().trim())){
                 return true;
             } else{
                 confirmMpinField.setError("New and Confirm MPIN does not match");
                 confirmMpinField.requestFocus();
                 return false;
             }
         }

     } else if(!confirmPass || !newPass || !oldPass){
         return false;
     }else{
         return true;
     }


    }
    /**
     * Hashes the string's bytes in the platform default charset with MD5. Each digest byte is
     * masked with 0xFF before hex conversion, which turns a signed byte such as -1 into 255 and
     * appends "ff". If MD5 is unavailable, it prints the stack trace and returns an empty string.
     */
    public String md5(String pass) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(pass.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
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
     * Back, and the toolbar arrow that calls this method, ask for confirmation first: YES finishes
     * the activity and NO only dismisses the dialog.
     */
    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.app_name)
                .setIcon(R.mipmap.ic_launcher)
                .setMessage("Do you really want to go back?")
                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }

                })
                .setNegativeButton("NO",null)
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usr_pfl);

        mobileField = (EditText) findViewById(R.id.etUsrPflMob);
        usernameField = (EditText) findViewById(R.id.etUsrPflUN);
        resetPassButton = (Button) findViewById(R.id.btnUPResetPass1);
        newMpinButton = (Button) findViewById(R.id.btnUPNewMPin);
        detailsLayout = (LinearLayout) findViewById(R.id.llUsrPflDetails);
        resetPassLayout = (LinearLayout) findViewById(R.id.llResetPassDialog);
        currentMpinField = (EditText) findViewById(R.id.etUPCrntPass);
        newMpinField = (EditText) findViewById(R.id.etUPNewMPin);
        confirmMpinField = (EditText) findViewById(R.id.etUPCMPin);
        progressBar = (ProgressBar) findViewById(R.id.pbRMpRe);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tbUsrPfl);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The uName and uId extras fill the profile fields, and uId is what submitChange later
        // sends as the user id.
        usernameField.setText(getIntent().getStringExtra("uName"));
        mobileField.setText(getIntent().getStringExtra("uId"));
        resetPassButton.requestFocus();
        resetPassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showResetPassLayout();

            }
        });
        newMpinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(validateForm()){
                    submitChange();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The queue exists only if a change was submitted, because changeMpin creates it on first
        // use.
        if (requestQueue != null) {
            requestQueue.stop();
        }
        super.onDestroy();
    }
}
