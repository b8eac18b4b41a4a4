/*
 * Shows the DVR library screen: a loading fragment fills R.id.container while loadDvrFiles asks
 * the backend for the recording list, and the reply later replaces that container with one
 * fragment. The success callback refills the shared DvrProvider and the DvrUsage limit, then
 * renderContent picks an empty-library screen, one item's details, or the tabbed grid. The error
 * callback goes through showErrorFragment instead. onStop cancels the request and onRestart sends
 * it again only while the loading screen is still in place, so a stopped activity is not changed
 * by a late reply.
 */
package com.raltatia.ui.dvr;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltatia.ui.R;
import com.raltatia.ui.activity.ChannelActivity;
import com.raltatia.ui.activity.NetworkDisconnectedActivity;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.backend.ApiHelper;
import com.raltatia.ui.fragment.ErrorFragment;
import com.raltatia.ui.fragment.LoadingFragment;
import com.raltatia.ui.model.Dvr;
import com.raltatia.ui.model.DvrProvider;
import com.raltatia.ui.model.DvrStatus;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DvrLibraryActivity extends NetworkDisconnectedActivity implements OnErrorAwareListener {

    /**
     * Int intent extra holding an event id; any value above 0 makes renderContent open that item's
     * details instead of the grid, and a missing extra reads as 0.
     */
    public static final String ARG_SELECTED_ITEM_ID = "selected_dvr_item_id";
    /**
     * Serializable intent extra holding the DvrStatus tab to show first; when it is absent,
     * renderContent falls back to DvrStatus.READY.
     */
    public static final String ARG_SELECTED_TAB = "selected_tab";
    private static final String TAG = DvrLibraryActivity.class.getName();
    private final DvrProvider mDvrProvider = DvrProvider.getInstance();
    private Api mApi;
    /**
     * Set to true as soon as any parsed recording has FAILED status, and handed to the grid
     * fragment, which shows its failed tab only when this is true.
     */
    private boolean mHasFailedRequests = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApi = Api.getInstance(this.getApplicationContext());

        setContentView(R.layout.activity_dvr_library);

        LoadingFragment loadingFragment = LoadingFragment.newInstance(
                getResources().getString(R.string.loading_dvr_files_list));
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, loadingFragment)
                .commit();

        // onRestart treats the LoadingFragment committed just above as the sign that no reply has
        // arrived yet.
        loadDvrFiles();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels the pending file-list request by its tag, so no callback swaps fragments after
        // the activity stops; onRestart asks again. The tag has to match the one the request is
        // queued under.
        mApi.cancelAll("Api:getDvrFiles");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The loading screen still shows only when the list had not come before onStop.
        if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoadingFragment) {
            loadDvrFiles();
        }
    }

    /**
     * Loads DVR requests and displays them in grid
     */
    private void loadDvrFiles() {
        // Emptied before each request so entries from an earlier load cannot linger in the tabs.
        mDvrProvider.clear();
        mApi.getDvrFiles(
                // SUCCESS
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // This status is a field of the JSON body; any value other than 200
                            // leaves the provider as cleared above, so renderContent then shows
                            // the empty-library screen.
                            if (response.getInt("status") == 200) {
                                Map<Integer, Dvr> files = mDvrProvider.getRequests();
                                JSONArray jsonFiles = response.getJSONArray("results");
                                for (int i = 0; i < jsonFiles.length(); i++) {
                                    // A malformed entry is logged and skipped, so one bad record
                                    // does not drop the rest of the list.
                                    try {
                                        Dvr dvr = ApiHelper.getDvrFromJson(jsonFiles.getJSONObject(i), false);
                                        // Keyed by event id, so two entries for the same event
                                        // keep only the later one.
                                        files.put(dvr.getEvent().getId(), dvr);
                                        if (dvr.getStatus().equals(DvrStatus.FAILED)) {
                                            mHasFailedRequests = true;
                                        }
                                    } catch (JSONException e) {
                                        Log.e(TAG, "Skipped loading DVR: " + e.toString());
                                    }
                                }

                                // Update dvr usage
                                JSONObject usage = response.getJSONObject("usage");
                                // A missing "usage" object or "limit" key throws into the outer
                                // catch, and the recordings already added are still rendered.
                                DvrUsage dvrUsage = DvrUsage.getInstance(DvrLibraryActivity.this);
                                dvrUsage.setTotal(usage.getInt("limit"));
                            } else {
                                Log.e(TAG, "Failed to load DVR requests: received HTTPS status code " + response.getString("status"));
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "Failed to load DVR requests: " + e.toString());
                        }

                        // Runs after success, a non-200 status or a parse failure alike, so the
                        // loading screen is replaced once any reply arrives.
                        renderContent();
                    }
                },
                // ERROR
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());

                        String errorTitle = getResources().getString(R.string.communication_error_title);
                        String errorMessage = getResources().getString(R.string.communication_error_details);

                        showErrorFragment(errorTitle, errorMessage);
                    }
                });
    }

    private void renderContent() {

        // An empty store, whether from a non-200 reply, an empty results array or every entry
        // skipped, gets an error-style screen whose button opens the channel guide.
        if (mDvrProvider.getRequests().isEmpty()) {
            ErrorFragment errorFragment = ErrorFragment.newInstance(
                    getResources().getString(R.string.dvr_empty_library_title),
                    getResources().getString(R.string.dvr_empty_library_message));
            errorFragment.setButtonText(getResources().getString(R.string.button_open_channel_guide));
            errorFragment.setButtonClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(DvrLibraryActivity.this, ChannelActivity.class);
                    intent.putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_GUIDE);
                    startActivity(intent);
                }
            });
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.container, errorFragment);
            transaction.commit();
        } else {
            // For example, an intent carrying 42 replaces the loading screen with
            // DvrItemDetailsFragment for event 42, without adding to the back stack.
            int selectedItemId = getIntent().getIntExtra(ARG_SELECTED_ITEM_ID, 0);
            if (selectedItemId > 0) {
                DvrItemDetailsFragment dvrItemDetailsFragment = DvrItemDetailsFragment.
                        newInstance(selectedItemId);
                FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                trans.replace(R.id.container, dvrItemDetailsFragment);
                trans.commit();
            } else {
                // set active tab
                DvrStatus selectedTab = (DvrStatus) getIntent().getSerializableExtra(ARG_SELECTED_TAB);
                if (selectedTab == null) {
                    selectedTab = DvrStatus.READY;
                }

                DvrLibraryActivityFragment fragment = DvrLibraryActivityFragment.newInstance(
                    mHasFailedRequests, selectedTab);

                FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                trans.replace(R.id.container, fragment);
                trans.commit();
            }
        }
    }

    @Override
    public void showErrorFragment(String title, CharSequence message) {
        ErrorFragment errorFragment = ErrorFragment.newInstance(title, message);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction trans = fm.beginTransaction();
        trans.replace(R.id.container, errorFragment);
        // An item's error may come after the user left with Home, once the state was saved.
        trans.commitAllowingStateLoss();
        // Runs the replace at once, so errorFragment is already added when setButtonDefaultAction
        // is called on it.
        fm.executePendingTransactions();
        errorFragment.setButtonDefaultAction();
    }

    public boolean hasFailedRequests() {
        return mHasFailedRequests;
    }
}
