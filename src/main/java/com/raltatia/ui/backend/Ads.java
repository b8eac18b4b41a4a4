/*
 * Caches ad configuration fetched from the backend in one process-wide instance and hands it to
 * callers through a callback. getSettings uses a ten-minute timestamp window to decide whether to
 * answer at once with the held values or to call doGetSettings. doGetSettings sends the request
 * through Api and merges the "ads.tremor.options" JSON into the single TremorAdsSettings object.
 * Callers then read isTremorAdsAvailable and getTremorAdsSettings from the Ads passed to the
 * listener.
 */
package com.raltatia.ui.backend;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public class Ads {
    /**
     * Created lazily by the first getInstance call; the context given on that first call is the
     * one used for every later request.
     */
    private static Ads sInstance;

    private static final String TAG = Ads.class.getName();
    private Context mContext;
    private TremorAdsSettings mTremorAdsSettings;
    private boolean mTremorAdsAvailable = false;

    /**
     * Start time of the last fetch, in seconds since the epoch; it begins at 0, so the first
     * getSettings call always fetches.
     */
    private long mTimestamp;

    private Ads(Context context) {
        mContext        = context;
        mTremorAdsSettings  = new TremorAdsSettings();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; the context argument
     * of any later call is ignored.
     */
    public static synchronized Ads getInstance(Context context) {
        if(sInstance == null) sInstance = new Ads(context);
        return sInstance;
    }

    /**
     * Reuses the held settings while no more than 600 seconds (60 * 10) have passed since the last
     * fetch began; a fetch at t=1000 serves cached values up to t=1600, and t=1601 fetches again.
     * The cached path calls the listener synchronously, and the fetch path calls it later from a
     * Volley callback.
     */
    public void getSettings(final OnAdsSettingsAvailable listener) {
        long currentTimestamp = (System.currentTimeMillis()) / 1000;
        if(currentTimestamp > (mTimestamp + (60 * 10))) {
            doGetSettings(listener);
        } else {
            listener.onAdsSettingsAvailable(this);
        }
    }

    private void doGetSettings(final OnAdsSettingsAvailable listener) {
        // Stamped before the request is sent, so a failed or still-running fetch also holds off
        // new fetches for the whole window.
        mTimestamp      = (System.currentTimeMillis()) / 1000;

        Api api         = Api.getInstance(mContext.getApplicationContext());
        // Drops queued Volley requests carrying this tag before a new one is issued.
        api.getRequestQueue().cancelAll("Api:getAdsSettings");
        api.getAdsSettings(
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject jsonAds = response.getJSONObject("ads");

                            // The flag is only ever set to true; a later response without "tremor"
                            // leaves both the flag and the earlier settings as they were.
                            if(jsonAds.has("tremor")) {
                                mTremorAdsAvailable = true;

                                JSONObject currentJsonObject;
                                // A missing "options" object throws here after the flag is already
                                // true, so the settings keep their earlier values.
                                JSONObject jsonTremorAdsOptions = jsonAds.getJSONObject("tremor").getJSONObject("options");

                                if (jsonTremorAdsOptions.has("ad_code")) {
                                    mTremorAdsSettings.setAdCode(jsonTremorAdsOptions.getString("ad_code"));
                                }
                                if (jsonTremorAdsOptions.has("supply_code")) {
                                    mTremorAdsSettings.setSupplyCode(jsonTremorAdsOptions.getString("supply_code"));
                                }

                                if (jsonTremorAdsOptions.has("video")) {
                                    currentJsonObject = jsonTremorAdsOptions.getJSONObject("video");
                                    // Each slot is turned on only by the exact string "on"; any
                                    // other value turns it off, and an absent key keeps the
                                    // previous value.
                                    if (currentJsonObject.has("preroll"))
                                        mTremorAdsSettings.setVideoPreRoll(currentJsonObject.getString("preroll").equals("on"));

                                    if (currentJsonObject.has("midroll"))
                                        mTremorAdsSettings.setVideoMidRoll(currentJsonObject.getString("midroll").equals("on"));

                                    if (currentJsonObject.has("postroll"))
                                        mTremorAdsSettings.setVideoPostRoll(currentJsonObject.getString("postroll").equals("on"));
                                }

                                if (jsonTremorAdsOptions.has("live")) {
                                    currentJsonObject = jsonTremorAdsOptions.getJSONObject("live");
                                    if (currentJsonObject.has("preroll"))
                                        mTremorAdsSettings.setLivePreRoll(currentJsonObject.getString("preroll").equals("on"));
                                }
                            }
                        } catch(JSONException e) {
                            // Parse errors are only logged; the listener call below still runs
                            // with whatever was parsed before the failure.
                            Log.e(TAG, "Failed to load channel details from API: " + e.toString());
                        }

                        listener.onAdsSettingsAvailable(Ads.this);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Network error: " + error.toString());
                        // Network failures also report back, with the settings that were held
                        // before.
                        listener.onAdsSettingsAvailable(Ads.this);
                    }
                }
        );
    }

    public boolean isTremorAdsAvailable() {
        return mTremorAdsAvailable;
    }

    public TremorAdsSettings getTremorAdsSettings() {
        return mTremorAdsSettings;
    }

    /**
     * Mutable holder reused across fetches; the strings start empty and every slot starts off
     * until a response enables it.
     */
    public static class TremorAdsSettings {
        private String  adCode          = "";
        private String  supplyCode      = "";
        private boolean videoPreRoll    = false;
        private boolean videoMidRoll    = false;
        private boolean videoPostRoll   = false;
        private boolean livePreRoll     = false;

        public String getAdCode() {
            return adCode;
        }

        public void setAdCode(String adCode) {
            this.adCode = adCode;
        }

        public String getSupplyCode() {
            return supplyCode;
        }

        public void setSupplyCode(String supplyCode) {
            this.supplyCode = supplyCode;
        }

        public boolean hasVideoPreRoll() {
            return videoPreRoll;
        }

        public void setVideoPreRoll(boolean videoPreRoll) {
            this.videoPreRoll = videoPreRoll;
        }

        public boolean hasVideoMidRoll() {
            return videoMidRoll;
        }

        public void setVideoMidRoll(boolean videoMidRoll) {
            this.videoMidRoll = videoMidRoll;
        }

        public boolean hasVideoPostRoll() {
            return videoPostRoll;
        }

        public void setVideoPostRoll(boolean videoPostRoll) {
            this.videoPostRoll = videoPostRoll;
        }

        /**
         * True when at least one of the three video slots is on; the live pre-roll is not
         * considered.
         */
        public boolean hasVideoAds() {
            return videoPreRoll || videoMidRoll || videoPostRoll;
        }

        public boolean hasLivePreRoll() {
            return livePreRoll;
        }

        public void setLivePreRoll(boolean livePreRoll) {
            this.livePreRoll = livePreRoll;
        }
    }

    public interface OnAdsSettingsAvailable {
        void onAdsSettingsAvailable(Ads ads);
    }
}
