package com.tordaren.ridersapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the active network from the platform's ConnectivityManager when it is made.
 */
class ConnectionChecker {
    boolean connected;
    boolean wifiConnected;
    boolean mobileConnected;

    ConnectionChecker(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        connected = activeNetwork != null && activeNetwork.isConnected();
        wifiConnected = connected && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
        mobileConnected = connected && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    boolean isConnected() {
        return connected;
    }
}
