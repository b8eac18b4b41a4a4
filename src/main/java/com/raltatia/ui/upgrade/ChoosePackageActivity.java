/*
 * Loads the packages on offer, filtered by a channel when the intent gives one, then requests each
 * package's details to collect its channels, and only once every package's details have been
 * parsed with status 200 does it replace the loading fragment with ChoosePackageFragment. That
 * fragment reads mPackages through getPackages, and the detail responses add channels into the
 * same Package objects. Any network error, non-200 status or JSON error puts up one reused
 * ErrorFragment instead. mLoadedPackageDetails, checked against mPackages.size(), tells onStop
 * whether detail requests are still out, and the loading fragment in the container tells onRestart
 * to reload. Picking a package opens PackageDetailsActivity with the package id and any channel
 * and video extras.
 */
package com.raltatia.ui.upgrade;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltatia.ui.R;
import com.raltatia.ui.activity.NetworkDisconnectedActivity;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.fragment.ErrorFragment;
import com.raltatia.ui.fragment.LoadingFragment;
import com.raltatia.ui.model.Channel;
import com.raltatia.ui.model.Package;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChoosePackageActivity extends NetworkDisconnectedActivity {

    private static final String TAG = ChoosePackageActivity.class.getName();

    /**
     * Created by the first error and reused after that; getErrorFragment only changes its title
     * and message.
     */
    private ErrorFragment mErrorFragment;
    public static final String EXTRA_SELECTED_CHANNEL_ID = "selected_channel_id";
    public static final String EXTRA_SELECTED_CHANNEL_NAME = "selected_channel_name";
    public static final String EXTRA_SELECTED_VIDEO_ID = "selected_video_id";
    private Api mApi;
    /**
     * Filled by the list response and returned by reference to ChoosePackageFragment. Each detail
     * response adds channels to one of these Package objects.
     */
    private List<Package> mPackages = new ArrayList<>();
    /**
     * Counts the detail responses parsed with status 200. When it reaches mPackages.size() the
     * chooser is shown. Only onRestart resets it.
     */
    private int mLoadedPackageDetails = 0;
    /**
     * 0 means no channel filter. A positive id selects the filtered request, the channel
     * breadcrumb, the fragment's title and its back behaviour.
     */
    private int mSelectedChannelId = 0;
    /**
     * 0 means no video. A positive id is passed on to the details screen and makes the fragment's
     * back button finish this activity.
     */
    private int mSelectedVideoId = 0;
    private String mSelectedChannelName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_package);

        mApi = Api.getInstance(getApplicationContext());

        // savedInstanceState is null only on first creation; after recreation the fragment manager
        // restores the container's fragment itself. loadPackages still runs below in both cases.
        if (savedInstanceState == null) {
            LoadingFragment loadingFragment = LoadingFragment.newInstance(getResources().getString(R.string.loading_packages));
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container, loadingFragment);
            transaction.commit();
        }

        // Absent extras give 0, which means no filter and no video.
        mSelectedChannelId = getIntent().getIntExtra(EXTRA_SELECTED_CHANNEL_ID, 0);
        mSelectedChannelName = getIntent().getStringExtra(EXTRA_SELECTED_CHANNEL_NAME);
        mSelectedVideoId = getIntent().getIntExtra(EXTRA_SELECTED_VIDEO_ID, 0);

        TextView breadcrumbsStart = (TextView) findViewById(R.id.breadcrumbs_start);
        TextView breadcrumbsMore = (TextView) findViewById(R.id.breadcrumbs_more);
        if(mSelectedChannelId > 0) {
            breadcrumbsStart.setText(R.string.channels);
            // The channel name goes into the breadcrumb format. It can be null when the extra was
            // not sent.
            breadcrumbsMore.setText(getString(R.string.breadcrumb_packages, mSelectedChannelName));
        } else {
            breadcrumbsStart.setText(R.string.available_packages);
        }

        loadPackages();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels requests tagged "Api:getPackages", so a list response cannot arrive after the
        // activity has stopped.
        mApi.cancelAll("Api:getPackages");
        // Detail requests still out are cancelled too. PackageDetailsActivity's request has the
        // same tag and starts before this activity stops, so not once every detail has come.
        if (mLoadedPackageDetails < mPackages.size()) {
            mApi.cancelAll("Api:getPackage");
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The loading fragment still shows when onStop cancelled the list or some details, so
        // the packages load again from the start.
        if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoadingFragment) {
            // The list listener appends and never clears, so without this clear a reload would
            // duplicate every package. The count is reset so the completion check starts from zero
            // again.
            mPackages.clear();
            mLoadedPackageDetails = 0;
            loadPackages();
        }
    }

    /**
     * Returns the live list itself, so the fragment sees the channels added by the detail
     * responses.
     */
    public List<Package> getPackages() {
        return mPackages;
    }

    /**
     * Cancels any list request still pending before a new one is made, because two list responses
     * would both append to mPackages.
     */
    private void loadPackages() {
        mApi.cancelAll("Api:getPackages");

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // status is read from the JSON body. Any other value goes to the else branch,
                    // and a missing key throws into the JSONException handler.
                    if(response.getInt("status") == 200) {
                        JSONArray jsonPackages = response.getJSONArray("plans");

                        // Each plan needs all five keys. If one is missing, the JSON error is
                        // shown, and the packages parsed before it stay in mPackages.
                        for (int i = 0; i < jsonPackages.length(); i++) {
                            JSONObject jsonPackage = jsonPackages.getJSONObject(i);

                            Package currentPackage = new Package();
                            currentPackage.setId(jsonPackage.getInt("id"));
                            currentPackage.setName(jsonPackage.getString("name"));
                            currentPackage.setDescription(jsonPackage.getString("description"));
                            currentPackage.setPrice(jsonPackage.getDouble("price"));
                            currentPackage.setHasSubscription(jsonPackage.getBoolean("has_subscription"));
                            mPackages.add(currentPackage);
                        }

                        // An empty plans array must be handled here, because no detail request
                        // would run to reach the completion check.
                        if(mPackages.size() == 0) {
                            ErrorFragment errorFragment = getErrorFragment("Content not available for purchase", "");
                            showErrorFragment(errorFragment);
                            errorFragment.setButtonDefaultAction();
                        } else {
                            // A second loading fragment with another message covers the detail
                            // phase. onRestart's instanceof check also matches it.
                            LoadingFragment loadingFragment = LoadingFragment.newInstance(getResources().getString(R.string.loading_package_channels));
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            transaction.replace(R.id.container, loadingFragment);
                            transaction.commit();

                            // All detail requests are issued at once, and their responses may
                            // arrive in any order. Each response fills only its own Package.
                            for (Package currentPackage : mPackages) {
                                loadPackageDetails(currentPackage);
                            }
                        }
                    } else {
                        // getString turns the numeric status into text, so status 404 with title
                        // "Not Found" shows "404. Not Found" with the reason as the message.
                        ErrorFragment errorFragment = getErrorFragment(response.getString("status") + ". " + response.getString("title"), response.getString("reason"));
                        showErrorFragment(errorFragment);
                        errorFragment.setButtonDefaultAction();
                    }
                } catch (JSONException e) {
                    // Logs the exception's toString when its message is null or empty.
                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                    ErrorFragment errorFragment = getErrorFragment(getResources().getString(R.string.json_error_title), getResources().getString(R.string.json_error_message));
                    showErrorFragment(errorFragment);
                    errorFragment.setButtonDefaultAction();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request shows the generic communication error, whatever the cause.
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
                ErrorFragment errorFragment = getErrorFragment(getResources().getString(R.string.communication_error_title), getResources().getString(R.string.communication_error_details));
                showErrorFragment(errorFragment);
                errorFragment.setButtonDefaultAction();
            }
        };

        // A positive channel id chooses the filtered request. Both calls share the same two
        // listeners.
        if(mSelectedChannelId > 0) {
            mApi.getPackagesFilteredByChannelId(mSelectedChannelId, listener, errorListener);
        } else {
            mApi.getPackages(listener, errorListener);
        }
    }

    /**
     * Requests one package's details and appends up to 12 channels to currentPackage. The chooser
     * appears after the last successful response.
     */
    private void loadPackageDetails(final Package currentPackage) {
        mApi.getPackage(currentPackage.getId(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if(response.getInt("status") == 200) {
                        JSONObject jsonDetails = response.getJSONObject("details");
                        // At most 12 channels are collected per package, live first, then catch-up, then radio
                        if(jsonDetails.has("live_channels")) {
                            JSONArray jsonChannels = jsonDetails.getJSONArray("live_channels");
                            for (int i = 0; i < jsonChannels.length(); i++) {
                                JSONObject jsonChannel = jsonChannels.getJSONObject(i);
                                int channelNumber;
                                try {
                                    // If stb_number is missing or not an int, getInt throws and
                                    // the channel id is used as the number. If id is missing too,
                                    // the exception reaches the outer catch.
                                    channelNumber = jsonChannel.getInt("stb_number");
                                } catch(JSONException e) {
                                    channelNumber = jsonChannel.getInt("id");
                                }
                                Channel channel = new Channel(channelNumber, jsonChannel.getString("name"));
                                channel.setId(jsonChannel.getInt("id"));
                                // Live and catch-up channels use the "medium" image; radio
                                // channels below use "small".
                                channel.setImageUrl(jsonChannel.getJSONObject("img").getString("medium"));
                                currentPackage.getChannels().add(channel);

                                // The break ends only this array, and the size < 12 guards skip
                                // the later arrays. Example: 10 live and 5 catch-up channels give
                                // 10 live plus 2 catch-up, and radio is never read.
                                if(currentPackage.getChannels().size() == 12) {
                                    break;
                                }
                            }
                        }

                        if(currentPackage.getChannels().size() < 12 && jsonDetails.has("catchup_channels")) {
                            JSONArray jsonChannels = jsonDetails.getJSONArray("catchup_channels");
                            for (int i = 0; i < jsonChannels.length(); i++) {
                                JSONObject jsonChannel = jsonChannels.getJSONObject(i);
                                int channelNumber;
                                try {
                                    channelNumber = jsonChannel.getInt("stb_number");
                                } catch(JSONException e) {
                                    channelNumber = jsonChannel.getInt("id");
                                }
                                Channel channel = new Channel(channelNumber, jsonChannel.getString("name"));
                                channel.setId(jsonChannel.getInt("id"));
                                channel.setImageUrl(jsonChannel.getJSONObject("img").getString("medium"));
                                currentPackage.getChannels().add(channel);

                                if(currentPackage.getChannels().size() == 12) {
                                    break;
                                }
                            }
                        }

                        if(currentPackage.getChannels().size() < 12 && jsonDetails.has("radio_channels")) {
                            JSONArray jsonChannels = jsonDetails.getJSONArray("radio_channels");
                            for (int i = 0; i < jsonChannels.length(); i++) {
                                JSONObject jsonChannel = jsonChannels.getJSONObject(i);
                                int channelNumber;
                                try {
                                    channelNumber = jsonChannel.getInt("stb_number");
                                } catch(JSONException e) {
                                    channelNumber = jsonChannel.getInt("id");
                                }
                                Channel channel = new Channel(channelNumber, jsonChannel.getString("name"));
                                channel.setId(jsonChannel.getInt("id"));
                                channel.setImageUrl(jsonChannel.getJSONObject("img").getString("small"));
                                currentPackage.getChannels().add(channel);

                                if(currentPackage.getChannels().size() == 12) {
                                    break;
                                }
                            }
                        }

                        // Only successful responses are counted. An error response leaves the
                        // count below the package count, so the error fragment stays in place of
                        // the chooser.
                        mLoadedPackageDetails++;
                        // Example: with 3 packages, the third success makes 3 >= 3 and the chooser
                        // replaces the loading fragment, whatever order the responses came in.
                        if(mLoadedPackageDetails >= mPackages.size()) {
                            ChoosePackageFragment choosePackageFragment = ChoosePackageFragment.newInstance();
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            transaction.replace(R.id.container, choosePackageFragment);
                            transaction.commit();
                        }
                    } else {
                        ErrorFragment errorFragment = getErrorFragment(response.getString("status") + ". " + response.getString("title"), response.getString("reason"));
                        showErrorFragment(errorFragment);
                        errorFragment.setButtonDefaultAction();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                    ErrorFragment errorFragment = getErrorFragment(getResources().getString(R.string.json_error_title), getResources().getString(R.string.json_error_message));
                    showErrorFragment(errorFragment);
                    errorFragment.setButtonDefaultAction();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
                ErrorFragment errorFragment = getErrorFragment(getResources().getString(R.string.communication_error_title), getResources().getString(R.string.communication_error_details));
                showErrorFragment(errorFragment);
                errorFragment.setButtonDefaultAction();
            }
        });
    }

    /**
     * Returns the single shared instance, so a second error rewrites the title and message of the
     * fragment that may already be showing.
     */
    private ErrorFragment getErrorFragment(String title, CharSequence message) {
        if(mErrorFragment == null) {
            mErrorFragment = ErrorFragment.newInstance(title, message);
        } else {
            mErrorFragment.setTitle(title);
            mErrorFragment.setMessage(message);
        }

        return mErrorFragment;
    }

    private void showErrorFragment(ErrorFragment errorFragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.container, errorFragment);
        transaction.commit();
        // Runs the replace now, so the fragment is in place when each caller goes on to call
        // setButtonDefaultAction.
        fragmentManager.executePendingTransactions();
    }

    /**
     * Called when a card is clicked in ChoosePackageFragment. The channel and video extras are
     * added only when positive, so otherwise they are absent from the intent rather than 0.
     */
    public void onPackageSelected(Package currentPackage) {
        Intent intent = new Intent(this, PackageDetailsActivity.class);
        intent.putExtra(PackageDetailsActivity.EXTRA_PACKAGE_ID, currentPackage.getId());
        if(mSelectedChannelId > 0) {
            intent.putExtra(EXTRA_SELECTED_CHANNEL_ID, mSelectedChannelId);
            intent.putExtra(EXTRA_SELECTED_CHANNEL_NAME, mSelectedChannelName);
        }
        if(mSelectedVideoId > 0) {
            intent.putExtra(EXTRA_SELECTED_VIDEO_ID, mSelectedVideoId);
        }
        startActivity(intent);
    }

    /**
     * Read by the fragment to pick its title and back-button target.
     */
    public int getSelectedChannelId() {
        return mSelectedChannelId;
    }

    /**
     * Read by the fragment's back button, where a positive value means finish.
     */
    public int getSelectedVideoId(){
        return mSelectedVideoId;
    }
}
