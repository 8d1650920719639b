/*
 * Keeps one shared receiver and, on each broadcast, checks the active network and calls the
 * listener's connect or disconnect method.
 */
package com.dalnovo.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Registered by CSSDK.showCustomer for connectivity changes; tells connListener whether the network is up.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {
    /**
     * Created lazily under the class lock, so concurrent callers get the same object.
     */
    private static ConnectionChangeReceiver instance;

    /**
     * Public and unguarded; only one listener is held, and setting another replaces the first.
     */
    public ConnectionListener connListener;

    public static synchronized ConnectionChangeReceiver getInstance() {
        if (instance == null) {
            instance = new ConnectionChangeReceiver();
        }
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (connListener == null) {
            // Broadcasts that arrive before a listener is set are ignored.
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as disconnected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            connListener.onChangedConnect();
        } else {
            connListener.onChangedDisConnect();
        }
    }
}
