package com.raltatia.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.raltatia.ui.receiver.ConnectivityActionReceiver;

/**
 * Base of the app's screens, shown in immersive mode. While a screen is resumed it listens for
 * the app-local DISCONNECTED broadcast that ConnectivityActionReceiver sends, and then opens
 * NoNetworkActivity on top of it.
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
        setImmersiveMode();
        LocalBroadcastManager.getInstance(this).registerReceiver(mNetworkDisconnected,
                new IntentFilter(ConnectivityActionReceiver.ACTION_CONNECTIVITY_DISCONNECTED));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNetworkDisconnected);
    }

    /**
     * Hides the status and navigation bars; an edge swipe shows them for a moment.
     */
    protected void setImmersiveMode() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
