/*
 * Stand-in for Google Play services' GcmReceiver: the BroadcastReceiver that a push message
 * reaches. It hands the message intent (action and extras) on to the app's own service that
 * handles that action, its GcmListenerService.
 */
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GcmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent.getAction());
        service.setPackage(context.getPackageName());
        service.putExtras(intent);
        context.startService(service);
    }
}
