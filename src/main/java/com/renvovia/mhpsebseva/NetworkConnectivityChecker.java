/*
 * Reports, through one shared instance, whether an active network is both available and connected.
 */
package com.renvovia.mhpsebseva;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkConnectivityChecker {
    /**
     * Replaced with the application context on every getInstance call, so isNetworkAvailable uses
     * the context from the latest call.
     */
    static Context appContext;
    ConnectivityManager connectivityManager;
    boolean connected = false;
    private static NetworkConnectivityChecker instance = new NetworkConnectivityChecker();

    public static NetworkConnectivityChecker getInstance(Context ctx) {
        appContext = ctx.getApplicationContext();
        return instance;
    }

    public boolean isNetworkAvailable() {
        try {
            connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // False when there is no active network; true only when it is both available and
            // connected.
            connected = networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
            return connected;
        } catch (Exception e) {
            // On any exception, returns the result of the previous check, or false if no check has
            // succeeded yet.
            Log.e("Exception in network ", e.toString());
        }
        return connected;
    }
}
