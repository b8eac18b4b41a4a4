/*
 * Receives push messages and drops any whose sender is not the radio topic. For the rest it
 * forwards the channel and song fields unchanged, as string extras, to RadioSongUpdaterService
 * through a started-service intent, and that service writes them to the guide database.
 */
package com.raltatia.ui.gcm;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

public class RadioGcmListenerService extends GcmListenerService {
    private static final String TAG = RadioGcmListenerService.class.getSimpleName();

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // compareTo returns zero only for an equal string, so any other sender, including a
        // different topic, is logged and ignored.
        if (from.compareTo("/topics/radio") != 0) {
            Log.e(TAG, "Ignored message received from unknown sender: " + from);
            return;
        }

        // A key missing from the payload comes back as null and is passed on as a null extra.
        String channelId = data.getString("channel_id");
        String title = data.getString("title");
        String artist = data.getString("artist");
        String url = data.getString("url");
        String purchaseUrl = data.getString("purchase_url");


        // use service intent to update db
        Intent updaterServiceIntent = new Intent(this, RadioSongUpdaterService.class);
        updaterServiceIntent.putExtra(RadioSongUpdaterService.EXTRA_CHANNEL_ID, channelId);
        updaterServiceIntent.putExtra(RadioSongUpdaterService.EXTRA_TITLE, title);
        updaterServiceIntent.putExtra(RadioSongUpdaterService.EXTRA_ARTIST, artist);
        updaterServiceIntent.putExtra(RadioSongUpdaterService.EXTRA_URL, url);
        updaterServiceIntent.putExtra(RadioSongUpdaterService.EXTRA_PURCHASE_URL, purchaseUrl);
        startService(updaterServiceIntent);
    }
}
