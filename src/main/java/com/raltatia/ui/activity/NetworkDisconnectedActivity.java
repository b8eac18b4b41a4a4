package com.raltatia.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.raltatia.ui.receiver.ConnectivityActionReceiver;

/**
 * Base of the app's screens. While a screen is resumed it listens for the app-local DISCONNECTED
 * broadcast that ConnectivityActionReceiver sends, and then opens NoNetworkActivity on top of it.
 */
public class NetworkDisconnectedActivity extends AppCompatActivity {

    private static final String TAG = NetworkDisconnectedActivity.class.getName();

    private BroadcastReceiver mNetworkDisconnected = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Network disconnected, showing the no network screen");
            Intent noNetworkIntent = new Intent(NetworkDisconnectedActivity.this, NoNetworkActivity.class);
            startActivity(noNetworkIntent);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(mNetworkDisconnected,
                new IntentFilter(ConnectivityActionReceiver.ACTION_CONNECTIVITY_DISCONNECTED));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNetworkDisconnected);
    }
}
