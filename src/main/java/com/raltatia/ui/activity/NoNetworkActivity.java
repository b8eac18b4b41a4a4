package com.raltatia.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import com.raltatia.ui.R;
import com.raltatia.ui.receiver.ConnectivityActionReceiver;

/**
 * Tells the user that there is no network. It closes itself on the app-local CONNECTED broadcast,
 * so the screen below it resumes with the network back.
 */
public class NoNetworkActivity extends AppCompatActivity {

    private BroadcastReceiver mNetworkConnected = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_network);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(mNetworkConnected,
                new IntentFilter(ConnectivityActionReceiver.ACTION_CONNECTIVITY_CONNECTED));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNetworkConnected);
    }
}
