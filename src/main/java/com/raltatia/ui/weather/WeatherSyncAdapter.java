/*
 * Looks up the cached location and, when there is one, queues a GET for that location's forecast
 * on the app's shared Volley queue, then returns without waiting. On a reply, storeForecasts turns
 * each day of the list into one provider row and only then sends the local broadcast. A parse
 * failure or a request error is only logged, so listeners hear nothing for that sync. The
 * anonymous listeners capture the application context and the location, and both are used after
 * initializeSyncAdapter has returned.
 */
package com.raltatia.ui.weather;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.raltatia.ui.R;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.weather.WeatherContract.WeatherEntry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the daily forecasts for the cached location from the weather service, stores them in
 * WeatherProvider and announces them with the WEATHER_SYNCED broadcast that the home screen
 * listens for.
 */
public class WeatherSyncAdapter {

    private static final String TAG = WeatherSyncAdapter.class.getName();

    public static final String ACTION_WEATHER_SYNCED = "com.raltatia.ui.service.WEATHER_SYNCED";

    public static void initializeSyncAdapter(Context context) {
        // The listeners below keep this context until the reply arrives, so the application
        // context is held rather than whatever the caller passed in.
        final Context appContext = context.getApplicationContext();
        final String location = Utils.getCachedLocation(appContext);
        // A null or empty location ends the sync here: nothing is queued and no broadcast is sent.
        if (TextUtils.isEmpty(location)) {
            return;
        }

        // appendQueryParameter encodes the location, so spaces or commas in a place name reach the
        // server as one q value.
        String url = Uri.parse(appContext.getString(R.string.weather_url)).buildUpon()
                .appendQueryParameter("q", location).build().toString();
        // The cast to JSONObject picks the constructor that takes a JSON body, and null sends the
        // GET without one.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    storeForecasts(appContext, location, response);
                } catch (JSONException e) {
                    // Some exceptions carry no message, so toString is logged instead to still
                    // name the exception class.
                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                    // Skips the broadcast, although rows for days parsed before the failing one
                    // have already been inserted.
                    return;
                }
                // A local broadcast only reaches receivers registered in this process, such as the
                // home screen.
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent(ACTION_WEATHER_SYNCED));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network, timeout and HTTP errors all end here and are only logged, so no rows
                // change and no broadcast is sent.
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
            }
        });
        Api.getInstance(appContext).getRequestQueue().add(request);
    }

    /**
     * Reads {"city":{"name","country"},"list":[{"temp":{"max"},"weather":[{"id"}]}]}, daily
     * forecasts from today on with temperatures in degrees Celsius. The days are dated by this
     * device's clock, the one the home screen asks with, and each replaces the stored row.
     */
    private static void storeForecasts(Context context, String location, JSONObject forecast) throws JSONException {
        // A reply without "city" or "list" throws here, before any row is written.
        JSONObject city = forecast.getJSONObject("city");
        JSONArray days = forecast.getJSONArray("list");
        // Taken once before the loop, so every row counts from the same base even if the loop runs
        // across midnight.
        long today = WeatherContract.normalizeDate(System.currentTimeMillis());
        for (int i = 0; i < days.length(); i++) {
            JSONObject day = days.getJSONObject(i);
            ContentValues cv = new ContentValues();
            cv.put(WeatherEntry.COLUMN_LOCATION_SETTING, location);
            // DAY_IN_MILLIS is a long, so the product is computed in long arithmetic. For example,
            // the third entry (i = 2) is dated today + 172,800,000 ms.
            cv.put(WeatherEntry.COLUMN_DATE, today + i * DateUtils.DAY_IN_MILLIS);
            cv.put(WeatherEntry.COLUMN_MAX_TEMP, day.getJSONObject("temp").getDouble("max"));
            // Only the first condition of the day is stored, and an empty "weather" array throws a
            // JSONException.
            cv.put(WeatherEntry.COLUMN_WEATHER_ID, day.getJSONArray("weather").getJSONObject(0).getInt("id"));
            // The city name and country are copied onto every day's row, so each row can be shown
            // on its own.
            cv.put(WeatherEntry.COLUMN_CITY_NAME, city.getString("name"));
            cv.put(WeatherEntry.COLUMN_COUNTRY_CODE, city.getString("country"));
            context.getContentResolver().insert(WeatherEntry.CONTENT_URI, cv);
        }
    }
}
