package com.raltatia.ui.backend;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.raltatia.ui.R;
import com.raltatia.ui.listener.OnCurrentEventListener;
import com.raltatia.ui.model.Channel;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the operator's backend at the api_base_url setting: one Volley queue, one method per
 * call. Each request is tagged "Api:<method>" so callers can cancel it with cancelAll. Bodies carry
 * "status", plus "title" and "reason" when it is not 200. A non-2xx answer with a JSON body reaches
 * the Response.Listener like any other, so callers read its status; only failures without such a
 * body reach the Response.ErrorListener. While a user is logged in (Utils.login stored an auth key
 * under PREFERENCE_API_AUTH_KEY) every request carries that key in the X-Api-Auth-Key header.
 */
public class Api {
    private static final String TAG = Api.class.getName();

    /** Default shared preferences that Utils.login writes and Utils.logout clears. */
    public static final String PREFERENCE_API_AUTH_KEY = "api_auth_key";
    public static final String PREFERENCE_USERNAME = "username";

    private static final String AUTH_KEY_HEADER = "X-Api-Auth-Key";

    private static Api sInstance;

    private Context mContext;
    private RequestQueue mRequestQueue;
    private String mBaseUrl;

    private Api(Context context) {
        mContext = context;
        mRequestQueue = Volley.newRequestQueue(context);
        mBaseUrl = context.getString(R.string.api_base_url);
    }

