/*
 * Holds a rotating list of recommendations fetched from the backend through Api. refreshIfNeeded
 * either reports the held list at once or, when the list was never loaded or is an hour old, calls
 * retrieveFromServer. retrieveFromServer parses the response and replaces the list, the rotation
 * interval and the rotation position together. getNext then walks the list in order and wraps
 * around.
 */
package com.raltatia.ui.backend;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltatia.ui.model.Recommendation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Recommendations {
    private static final String TAG = Recommendations.class.getName();

    /**
     * Default used until a response supplies "rotation_interval"; its unit is whatever the server
     * sends.
     */
    private int                         rotationInterval    = 30;
    private List<Recommendation>        items;
    private Api                         api;
    /**
     * -1 means never loaded, which makes the first refreshIfNeeded call always fetch.
     */
    private long                        mLastRetrieved      = -1;
    private int                         currentIndex        = -1;

    public Recommendations(Context context) {
        api = Api.getInstance(context);
        items = new ArrayList<>();
    }

    /**
     * Returns the current list instance; a refresh swaps in a new list rather than changing this
     * one.
     */
    public List<Recommendation> getItems() {
        return items;
    }

    public int getRotationInterval() {
        return rotationInterval;
    }

    /**
     * Steps round-robin from -1, so with three items successive calls return indexes 0, 1, 2, 0.
     * Returns null for an empty list, and also when the index does not move: with one item the
     * first call returns it, and the next call returns null because 1 wraps back to 0, which
     * equals oldIndex.
     */
    public Recommendation getNext() {
        Recommendation recommendation = null;
        if(items.size() != 0) {
            int oldIndex = currentIndex;
            currentIndex++;

            if(currentIndex > items.size() - 1) {
                currentIndex = 0;
            }

            if(oldIndex != currentIndex) {
                recommendation = items.get(currentIndex);
            }
        }

        return recommendation;
    }

    public void refreshIfNeeded(RefreshedListener listener) {
        long currentTimestamp = (System.currentTimeMillis());
        // The list is stale after 3,600,000 ms (one hour); mLastRetrieved changes only after a
        // successful parse, so after a failure every call fetches again.
        if (mLastRetrieved <= currentTimestamp - 60 * 60 * 1000) {
            retrieveFromServer(listener);
        } else {
            listener.onRefresh(this);
        }
    }

    private void retrieveFromServer(final RefreshedListener listener) {
        // Parsed into a fresh list so that an error partway through leaves the previous items in
        // place.
        final List<Recommendation> items = new ArrayList<>();
        api.getRecommendations(
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        if(response.getInt("status") == 200) {
                            JSONArray jsonRecommendations = response.getJSONArray("recommendations");
                            for(int i = 0; i < jsonRecommendations.length(); i++) {
                                JSONObject jsonRecommendation = jsonRecommendations.getJSONObject(i);

                                Recommendation recommendation = new Recommendation();
                                recommendation.setCoverImage(jsonRecommendation.getString("cover_image"));
                                recommendation.setTextLarge(jsonRecommendation.getString("text_large"));
                                recommendation.setTextSmall(jsonRecommendation.getString("text_small"));
                                recommendation.setTextIcon(jsonRecommendation.getString("text_icon"));
                                recommendation.setActionTarget(jsonRecommendation.getString("action_target"));
                                recommendation.setActionId(jsonRecommendation.getInt("action_id"));

                                items.add(recommendation);
                            }
                            Recommendations.this.items = items;
                            mLastRetrieved = System.currentTimeMillis();
                            currentIndex = -1;
                            // Read after the list and timestamp are already replaced, so a missing
                            // "rotation_interval" keeps the new items but skips the listener.
                            rotationInterval = response.getInt("rotation_interval");

                            listener.onRefresh(Recommendations.this);
                        } else {
                            // On a non-200 status, a JSON error or a network error nothing is
                            // replaced and the listener is not called.
                            Log.e(TAG, response.getString("status") + ". " + response.getString("title") + " => " + response.getString("reason"));
                        }
                    } catch(JSONException e) {
                        Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Log.e(TAG, !TextUtils.isEmpty(volleyError.getMessage()) ? volleyError.getMessage() : volleyError.toString());
                }
            }
        );
    }

    public interface RefreshedListener {
        void onRefresh(Recommendations recommendations);
    }
}
