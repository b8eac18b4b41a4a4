/*
 * Stand-in for Google Play services' GcmListenerService: the Service that a push message is
 * handed to. There is no GCM connection here; a message arrives as an intent to this service
 * (from GcmReceiver, or started directly), whose extras are the message's data and whose "from"
 * extra is its sender, and is passed to onMessageReceived(from, data) on the main thread.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle data = intent != null && intent.getExtras() != null ? intent.getExtras() : new Bundle();
        String from = data.getString("from");
        data.remove("from");
        onMessageReceived(from, data);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(String from, Bundle data) {
    }
}
