/*
 * Handles each song-change intent on the IntentService worker thread. It parses the channel id,
 * builds an event row for the current song, and updates that channel's fixed event row or inserts
 * it if absent. It then sends a local broadcast carrying the channel id, so receivers registered
 * for ACTION_RADIO_SONG_CHANGED can refresh.
 */
package com.raltatia.ui.gcm;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.raltatia.ui.guide.ChannelGuideContentProvider;
import com.raltatia.ui.helper.Utils;

public class RadioSongUpdaterService extends IntentService {
    public final static String EXTRA_CHANNEL_ID = "channel_id";
    public final static String EXTRA_TITLE = "title";
    public final static String EXTRA_ARTIST = "artist";
    public final static String EXTRA_URL = "url";
    public final static String EXTRA_PURCHASE_URL = "purchase_url";

    public final static String ACTION_RADIO_SONG_CHANGED = "com.raltatia.ui.service.RADIO_SONG_CHANGED";
    private final static String TAG = RadioSongUpdaterService.class.getName();


    public RadioSongUpdaterService() {
        super("radio-song-updater-service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The channel id arrives as a string; a missing or non-numeric value makes parseInt throw
        // NumberFormatException before anything is written.
        int channelId = Integer.parseInt(intent.getStringExtra(EXTRA_CHANNEL_ID));
        String title = intent.getStringExtra(EXTRA_TITLE);
        String artist = intent.getStringExtra(EXTRA_ARTIST);
        String url = intent.getStringExtra(EXTRA_URL);
        String purchaseUrl = intent.getStringExtra(EXTRA_PURCHASE_URL);

        Log.d(TAG, "radio song changed for channel " + channelId + ": " + artist + " - " + title + " => " + purchaseUrl);

        // Each channel gets one fixed event id, so every song change for a channel rewrites the
        // same row; for example, channel 7 gives 100000007.
        int eventId = channelId + 100000000;

        final ContentValues cv = new ContentValues();
        int from = Utils.getMinFromTs();
        cv.put("id", eventId);
        cv.put("channel_id", channelId);
        cv.put("channel_type", "radio");
        cv.put("name", artist + " - " + title);
        cv.put("description", "");
        cv.put("start", from);
        // The end is 7200 (2 * 60 * 60) above the start value; null image and purchase URLs are
        // stored as empty strings.
        cv.put("end", from + 2 * 60 * 60);
        cv.put("img", (url == null) ? "" : url);
        cv.put("purchase_url", (purchaseUrl == null) ? "" : purchaseUrl );
        cv.put("ppv", false);
        cv.put("ticket", true);
        cv.put("modified", 0);

        // update song title and artist if program exists; otherwise create new
        final Cursor cursor = getContentResolver().query(ContentUris.withAppendedId(ChannelGuideContentProvider.CONTENT_URI_EVENTS, eventId),
                new String[]{"id"},
                null, null, null);

        // A null or empty cursor means no row with that id exists yet, so the values are inserted
        // instead of updated; the cursor is closed in either case.
        if (cursor != null && cursor.getCount() > 0) {
            getContentResolver().update(ContentUris.withAppendedId(ChannelGuideContentProvider.CONTENT_URI_EVENTS, eventId), cv, null, null);
        } else {
            getContentResolver().insert(ChannelGuideContentProvider.CONTENT_URI_EVENTS, cv);
        }

        if (cursor != null) {
            cursor.close();
        }

        // send broadcast intent to update ui
        Intent onRadioChangedIntent = new Intent(ACTION_RADIO_SONG_CHANGED);
        onRadioChangedIntent.putExtra(EXTRA_CHANNEL_ID, channelId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(onRadioChangedIntent);
    }
}
