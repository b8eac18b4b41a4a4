/*
 * Each alarm triggers one asynchronous guide request, and onReceive returns before the reply
 * arrives. The Volley success callback checks the status in the body, then hands the JSON to
 * storeGuide, which turns the events and dvrs arrays into ContentValues and writes them through
 * the content resolver. The broadcast goes out only after storeGuide returns without throwing. A
 * failed request, a non-200 status or a JSON error is logged, and the stored guide is left as it
 * was.
 */
package com.raltatia.ui.guide;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.helper.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Woken by the 5-minute alarm that MyApplication sets: fetches the guide from the current half
 * hour on, stores its events and the user's recordings through ChannelGuideContentProvider and
 * tells the guide which window was updated with the CHANNEL_GUIDE_UPDATED broadcast.
 */
public class ChannelGuideUpdaterReceiver extends BroadcastReceiver {

    private static final String TAG = ChannelGuideUpdaterReceiver.class.getName();

    public static final String ACTION_CHANNEL_GUIDE_UPDATED = "com.raltatia.ui.service.CHANNEL_GUIDE_UPDATED";

    /**
     * Twelve of the guide's two-hour windows, so paging forward through a day finds its events
     * stored.
     */
    private static final int GUIDE_DURATION = 12 * 7200;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The callbacks run after onReceive has returned, so they hold the application context
        // rather than the receiver's.
        final Context appContext = context.getApplicationContext();
        // The window start is computed once and captured, so the broadcast reports the same start
        // that was requested. At 10:47 it is 10:30, and the window runs 86400 seconds (12 × 7200),
        // one day, from there.
        final int from = Utils.getMinFromTs();

        Api.getInstance(appContext).getChannelGuide(from, GUIDE_DURATION, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A reply with a status other than 200 is logged with its title and reason,
                    // and nothing is stored or broadcast.
                    if (response.getInt("status") != 200) {
                        Log.e(TAG, response.getString("status") + ". " + response.optString("title") + ": " + response.optString("reason"));
                        return;
                    }
                    storeGuide(appContext, response);
                } catch (JSONException e) {
                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                    return;
                }

                // The extras let receivers reload just the window that was refreshed.
                Intent updatedIntent = new Intent(ACTION_CHANNEL_GUIDE_UPDATED);
                updatedIntent.putExtra("from", from);
                updatedIntent.putExtra("duration", GUIDE_DURATION);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(updatedIntent);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure is only logged, so the guide is not stored or broadcast this
                // round.
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
            }
        });
    }

    /**
     * Events replace the stored rows of the same id. The recordings replace all stored ones, so a
     * recording gone from the backend, or a logged-out user's, leaves the table.
     */
    private static void storeGuide(Context context, JSONObject guide) throws JSONException {
        // All the JSON is read into arrays before any write. A missing required field therefore
        // throws before anything is written, leaving the tables untouched.
        JSONArray events = guide.getJSONArray("events");
        ContentValues[] eventValues = new ContentValues[events.length()];
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            JSONObject img = event.optJSONObject("img");
            ContentValues cv = new ContentValues();
            cv.put("id", event.getLong("id"));
            cv.put("channel_id", event.getLong("channel_id"));
            cv.put("channel_type", event.getString("channel_type"));
            cv.put("name", event.getString("name"));
            // optString yields an empty string for a missing description, where getString would
            // throw and abort the whole update.
            cv.put("description", event.optString("description"));
            cv.put("start", event.getLong("start"));
            cv.put("end", event.getLong("end"));
            // Only the medium image URL is kept; an event without an img object gets an empty
            // string.
            cv.put("img", img != null ? img.optString("medium") : "");
            cv.put("ppv", event.getBoolean("ppv"));
            // The backend's has_ticket flag is stored in the ticket column.
            cv.put("ticket", event.getBoolean("has_ticket"));
            cv.put("modified", event.getLong("modified"));
            eventValues[i] = cv;
        }

        JSONArray dvrs = guide.getJSONArray("dvrs");
        ContentValues[] dvrValues = new ContentValues[dvrs.length()];
        for (int i = 0; i < dvrs.length(); i++) {
            JSONObject dvr = dvrs.getJSONObject(i);
            ContentValues cv = new ContentValues();
            cv.put("event_id", dvr.getLong("event_id"));
            cv.put("status", dvr.getString("status"));
            dvrValues[i] = cv;
        }

        context.getContentResolver().bulkInsert(ChannelGuideContentProvider.CONTENT_URI_EVENTS, eventValues);
        // The table is cleared before the insert, so an empty dvrs array leaves no recordings
        // stored.
        context.getContentResolver().delete(ChannelGuideContentProvider.CONTENT_URI_DVRS, null, null);
        context.getContentResolver().bulkInsert(ChannelGuideContentProvider.CONTENT_URI_DVRS, dvrValues);
    }
}
