/*
 * Shows a consumer's dashboard. On each refresh it posts the consumer and user IDs from the
 * launching Intent to the outstanding-amount endpoint, then fills in the bill amount, the due date
 * and the pay button from the JSON reply. The pay button leads either to an advance-payment screen
 * or, after a phone-state permission check, to a payment screen that receives a device identifier.
 * Drawer items, cards and grid tiles open complaint, history and profile screens. A confirmed
 * logout posts to the logout endpoint and sends a local "event_logout" broadcast that closes this
 * and any other registered screens. The loggingOut flag blocks most navigation while logout is
 * pending, and resumeRefresh decides whether the next onResume fetches again.
 */
package com.renvovia.mhpsebseva;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.gridlayout.widget.GridLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Static, so it is shared by every instance in the process and survives recreation. It starts
     * at 0, so the first back press only warns.
     */
    private static long lastBackPressTime;
    /**
     * Null until fetchOutstanding or logout runs; cancelRequests and onDestroy both check for null
     * before using it.
     */
    RequestQueue requestQueue;
    String emptyText = "";
    /**
     * Holds the last nonzero amount text from the server, such as "1520". It stays empty when
     * nothing is due, and startPayment passes it as "amt".
     */
    String amountDue = "";
    private DrawerLayout drawerLayout;
    private TextView userNameText;
    private TextView consumerIdText;
    private TextView billAmountText;
    private TextView dueDateText;
    private Button payNowButton;
    private GridLayout mainGrid;
    private GridLayout historyGrid;
    private ProgressBar osLoadingBar;
    private CardView regCompCard;
    private CardView viewCompCard;
    private ProgressBar refreshBar;
    /**
     * Starts true so the first onResume fetches the bill. It is cleared after each fetch and set
     * again only when the pay button is used, so returning from history, complaint or profile
     * screens does not fetch again.
     */
    private boolean resumeRefresh = true;
    /**
     * True from the moment the logout request is queued until either of its listeners runs; click
     * handlers and drawer items check it and do nothing while it is set.
     */
    private boolean loggingOut = false;
    /**
     * Created in logout and dismissed by its response and error listeners; null before any logout.
     */
    private Snackbar logoutSnackbar;
    /**
     * Registered in onCreate for the local "event_logout" action and removed in onDestroy. On
     * receipt it opens MainActivity and closes the dashboard, including when this activity sent
     * the broadcast itself.
     */
    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent intent2 = new Intent(DashboardActivity.this, MainActivity.class);
            startActivity(intent2);
            finish();
        }
    };

    /**
     * Builds a non-cancelable dialog from the cad_yn layout, so only its OK button closes it.
     */
    private void showAboutDialog() {
        ViewGroup viewGroup = (ViewGroup) findViewById(android.R.id.content);
        // Inflating against the content view with attachToRoot false lets the layout's root
        // parameters resolve without adding it to the screen; the builder adds it instead.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.cad_yn, viewGroup, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        builder.setCancelable(false);
        builder.setIcon(R.mipmap.ic_launcher);
        final AlertDialog createNewDialog = builder.create();
        TextView headerText = (TextView) dialogView.findViewById(R.id.msgHdr);
        TextView messageText = (TextView) dialogView.findViewById(R.id.msgTxt);
        headerText.setText("Official App of Example Power Co");
        messageText.setText("V2.0.7");
        ((ImageView) dialogView.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.ic_launcher);
        ((Button) dialogView.findViewById(R.id.buttonOk)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createNewDialog.dismiss();
            }
        });
        // Set before show so the dialog's window opens and closes with this animation style.
        createNewDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        // Skips showing once finish() has been called, so no dialog is attached to a closing
        // activity.
        if (!isFinishing()) {
            createNewDialog.show();
        }
    }

    /**
     * Cancels only requests tagged "LGDA", which in this class means the logout request. It does
     * nothing when the queue has not been built yet.
     */
    private void cancelRequests() {
        RequestQueue queue = this.requestQueue;
        if (queue != null) {
            queue.cancelAll("LGDA");
        }
    }

    /**
     * Checks READ_PHONE_STATE alone; startPayment reads a device identifier only when this returns
     * true.
     */
    private boolean hasPhonePermission() {
        return ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Uses the same non-cancelable pattern as showAboutDialog, but all text comes from the cad_cu
     * layout; only the icon and the OK button are set here.
     */
    private void showContactDialog() {
        ViewGroup viewGroup = (ViewGroup) findViewById(android.R.id.content);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.cad_cu, viewGroup, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        builder.setCancelable(false);
        builder.setIcon(R.mipmap.ic_launcher);
        final AlertDialog createNewDialog = builder.create();
        ((ImageView) dialogView.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.ic_launcher);
        ((Button) dialogView.findViewById(R.id.buttonOk)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createNewDialog.dismiss();
            }
        });
        createNewDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        if (!isFinishing()) {
            createNewDialog.show();
        }
    }

    /**
     * Trimmed so that the pay button handler's comparison with the NoOsAmt string matches the text
     * set by the zero-amount branch of fetchOutstanding.
     */
    private String getBillAmountText() {
        return this.billAmountText.getText().toString().trim();
    }

    /**
     * Read from the launching Intent on every call rather than cached, like the other getters; it
     * returns null when the extra is absent.
     */
    private String getConsumerId() {
        return getIntent().getStringExtra("conID");
    }

    /**
     * Passes the consumer ID as args[0] and the user ID as args[1], the order fetchOutstanding
     * expects.
     */
    private void fetchBillInfo() {
        fetchOutstanding(getConsumerId(), getUserID());
    }

    private String getUserID() {
        return getIntent().getStringExtra("userID");
    }

    private String getConsumerName() {
        return getIntent().getStringExtra("conName");
    }

    /**
     * Expects at least two arguments. With fewer, ArrayIndexOutOfBoundsException is thrown before
     * any request is built.
     */
    private void fetchOutstanding(String... args) {
        // One queue, made on the first call, serves the bill fetches and the logout.
        if (this.requestQueue == null) {
            this.requestQueue = Volley.newRequestQueue(this);
        }
        JSONObject params = new JSONObject();
        try {
            params.put("arg1", args[0]);
            params.put("arg2", args[1]);
            params.put("arg5", StringHolder.value);
            final String description = args[0] + ", " + args[1];
            // This request carries no tag, so cancelAll("LGDA") in
            // cancelRequests does not reach it.
            Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, ServerConfig.osAmtUrl, params, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Hides the spinner first, so every outcome below, including a parse failure,
                    // leaves it hidden.
                    DashboardActivity.this.osLoadingBar.setVisibility(View.GONE);
                    try {
                        // "X" in key "1" marks an error reply whose message is in key "0"
                        if (!response.getString("1").equals("X")) {
                            // Key "6" holds the amount and key "5" the due date. A missing key
                            // throws JSONException and ends in the generic error dialog.
                            String amount = response.getString("6");
                            // Only the exact text "0" counts as nothing due. "0.00" would be shown
                            // as an amount.
                            // an amount of "0" means nothing is outstanding
                            if (!amount.equals("0")) {
                                // Example: an amount of "1520" shows the Bamt label followed by
                                // "1520/-", and the due date from key "5" follows the DuDt label.
                                DashboardActivity.this.amountDue = amount;
                                DashboardActivity.this.billAmountText.setText(DashboardActivity.this.getString(R.string.Bamt) + DashboardActivity.this.amountDue + "/-");
                                DashboardActivity.this.dueDateText.setText(DashboardActivity.this.getString(R.string.DuDt) + response.getString("5"));
                                DashboardActivity.this.payNowButton.setEnabled(true);
                                DashboardActivity.this.payNowButton.setVisibility(View.VISIBLE);
                                return;
                            }
                            // When nothing is due, the label becomes exactly NoOsAmt, which the
                            // pay button handler checks to route to advance payment. The button is
                            // relabelled btnlbl1, and the due date line is cleared and then
                            // replaced by the bdAMsg1 text.
                            DashboardActivity.this.billAmountText.setText(DashboardActivity.this.getString(R.string.NoOsAmt));
                            DashboardActivity.this.dueDateText.setText("");
                            DashboardActivity.this.payNowButton.setText(DashboardActivity.this.getString(R.string.btnlbl1));
                            DashboardActivity.this.dueDateText.setText(DashboardActivity.this.getString(R.string.bdAMsg1));
                            // Both branches enable the button, which onResume disabled before the
                            // fetch.
                            DashboardActivity.this.payNowButton.setEnabled(true);
                            DashboardActivity.this.payNowButton.setVisibility(View.VISIBLE);
                            return;
                        }
                        // For a server-reported error, its own message is shown, and OK closes the
                        // dashboard.
                        DashboardActivity.this.showErrorDialog(response.getString("0"), true);
                    } catch (JSONException ignored) {
                        DashboardActivity.this.showErrorDialog("Could not read data, please try again after sometime", true);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Every branch passes true, so OK on any of these dialogs closes the
                    // dashboard. A VolleyError of a type not listed hides the spinner and shows
                    // nothing.
                    DashboardActivity.this.osLoadingBar.setVisibility(View.GONE);
                    // In Volley, NoConnectionError is a subclass of NetworkError, so it must be
                    // tested before the NetworkError branch or it would get the generic network
                    // message.
                    if (error instanceof NoConnectionError) {
                        DashboardActivity.this.showErrorDialog(DashboardActivity.this.getString(R.string.VolleyNoConnectionError), true);
                    } else if (error instanceof TimeoutError) {
                        DashboardActivity.this.showErrorDialog(DashboardActivity.this.getString(R.string.VolleyTimeoutError), true);
                    } else if (error instanceof AuthFailureError) {
                        DashboardActivity.this.showErrorDialog(DashboardActivity.this.getString(R.string.VolleyAuthFailureError), true);
                    } else if (error instanceof ServerError) {
                        DashboardActivity.this.showErrorDialog(DashboardActivity.this.getString(R.string.VolleyServerError), true);
                    } else if (error instanceof NetworkError) {
                        DashboardActivity.this.showErrorDialog(DashboardActivity.this.getString(R.string.VolleyNetworkError), true);
                    } else if (error instanceof ParseError) {
                        DashboardActivity.this.showErrorDialog(DashboardActivity.this.getString(R.string.VolleyParserError), true);
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    // The session cookie is the only header; its name, prefix and value all come
                    // from ServerConfig.
                    headers.put(ServerConfig.cookieHeader, ServerConfig.sessionCookiePrefix + ServerConfig.sessionCookie);
                    return headers;
                }
            };
            // Zero retries and a backoff multiplier of 1.0 mean a single attempt, abandoned after
            // ServerConfig.timeoutMs.
            request.setRetryPolicy(new DefaultRetryPolicy(ServerConfig.timeoutMs, 0, 1.0f));
            this.requestQueue.add(request);
            // Volley posts its listeners to the main thread, so they run only after this method
            // returns, and the bar shown here is always the one they hide.
            this.osLoadingBar.setVisibility(View.VISIBLE);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Posts the user ID to the logout endpoint and blocks the screen until a reply arrives. The
     * flag, drawer state and snackbar set at the end are reset by both listeners.
     */
    private void logout() {
        if (this.requestQueue == null) {
            this.requestQueue = Volley.newRequestQueue(this);
        }
        RequestQueue queue = this.requestQueue;
        JSONObject params = new JSONObject();
        try {
            params.put("arg1", getUserID());
            params.put("arg5", StringHolder.value);
            Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, ServerConfig.logoutUrl, params, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Resets the blocked state first, whatever the reply. This runs on the main
                    // thread after logout has returned, so logoutSnackbar is already assigned.
                    DashboardActivity.this.drawerLayout.setEnabled(true);
                    DashboardActivity.this.logoutSnackbar.dismiss();
                    DashboardActivity.this.refreshBar.setVisibility(View.GONE);
                    DashboardActivity.this.loggingOut = false;
                    try {
                        String status = response.getString("status");
                        // A status of "0" or "1" counts as logged out. Any other status, or a
                        // missing key, just returns the user to the usable dashboard.
                        if (status.equals("0") || status.equals("1")) {
                            // The local broadcast reaches every registered "event_logout"
                            // receiver, including this activity's own, which opens MainActivity.
                            LocalBroadcastManager.getInstance(DashboardActivity.this).sendBroadcast(new Intent("event_logout"));
                            Toast.makeText(DashboardActivity.this, DashboardActivity.this.getString(R.string.LgScMsg1), Toast.LENGTH_SHORT).show();
                            DashboardActivity.this.finish();
                        }
                    } catch (JSONException ignored) {
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Connection, timeout, network and parse failures pass false, so OK only
                    // dismisses and the user can try again. Auth and server failures pass true and
                    // close the dashboard.
                    DashboardActivity.this.drawerLayout.setEnabled(true);
                    DashboardActivity.this.logoutSnackbar.dismiss();
                    DashboardActivity.this.refreshBar.setVisibility(View.GONE);
                    DashboardActivity.this.loggingOut = false;
                    if (error instanceof NoConnectionError) {
                        DashboardActivity.this.showErrorDialog(DashboardActivity.this.getString(R.string.VolleyNoConnectionError), false);
                    } else if (error instanceof TimeoutError) {
                        DashboardActivity.this.showErrorDialog(DashboardActivity.this.getString(R.string.VolleyTimeoutError), false);
                    } else if (error instanceof AuthFailureError) {
                        DashboardActivity.this.showErrorDialog(DashboardActivity.this.getString(R.string.VolleyAuthFailureError), true);
                    } else if (error instanceof ServerError) {
                        DashboardActivity.this.showErrorDialog(DashboardActivity.this.getString(R.string.VolleyServerError), true);
                    } else if (error instanceof NetworkError) {
                        DashboardActivity.this.showErrorDialog(DashboardActivity.this.getString(R.string.VolleyNetworkError), false);
                    } else if (error instanceof ParseError) {
                        DashboardActivity.this.showErrorDialog(DashboardActivity.this.getString(R.string.VolleyParserError), false);
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    // Unlike fetchOutstanding, the header name and cookie prefix are literals
                    // here; only the session value comes from ServerConfig.
                    headers.put("Cookie", "PHPSESSID=" + ServerConfig.sessionCookie);
                    return headers;
                }
            };
            // This tag is what cancelRequests matches.
            request.setTag("LGDA");
            // Uses the same single-attempt policy as the bill fetch.
            request.setRetryPolicy(new DefaultRetryPolicy(ServerConfig.timeoutMs, 0, 1.0f));
            queue.add(request);
            this.refreshBar.setVisibility(View.VISIBLE);
            // The blocked state is set only after the request is queued, and both listeners undo
            // it.
            this.drawerLayout.setEnabled(false);
            this.loggingOut = true;
            // Indefinite, so it stays until a listener dismisses it; it is anchored to the
            // consumer ID view.
            this.logoutSnackbar = Snackbar.make(this.consumerIdText, "Logging out...", Snackbar.LENGTH_INDEFINITE);
            this.logoutSnackbar.show();
        } catch (JSONException ignored) {
            showErrorDialog("Error code HPMA09J - Could not form data, please try again after sometime or if issues persists, contact to customer care", true);
        }
    }

    /**
     * With READ_PHONE_STATE granted, it picks a device identifier and opens PGActivity with the
     * consumer ID, amountDue and type "M". Without the permission, it explains and asks for it,
     * and onRequestPermissionsResult calls this method again once the permission is granted.
     */
    private void startPayment() {
        String deviceId;
        if (hasPhonePermission()) {
            // On Android 10 (Q) and later, ANDROID_ID is used. Below that, the telephony device ID
            // is used, with ANDROID_ID as the fallback when it is null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            } else {
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager.getDeviceId() != null) {
                    deviceId = telephonyManager.getDeviceId();
                } else {
                    deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                }
            }
            Intent intent = new Intent(this, PGActivity.class);
            intent.putExtra("ConId", getConsumerId());
            intent.putExtra("amt", this.amountDue);
            intent.putExtra("type", "M");
            // The chosen identifier goes under the "imei" key whichever source it came from.
            intent.putExtra("imei", deviceId);
            startActivity(intent);
        } else if (!isFinishing()) {
            // Not cancelable, so the only way out is OK, which starts the permission request.
            new androidx.appcompat.app.AlertDialog.Builder(this).setCancelable(false).setTitle(R.string.app_name).setIcon(R.mipmap.ic_launcher).setMessage(getString(R.string.per_error_2) + getString(R.string.plReqPer)).setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    DashboardActivity.this.requestPhonePermissions();
                }
            }).show();
        }
    }

    /**
     * Passes the "Ctype" value "C" with the consumer ID; openViewComplaints sends the same pair to
     * VwCmpStsActivity.
     */
    private void openRegisterComplaint() {
        Intent intent = new Intent(this, RegCompActivity.class);
        intent.putExtra("ConId", getConsumerId());
        intent.putExtra("Ctype", "C");
        startActivity(intent);
    }

    /**
     * Request code 200 is the one onRequestPermissionsResult matches.
     */
    private void requestPhonePermissions() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET}, 200);
    }

    /**
     * Uses only the first grid: its children 0, 1 and 2 open bill, payment and consumption history
     * for the consumer. Each listener checks loggingOut when clicked, not when attached.
     */
    private void setupHistoryCards(GridLayout gridLayout, GridLayout gridLayout2) {
        View.OnClickListener billHistoryListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!DashboardActivity.this.loggingOut) {
                    Intent intent = new Intent(DashboardActivity.this, BillHistoryActivity.class);
                    intent.putExtra("ConId", DashboardActivity.this.getConsumerId());
                    DashboardActivity.this.startActivity(intent);
                }
            }
        };
        View.OnClickListener payHistoryListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!DashboardActivity.this.loggingOut) {
                    Intent intent = new Intent(DashboardActivity.this, PayHistActivity.class);
                    intent.putExtra("ConId", DashboardActivity.this.getConsumerId());
                    DashboardActivity.this.startActivity(intent);
                }
            }
        };
        View.OnClickListener consumptionHistoryListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!DashboardActivity.this.loggingOut) {
                    Intent intent = new Intent(DashboardActivity.this, CnsmnHistActivity.class);
                    intent.putExtra("ConId", DashboardActivity.this.getConsumerId());
                    DashboardActivity.this.startActivity(intent);
                }
            }
        };
        // Children 3 to 6 are read and cast to CardView but get no listener.
        for (int i = 0; i < 7; i++) {
            CardView cardView = (CardView) gridLayout.getChildAt(i);
            if (i == 0) {
                cardView.setOnClickListener(billHistoryListener);
            } else if (i == 1) {
                cardView.setOnClickListener(payHistoryListener);
            } else if (i == 2) {
                cardView.setOnClickListener(consumptionHistoryListener);
            }
        }
    }

    /**
     * With finishOnOk true, OK closes the whole activity. With false, the listener is null, so OK
     * only dismisses. The dialog is not cancelable, so back cannot skip it.
     */
    private void showErrorDialog(String message, boolean finishOnOk) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.app_name);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.OK), finishOnOk ? new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                DashboardActivity.this.finish();
            }
        } : null);
        if (!isFinishing()) {
            builder.show();
        }
    }

    private void openViewComplaints() {
        Intent intent = new Intent(this, VwCmpStsActivity.class);
        intent.putExtra("ConId", getConsumerId());
        intent.putExtra("Ctype", "C");
        startActivity(intent);
    }

    /**
     * Every item except home does nothing while loggingOut is set. Home still finishes, and it
     * cancels the tagged request first only when no logout is pending.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.pu_RCnCmp:
                if (!this.loggingOut) {
                    cancelRequests();
                    openRegisterComplaint();
                    break;
                }
                break;
            case R.id.pu_VCnCmp:
                if (!this.loggingOut) {
                    openViewComplaints();
                    break;
                }
                break;
            case R.id.pu_abtApp:
                if (!this.loggingOut) {
                    showAboutDialog();
                    break;
                }
                break;
            case R.id.pu_cntUs:
                if (!this.loggingOut) {
                    showContactDialog();
                    break;
                }
                break;
            case R.id.pu_home:
                if (!this.loggingOut) {
                    cancelRequests();
                }
                finish();
                break;
            case R.id.pu_logout:
                // Also skipped while finishing. Yes runs logout; No only dismisses.
                if (!this.loggingOut && !isFinishing()) {
                    new androidx.appcompat.app.AlertDialog.Builder(this).setCancelable(false).setTitle(R.string.app_name).setIcon(R.mipmap.ic_launcher).setMessage(R.string.cnfLg2).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            DashboardActivity.this.logout();
                        }
                    }).setNegativeButton(getString(R.string.No), null).show();
                    break;
                }
                break;
            case R.id.pu_vie_pro:
                if (!this.loggingOut) {
                    // The profile screen gets extras taken from this activity's own Intent, with
                    // "sdName" passed on as "conSDName" and "sdCode" as "conSDCode".
                    Intent intent = new Intent(this, VwConPfActivity.class);
                    intent.putExtra("conID", getConsumerId());
                    intent.putExtra("conName", getConsumerName());
                    intent.putExtra("conSDName", getIntent().getStringExtra("sdName"));
                    intent.putExtra("conSDCode", getIntent().getStringExtra("sdCode"));
                    startActivity(intent);
                    break;
                }
                break;
        }
        // The drawer closes whatever was picked.
        this.drawerLayout.closeDrawer(GravityCompat.START);
        // Returning false leaves the picked item unhighlighted in the NavigationView.
        return false;
    }

    @Override
    public void onBackPressed() {
        View contentView = findViewById(android.R.id.content);
        // Two presses within 2000 ms exit. A press at 10000 ms only shows the cnfMsg_3 snackbar
        // and records 10000. A press at 11500 ms passes, since 10000 + 2000 > 11500, so the tagged
        // request is cancelled and the dashboard closes.
        if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
            cancelRequests();
            super.onBackPressed();
            finish();
        } else {
            Snackbar.make(contentView, R.string.cnfMsg_3, Snackbar.LENGTH_SHORT).show();
        }
        // Recorded on every press, so presses spaced more than 2000 ms apart each warn again.
        lastBackPressTime = System.currentTimeMillis();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_dashboard);
        this.drawerLayout = (DrawerLayout) findViewById(R.id.dlDaDrawer);
        NavigationView navigationView = (NavigationView) findViewById(R.id.nvDaNV);
        navigationView.setItemIconTintList(null);
        navigationView.setNavigationItemSelectedListener(this);
        // The name view lives in the navigation header, so it is found through getHeaderView(0)
        // rather than on the activity layout.
        this.userNameText = (TextView) navigationView.getHeaderView(0).findViewById(R.id.lg_un);
        this.consumerIdText = (TextView) findViewById(R.id.tvDaCID2);
        this.billAmountText = (TextView) findViewById(R.id.tvDaBAmt);
        this.dueDateText = (TextView) findViewById(R.id.tvDaDuDt);
        this.payNowButton = (Button) findViewById(R.id.btnDaPBNow);
        this.mainGrid = (GridLayout) findViewById(R.id.glDaMain);
        this.historyGrid = (GridLayout) findViewById(R.id.glDaMainHis);
        this.osLoadingBar = (ProgressBar) findViewById(R.id.pbDaOSLoading);
        this.regCompCard = (CardView) findViewById(R.id.cvDaRegCmp);
        this.viewCompCard = (CardView) findViewById(R.id.cvDaVwCmp);
        this.refreshBar = (ProgressBar) findViewById(R.id.pbDaRefresh);
        this.userNameText.setText(getConsumerName());
        this.consumerIdText.setText("Consumer ID : " + getConsumerId());
        setupHistoryCards(this.mainGrid, this.historyGrid);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.logoutReceiver, new IntentFilter("event_logout"));
        Toolbar toolbar = (Toolbar) findViewById(R.id.tbDaTb);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The toggle ties the toolbar's home button to the drawer; syncState matches its icon to
        // the drawer's current open or closed state.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, this.drawerLayout, toolbar, R.string.OpenDrawer, R.string.CloseDrawer);
        this.drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        // Set only on a fresh start, not when the activity is recreated with saved state.
        if (bundle == null) {
            navigationView.setCheckedItem(R.id.dashboard);
        }
        this.payNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The route depends on the displayed text: only the exact NoOsAmt label from a
                // zero-amount reply leads to advance payment, and any other text goes through
                // startPayment. Either way, resumeRefresh is set so the bill is fetched again on
                // return.
                if (DashboardActivity.this.getBillAmountText().equals(DashboardActivity.this.getString(R.string.NoOsAmt)) && !DashboardActivity.this.loggingOut) {
                    Intent intent = new Intent(DashboardActivity.this, PayAdvBillActivity.class);
                    intent.putExtra("ConId", DashboardActivity.this.getConsumerId());
                    intent.putExtra("CName", DashboardActivity.this.getConsumerName());
                    DashboardActivity.this.startActivity(intent);
                    DashboardActivity.this.resumeRefresh = true;
                } else if (!DashboardActivity.this.loggingOut) {
                    DashboardActivity.this.startPayment();
                    DashboardActivity.this.resumeRefresh = true;
                }
            }
        });
        this.regCompCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!DashboardActivity.this.loggingOut) {
                    DashboardActivity.this.openRegisterComplaint();
                }
            }
        });
        this.viewCompCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!DashboardActivity.this.loggingOut) {
                    DashboardActivity.this.openViewComplaints();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cancels before the activity is torn down so tagged requests are dropped. The untagged
        // bill fetch is dropped too, and the queue's threads end.
        cancelRequests();
        if (this.requestQueue != null) {
            this.requestQueue.cancelAll(request -> true);
            this.requestQueue.stop();
        }
        // Paired with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.logoutReceiver);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 200) {
            // Only the first result (READ_PHONE_STATE) is checked. An empty result array, as when
            // the request is interrupted, counts as denied.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Snackbar snackbar = Snackbar.make(this.consumerIdText, R.string.plProAPer, Snackbar.LENGTH_LONG);
                snackbar.setAction(getString(R.string.OK), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DashboardActivity.this.requestPhonePermissions();
                    }
                });
                snackbar.show();
                return;
            }
            startPayment();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.resumeRefresh) {
            // The button stays unusable until a successful reply enables it; error replies leave
            // it disabled.
            this.payNowButton.setEnabled(false);
            fetchBillInfo();
            this.resumeRefresh = false;
        }
    }
}