    /**
     * The application context of the first caller is kept.
     */
    public static synchronized Api getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Api(context.getApplicationContext());
        }
        return sInstance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public void cancelAll(String tag) {
        mRequestQueue.cancelAll(tag);
    }

    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(getApiAuthKey());
    }

    /**
     * True when apiAuthKey differs from the stored one, e.g. when no user is logged in yet.
     */
    public boolean apiAuthKeyChanged(String apiAuthKey) {
        return !TextUtils.equals(apiAuthKey, getApiAuthKey());
    }

    private String getApiAuthKey() {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getString(PREFERENCE_API_AUTH_KEY, null);
    }

    ////////////////////////////////////////////////////////////////////
    //  CHANNELS AND GUIDE                                            //
    ////////////////////////////////////////////////////////////////////

    /**
     * {"channels":[{"id","stb_number","name","channel_type","category":{"name"},"img":{"medium"},
     * "is_hd","is_adult","is_catchup_tv","is_premium","dvr","tve_url","tve_program_id"}]}
     */
    public void getChannels(boolean socialBroadcasts, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("channels?type=" + (socialBroadcasts ? "social" : "ott"),
                socialBroadcasts ? "Api:getSocialBroadcasts" : "Api:getOTTChannels", listener, errorListener);
    }

    public void getRadioChannels(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("radios", "Api:getRadioChannels", listener, errorListener);
    }

    public void getChannel(int channelId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("channels/" + channelId, "Api:getChannel", listener, errorListener);
    }

    public void getRadioChannel(int radioId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("radios/" + radioId, "Api:getRadioChannel", listener, errorListener);
    }

    /**
     * Sets the event airing now as the channel's current event, then calls the listener. The
     * listener is called after a failure too, with the channel's event left as it was; it is not
     * called when the request is cancelled.
     */
    public void loadCurrentEvent(final Channel channel, final OnCurrentEventListener listener) {
        get("channels/" + channel.getId() + "/events/current", "Api:getCurrentEvent", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getInt("status") == 200) {
                        channel.setCurrentEvent(ApiHelper.getEventFromJson(response.getJSONObject("event")));
                    } else {
                        Log.e(TAG, response.getString("status") + ". " + response.getString("title") + " => " + response.getString("reason"));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                }
                listener.onCurrentEvent(channel);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
                listener.onCurrentEvent(channel);
            }
        });
    }

    /**
     * The guide for the window [from, from + duration), both in epoch seconds:
     * <pre>
     * {"status":200, "from":F, "to":T,
     *  "events":[{"id", "channel_id", "channel_type", "name", "description", "start", "duration",
     *             "end", "img":{"small","medium","large"}, "ppv", "has_ticket", "modified",
     *             "dvr":{"status"} (only for an event the user records)}],
     *  "dvrs":[{"event_id", "status"}]}
     * </pre>
     * "events" holds the events of every channel that overlap the window, in the form
     * ApiHelper.getEventFromJson reads; its keys id, channel_id, channel_type, name, description,
     * start, end, ppv and modified are the events columns of ChannelGuideContentProvider, with
     * img.medium for img and has_ticket for ticket (true for events that are not pay-per-view).
     * "dvrs" holds the logged-in user's recordings (empty for a guest), one row of the dvrs table
     * each; a status is "pending", "recording", "finished" or "failed".
     */
    public void getChannelGuide(long from, long duration, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("guide?from=" + from + "&duration=" + duration, "Api:getChannelGuide", listener, errorListener);
    }

    ////////////////////////////////////////////////////////////////////
    //  DEVICE, ACCOUNT AND SETTINGS                                  //
    ////////////////////////////////////////////////////////////////////

    public void notifyDevice(String deviceId, String deviceName, String macAddress, String serial, long playback,
                             Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.POST, "devices", body("device_id", deviceId, "device_name", deviceName, "mac_address", macAddress,
                "serial", serial, "playback", playback), "Api:notifyDevice", listener, errorListener);
    }

    public void getRecommendations(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("recommendations", "Api:getRecommendations", listener, errorListener);
    }

    public void getAdsSettings(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("ads", "Api:getAdsSettings", listener, errorListener);
    }

    public void getSettings(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("settings", "Api:getSettings", listener, errorListener);
    }

    public void getLocation(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("location", "Api:getLocation", listener, errorListener);
    }

    /**
     * A 400 answer carries "errors": {field: [messages]} for username, email, password and
     * affiliate_id.
     */
    public void register(String username, String email, String password, String affiliateId,
                         Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.POST, "users", body("username", username, "email", email, "password", password, "affiliate_id", affiliateId),
                "Api:register", listener, errorListener);
    }

    public void resendActivationEmail(String email, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.POST, "users/activation-email", body("email", email), "Api:resendActivationEmail", listener, errorListener);
    }

    /**
     * Success: {"status":200, "auth_key", "username"}, to be stored with Utils.login. A wrong
     * username or password answers {"status":401, "title", "reason"}.
     */
    public void login(String username, String password, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.POST, "login", body("username", username, "password", password), "Api:login", listener, errorListener);
    }

    ////////////////////////////////////////////////////////////////////
    //  SPEED TEST                                                    //
    ////////////////////////////////////////////////////////////////////

    public void getSpeedTestSettings(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("speedtest", "Api:getSpeedTestSettings", listener, errorListener);
    }

    public void storeSpeedTestResult(long bitsPerSecond, long latency, String deviceName,
                                     Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.POST, "speedtest/results", body("download_speed", bitsPerSecond, "latency", latency, "device_name", deviceName),
                "Api:storeSpeedTestResult", listener, errorListener);
    }

    /**
     * Sends the result on the user's request; needs a logged-in user (401 otherwise).
     */
    public void sendSpeedTestResult(long bitsPerSecond, long latency, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.POST, "speedtest/results/send", body("download_speed", bitsPerSecond, "latency", latency),
                "Api:sendSpeedTestResult", listener, errorListener);
    }

    ////////////////////////////////////////////////////////////////////
    //  DVR (logged-in users; recordings are identified by event id)  //
    ////////////////////////////////////////////////////////////////////

    public void getDvrFiles(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("dvrs", "Api:getDvrFiles", listener, errorListener);
    }

    public void getDvr(int eventId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("dvrs/" + eventId, "Api:getDvr", listener, errorListener);
    }

    /**
     * Schedules the recording of an event: 200 on success, 403 with the reason "The user reached
     * the DVR limit" when the user's limit is reached. deleteDvr cancels it.
     */
    public void scheduleDvr(int eventId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.POST, "dvrs/" + eventId, null, "Api:scheduleDvr", listener, errorListener);
    }

    public void deleteDvr(int eventId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.DELETE, "dvrs/" + eventId, null, "Api:deleteDvr", listener, errorListener);
    }

    ////////////////////////////////////////////////////////////////////
    //  PACKAGES                                                      //
    ////////////////////////////////////////////////////////////////////

    public void getPackages(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("packages", "Api:getPackages", listener, errorListener);
    }

    public void getPackagesFilteredByChannelId(int channelId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("packages?channel_id=" + channelId, "Api:getPackages", listener, errorListener);
    }

    public void getPackage(int packageId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("packages/" + packageId, "Api:getPackage", listener, errorListener);
    }

    ////////////////////////////////////////////////////////////////////
    //  VIDEO LIBRARY                                                 //
    ////////////////////////////////////////////////////////////////////

    public void getVideo(int videoId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("videos/" + videoId, "Api:getVideo", listener, errorListener);
    }

    /**
     * The categories from the top level down to this one.
     */
    public void getVideoCategoryParents(int categoryId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("videos/categories/" + categoryId + "/parents", "Api:getVideoCategoryParents", listener, errorListener);
    }

    /**
     * The subcategories ("categories") and one page of videos of a category.
     */
    public void getItemsPerCategory(int categoryId, int offset, int limit, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("videos/categories/" + categoryId + "/items?offset=" + offset + "&limit=" + limit, "Api:getItemsPerCategory", listener, errorListener);
    }

    public void getVideosPerCategory(int categoryId, int offset, int limit, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("videos/categories/" + categoryId + "/videos?offset=" + offset + "&limit=" + limit, "Api:getVideosPerCategory", listener, errorListener);
    }

    public void getPopularVideosPerCategory(int categoryId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("videos/categories/" + categoryId + "/popular", "Api:getPopularVideosPerCategory", listener, errorListener);
    }

    public void searchVideos(String query, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) throws UnsupportedEncodingException {
        get("videos/search?q=" + URLEncoder.encode(query, "UTF-8"), "Api:searchVideos", listener, errorListener);
    }

    public void getLatestVideoEpisodes(int offset, int limit, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("videos/episodes/latest?offset=" + offset + "&limit=" + limit, "Api:getLatestVideoEpisodes", listener, errorListener);
    }

    public void getPopularVideoEpisodes(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("videos/episodes/popular", "Api:getPopularVideoEpisodes", listener, errorListener);
    }

    public void getTopLevelVideoCategories(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("videos/categories", "Api:getTopLevelVideoCategories", listener, errorListener);
    }

    public void getPopularVideoCategories(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("videos/categories/popular", "Api:getPopularVideoCategories", listener, errorListener);
    }

    public void getPopularVideoNetworks(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("videos/networks/popular", "Api:getPopularVideoNetworks", listener, errorListener);
    }

    /**
     * {"category":{"id","name"}}: the category whose subcategories are the networks.
     */
    public void getVideoNetworksRoot(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        get("videos/networks", "Api:getVideoNetworksRoot", listener, errorListener);
    }

    ////////////////////////////////////////////////////////////////////

    /**
     * A request body from names and values in turn; a null value leaves its name out.
     */
    private static JSONObject body(Object... namesAndValues) {
        JSONObject body = new JSONObject();
        try {
            for (int i = 0; i < namesAndValues.length; i += 2) {
                body.putOpt((String) namesAndValues[i], namesAndValues[i + 1]);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        return body;
    }

    private void get(String path, String tag, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.GET, path, null, tag, listener, errorListener);
    }

    private void send(int method, String path, JSONObject body, String tag,
                      Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        ApiRequest request = new ApiRequest(method, mBaseUrl + path, body, getApiAuthKey(), listener, errorListener);
        request.setTag(tag);
        mRequestQueue.add(request);
    }

    private static class ApiRequest extends JsonObjectRequest {
        private Response.Listener<JSONObject> mListener;
        private String mApiAuthKey;

        ApiRequest(int method, String url, JSONObject body, String apiAuthKey,
                   Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(method, url, body, listener, errorListener);
            mListener = listener;
            mApiAuthKey = apiAuthKey;
            // Volley retries a 401 or 403 once; a repeated POST would be counted twice.
            setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> headers = new HashMap<>(super.getHeaders());
            if (!TextUtils.isEmpty(mApiAuthKey)) {
                headers.put(AUTH_KEY_HEADER, mApiAuthKey);
            }
            return headers;
        }

        /**
         * An answer whose body is JSON goes to the listener whatever its HTTP status.
         */
        @Override
        public void deliverError(VolleyError error) {
            NetworkResponse response = error.networkResponse;
            if (response != null && response.data != null) {
                try {
                    mListener.onResponse(new JSONObject(new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"))));
                    return;
                } catch (JSONException | UnsupportedEncodingException e) {
                    // Not a JSON body: an error after all.
                }
            }
            super.deliverError(error);
        }
    }
}
