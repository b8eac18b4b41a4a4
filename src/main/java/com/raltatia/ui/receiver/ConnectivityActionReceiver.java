/*
 * Listens for system connectivity broadcasts and re-sends them as app-local CONNECTED or
 * DISCONNECTED broadcasts through LocalBroadcastManager. The decision reads the currently active
 * network rather than the extras of the broadcast. A disconnect is forwarded only when the intent
 * also reports that no connectivity remains.
 */
package com.raltatia.ui.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class ConnectivityActionReceiver extends BroadcastReceiver {

    private static final String TAG = ConnectivityActionReceiver.class.getSimpleName();

    /**
     * Local broadcast actions, delivered only to receivers registered with this app's
     * LocalBroadcastManager.
     */
    public static final String ACTION_CONNECTIVITY_CONNECTED    = "com.raltatia.ui.connectivity.CONNECTED";
    public static final String ACTION_CONNECTIVITY_DISCONNECTED = "com.raltatia.ui.connectivity.DISCONNECTED";

    /**
     * Handles network connectivity changes.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        final String intentAction = intent.getAction();
        // Any action other than the system connectivity action is logged and dropped.
        if (intentAction.compareTo(ConnectivityManager.CONNECTIVITY_ACTION) != 0) {
            Log.e(TAG, "Unknown intent action: " + intent.getAction());
            return;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // The active network info decides the connected state, not the intent extras
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A connecting network counts as connected, so CONNECTED can be sent before the link is
        // fully up.
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            Log.d(TAG, "Got network isConnected()");
            Intent onConnectedIntent = new Intent(ACTION_CONNECTIVITY_CONNECTED);
            LocalBroadcastManager.getInstance(context).sendBroadcast(onConnectedIntent);

        // Any other state that is not a disconnect is ignored
        } else if (networkInfo != null && networkInfo.getState() != NetworkInfo.State.DISCONNECTED) {
            Log.d(TAG, "Ignoring network info state: " + networkInfo.getState().toString());

        // Network info is NULL or has a disconnected state
        } else {
            // The extra defaults to true, so a missing extra counts as no connectivity and
            // DISCONNECTED is sent. DISCONNECTED needs both a null or disconnected active network
            // and this flag.
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
            if (noConnectivity) {
                Log.d(TAG, "Got network disconnect and there is no other connection available");
                Intent onDisconnectedIntent = new Intent(ACTION_CONNECTIVITY_DISCONNECTED);
                LocalBroadcastManager.getInstance(context).sendBroadcast(onDisconnectedIntent);

            } else {
                Log.d(TAG, "Got network disconnect, but we still have connectivity");
            }
        }
    }

}
