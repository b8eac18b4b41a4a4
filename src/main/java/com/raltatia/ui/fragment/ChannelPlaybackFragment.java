/*
 * Runs the channel playback screen on top of the inherited player. It turns swipes and taps on the
 * player into channel changes, guide requests and an info overlay, and hides that overlay on
 * timers. It shows subscription and membership overlays with login, register and purchase actions.
 * For radio channels it queries the current song through a cursor loader; the loader is restarted
 * on a local broadcast and its result fills the song name, artwork and "buy" button. The current
 * channel always comes from the shared ChannelProvider. The mHasError flag links the error
 * screens, the cast button and the overlay's auto-hide. The host activity must implement both
 * listener interfaces, and the views must be bound in onViewCreated before any info or error
 * method runs.
 */
package com.raltatia.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.MediaRouteButton;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.raltatia.ui.R;
import com.raltatia.ui.activity.ChannelActivity;
import com.raltatia.ui.activity.LoginActivity;
import com.raltatia.ui.activity.RegisterActivity;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.gcm.RadioSongUpdaterService;
import com.raltatia.ui.guide.ChannelGuideContentProvider;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.listener.OnChannelGuideRequestedListener;
import com.raltatia.ui.listener.OnChannelNumberRequestedListener;
import com.raltatia.ui.listener.OnCurrentEventListener;
import com.raltatia.ui.listener.OnSwipeTouchListener;
import com.raltatia.ui.model.Channel;
import com.raltatia.ui.model.ChannelProvider;
import com.raltatia.ui.model.Event;
import com.raltatia.ui.upgrade.ChoosePackageActivity;

import java.text.DateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own loader callbacks for the single loader id 0, which reads one event row for the
 * current radio channel from the channel guide provider.
 */
public class ChannelPlaybackFragment extends ChannelPlayerFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = ChannelPlaybackFragment.class.getName();

    /**
     * Kept from onAttach and used as the context for toasts and for starting the cast controller
     * activity.
     */
    private Activity mActivity;
    private VideoCastManager mCastManager;
    private VideoCastConsumerImpl mVideoCastConsumer;
    private MediaInfo mMediaInfo;
    private MediaRouteButton mMediaRouteButton;
    /**
     * Supplied by the host activity; a swipe up calls it.
     */
    private OnChannelGuideRequestedListener mOnChannelGuideRequestedListener;
    private RelativeLayout mChannelInfo;
    private TextView mChannelNumber;
    private TextView mChannelName;
    private TextView mEventName;
    private ProgressBar mEventProgress;
    private TextView mEventStart;
    private TextView mEventEnd;
    private TextView mBuyThisMusic;
    private TextView mOmniverse;
    /**
     * Pending auto-hide timer for the info overlay, or null when none is scheduled.
     * doShowChannelInfo replaces it and cancelChannelInfoTimer clears it.
     */
    private Timer mChannelInfoTimer;

    //Subscr Required Elements
    private FrameLayout mSubscrRequired;
    private TextView mSubscrRequiredTitle;
    private TextView mSubscrRequiredLine1;
    private TextView mSubscrRequiredLine2;
    private LinearLayout mSubscrRequiredActions;
    private Button mSubscrRequiredActionLogin;
    private Button mSubscrRequiredActionRegister;
    private Button mSubscrRequiredActionPurchase;

    /**
     * Every method reads the current channel from this shared provider at the moment it runs,
     * instead of caching it. A swipe therefore changes what later callbacks and click handlers
     * see.
     */
    private ChannelProvider mChannelProvider = ChannelProvider.getInstance();

    /**
     * Registered in onResume and unregistered in onPause. It only restarts loader 0, so
     * onCreateLoader queries again for whatever channel is current.
     */
    private BroadcastReceiver mRadioSongChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int channelId = intent.getIntExtra(RadioSongUpdaterService.EXTRA_CHANNEL_ID, 0);
            Channel channel = mChannelProvider.getCurrent();
            // A missing "channel_id" extra defaults to 0 and fails the > 0 test. A broadcast for
            // any channel other than the current one, or while a TV channel plays, is ignored as
            // well.
            if(channelId > 0 && channelId == channel.getId() && channel.isRadio()) {
                Log.d(TAG, "restarting loader due to Push Notification broadcast");
                // restartLoader drops the previous cursor and runs a fresh query even when the
                // loader already exists; initLoader would hand back the old result.
                getLoaderManager().restartLoader(0, null, ChannelPlaybackFragment.this);
            } else {
                Log.d(TAG, "ignoring Push Notification broadcast because it's for a different channel");
            }
        }
    };

    /**
     * Set to true by the three error screens and back to false by hideErrorLayoutElements. While
     * true, the cast button stays hidden and the info overlay does not auto-hide.
     */
    private boolean mHasError = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails at attach time when the host does not implement the interface, and rethrows with a
        // message that names the interface. The field receiving the cast is inherited.
        try {
            mChannelNumberRequestedListener = (OnChannelNumberRequestedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnChannelNumberRequestedListener");
        }
        
        try {
            mOnChannelGuideRequestedListener = (OnChannelGuideRequestedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnChannelGuideRequestedListener");
        }

        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_channel_playback, container, false);

        mCastManager = null;

        // The cast button and consumer are wired only when a cast manager is present. onDetach
        // removes the same consumer instance.
        if(mCastManager != null) {
            mMediaRouteButton = (MediaRouteButton) rootView.findViewById(R.id.media_route_button);
            mCastManager.addMediaRouterButton(mMediaRouteButton);

            mVideoCastConsumer = new VideoCastConsumerImpl() {

                @Override
                public void onCastAvailabilityChanged(boolean castPresent) {
                    Log.d(TAG, "onCastAvailabilityChanged: castPresent = " + castPresent);
                    // The button shows only while a cast route exists and no error screen is up.
                    mMediaRouteButton.setVisibility(castPresent && !mHasError ? View.VISIBLE : View.GONE);
                }

                @Override
                public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched) {
                    Log.d(TAG, "onApplicationConnected: " + sessionId);
                    // On connecting, launchCast fetches the stream URL for the current channel and
                    // starts the cast controller.
                    launchCast();
                }

                @Override
                public void onConnectionSuspended(int cause) {
                    Toast.makeText(mActivity, getString(R.string.connection_temp_lost),
                            Toast.LENGTH_LONG).show();
                }

                @Override
                public void onConnectivityRecovered() {
                    Toast.makeText(mActivity, getString(R.string.connection_recovered),
                            Toast.LENGTH_LONG).show();
                }

                @Override
                public void onMediaLoadResult(int statusCode) {
                    super.onMediaLoadResult(statusCode);
                    // A nonzero load status is treated as a failed load and ends the cast session.
                    if(statusCode != 0) {
                        Log.e(TAG, "onMediaLoadResult: " + statusCode);
                        if(mCastManager != null) {
                            mCastManager.disconnect();
                        }
                    }
            }
        };

            mCastManager.addVideoCastConsumer(mVideoCastConsumer);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        // These lookups must finish before showChannelInfo, changeChannel's callback or any error
        // screen runs, because all of them write to these views.
        mChannelInfo = (RelativeLayout) root.findViewById(R.id.channel_info);
        mChannelNumber = (TextView) root.findViewById(R.id.channel_number);
        mChannelName = (TextView) root.findViewById(R.id.channel_name);
        mEventName = (TextView) root.findViewById(R.id.event_name);
        mEventProgress = (ProgressBar) root.findViewById(R.id.event_progress);
        mEventStart = (TextView) root.findViewById(R.id.event_start);
        mEventEnd = (TextView) root.findViewById(R.id.event_end);
        mBuyThisMusic = (TextView) root.findViewById(R.id.buy_this_music);
        mOmniverse = (TextView) root.findViewById(R.id.omniverse_notice);

        //Subscr Required Elements
        mSubscrRequired = (FrameLayout) root.findViewById(R.id.subscription_required);
        mSubscrRequiredTitle = (TextView) root.findViewById(R.id.subscription_required_title);
        mSubscrRequiredLine1 = (TextView) root.findViewById(R.id.subscription_required_line_1);
        mSubscrRequiredLine2 = (TextView) root.findViewById(R.id.subscription_required_line_2);
        mSubscrRequiredActions = (LinearLayout) root.findViewById(R.id.subscription_required_actions);
        mSubscrRequiredActionLogin = (Button) root.findViewById(R.id.subscription_required_actions_login);
        mSubscrRequiredActionRegister = (Button) root.findViewById(R.id.subscription_required_actions_register);
        mSubscrRequiredActionPurchase = (Button) root.findViewById(R.id.subscription_required_actions_purchase);

        RelativeLayout channelPlayerContainer = (RelativeLayout) root.findViewById(R.id.channel_player_container);
        // Swipe right moves to the next channel, swipe left to the previous one, swipe up opens
        // the guide, and a single tap shows the info overlay.
        channelPlayerContainer.setOnTouchListener(new OnSwipeTouchListener(getActivity()) {
            @Override
            public boolean onSwipeRight() {
                // TV Everywhere and Sling channels are handed to the Utils launchers and leave
                // history and the current channel unchanged. Any other channel is saved to history
                // and made current before changeChannel runs, because changeChannel and its
                // callback read getCurrent.
                Channel requestedChannel = mChannelProvider.next();

                if(requestedChannel.isTvEverywhere()) {
                    Utils.launchTvEverywhereChannel(getActivity(), requestedChannel);
                } else if(requestedChannel.isSling()) {
                    Utils.launchSlingChannel(getActivity(), requestedChannel);
                } else {
                    History.getInstance(getActivity()).setHistoryChannelId(requestedChannel
                            .getId());
                    mChannelProvider.setCurrent(requestedChannel);
                    changeChannel();
                }
                // Returning true consumes the gesture.
                return true;
            }
            
            @Override
            public boolean onSwipeLeft() {
                // Mirrors swipe right, using the provider's previous channel.
                Channel requestedChannel = mChannelProvider.previous();

                if(requestedChannel.isTvEverywhere()) {
                    Utils.launchTvEverywhereChannel(getActivity(), requestedChannel);
                } else if(requestedChannel.isSling()) {
                    Utils.launchSlingChannel(getActivity(), requestedChannel);
                } else {
                    History.getInstance(getActivity()).setHistoryChannelId(requestedChannel.getId());
                    mChannelProvider.setCurrent(requestedChannel);
                    changeChannel();
                }
                return true;
            }

            @Override
            public boolean onSwipeTop() {
                mOnChannelGuideRequestedListener.onChannelGuideRequested();
                return true;
            }

            @Override
            public void onSingleTapConfirmed() {
                showChannelInfo();
            }
        });

        // Acts only for a radio channel whose current event has a non-empty purchase URL. That
        // event is the one onLoadFinished stores on the channel.
        mBuyThisMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Channel channel = mChannelProvider.getCurrent();
                if(channel.isRadio()) {
                    Event event = channel.getCurrentEvent();
                    if(event != null) {
                        String purchaseUrl = event.getPurchaseUrl();
                        if(purchaseUrl != null && !purchaseUrl.isEmpty()) {
                            if(!purchaseUrl.startsWith("http://") && !purchaseUrl
                                    .startsWith("https://")) {
                                purchaseUrl = "http://" + purchaseUrl;
                            }

                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(purchaseUrl));
                            startActivity(browserIntent);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Listens whatever the channel is now, so a radio reached by zapping gets its songs too;
        // the receiver itself ignores broadcasts unless they are for the radio playing.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mRadioSongChanged,
                new IntentFilter(RadioSongUpdaterService.ACTION_RADIO_SONG_CHANGED));

        // Hidden on each resume; onLoadFinished shows it again once a purchase URL is loaded.
        mBuyThisMusic.setVisibility(View.GONE);

        History.getInstance(getActivity()).setHistoryChannelPlayer();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration in onResume, so a paused fragment neither restarts its
        // loader nor receives broadcasts.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                mRadioSongChanged);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stops a pending auto-hide. The timer task also checks for a null activity in case it was
        // already running.
        cancelChannelInfoTimer();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Removes the consumer that onCreateView added.
        if(mCastManager != null) {
            mCastManager.removeVideoCastConsumer(mVideoCastConsumer);
        }
    }

    @Override
    public void changeChannel() {
        // The superclass runs onLoaded once the new channel is loaded. The callback re-shows the
        // overlay from cached data, then updates the cast button and the remote session.
        super.changeChannel(new ChannelActivity.OnLoadCompleteListener() {
            @Override
            public void onLoaded() {
                // Passing false shows the overlay from the cached event, or from placeholders,
                // without calling the API.
                showChannelInfo(false);

                if(mCastManager != null) {
                    mMediaRouteButton.setVisibility(
                            mCastManager.isAnyRouteAvailable() && !mHasError ?
                                    View.VISIBLE : View.GONE);

                    // While connected, the remote player is relaunched with the local channel when
                    // it has no media loaded, when its media info is null, or when its media
                    // differs from the local media.
                    if (mCastManager.isConnected()) {
                        try {
                            if (mCastManager.isRemoteMediaLoaded()) {

                                // When the current channel yields no media info, nothing further
                                // is done.
                                mMediaInfo = Utils.getChannelMediaInfo(mChannelProvider.getCurrent());

                                if (mMediaInfo != null) {
                                    MediaInfo remoteMediaInfo = mCastManager
                                            .getRemoteMediaInformation();
                                    if (remoteMediaInfo == null) {
                                        Log.i(TAG, "starting cast - connected, but getRemoteMediaInformation()" +
                                                " returned null");
                                        launchCast();
                                        return;
                                    }

                                    //This section checks if the remote media
                                    // matches the current media selected in the local playlist
                                    //by comparing the following:
                                    //  1- Stream Type
                                    //  2- Media Type
                                    //  3- Channel id from the custom data
                                    //If something doesn't match, then it launches the Video Caster
                                    //Activity with the current local media.
                                    int remoteChannelId = 0;
                                    // Both ids default to 0 when custom data is missing. A
                                    // JSONException, for example a missing "channel_id" key,
                                    // leaves the ids that were not read yet at 0.
                                    int localChannelId = 0;
                                    try {
                                        JSONObject remoteJSONObject = remoteMediaInfo.getCustomData();
                                        if(remoteJSONObject != null) {
                                            remoteChannelId = remoteJSONObject.getInt("channel_id");
                                        }

                                        JSONObject localJSONObject = mMediaInfo.getCustomData();
                                        if(localJSONObject != null) {
                                            localChannelId = localJSONObject.getInt("channel_id");
                                        }
                                    } catch (JSONException e) {
                                        //ignore
                                    }

                                    // The remote media is kept only when stream type, media type
                                    // and a nonzero channel id all match. For example, remote 12
                                    // and local 12 with equal types keep playing; a remote id of 0
                                    // always relaunches, even if the local id is also 0.
                                    if (remoteMediaInfo.getStreamType() != mMediaInfo
                                            .getStreamType()
                                            || remoteMediaInfo.getMetadata().getMediaType() !=
                                            mMediaInfo
                                                    .getMetadata().getMediaType()
                                            || remoteChannelId == 0
                                            || remoteChannelId != localChannelId) {
                                        Log.i(TAG, "starting cast - connected, but remote media " +
                                                "is different than current media");
                                        launchCast();
                                    }
                                    else {
                                        Log.i(TAG, "not starting cast - current media is already " +
                                                "loaded on the remote player");
                                    }
                                }
                            }
                            else {
                                Log.i(TAG, "starting cast - connected, but no remote media is " +
                                        "loaded");
                                launchCast();
                            }
                        } catch (TransientNetworkDisconnectionException e) {
                            Log.e(TAG, "TransientNetworkDisconnectionException thrown when trying " +
                                    "to get remote media information", e);
                        } catch (NoConnectionException e) {
                            Log.e(TAG, "NoConnectionException thrown when trying to get remote " +
                                    "media information", e);
                        }
                    }
                }
            }
        });

        // Hidden right away on every channel change. For a radio channel, the loader result shows
        // it again when the new song has a purchase URL.
        mBuyThisMusic.setVisibility(View.GONE);
    }

    /**
     * Resets mHasError and hides every subscription overlay view, so the error screens below can
     * start from a blank state.
     */
    @Override
    protected void hideErrorLayoutElements() {

        super.hideErrorLayoutElements();

        mHasError = false;

        //Subscr Required Elements
        mSubscrRequired.setVisibility(View.GONE);
        mSubscrRequiredTitle.setVisibility(View.GONE);
        mSubscrRequiredLine1.setVisibility(View.GONE);
        mSubscrRequiredLine2.setVisibility(View.GONE);
        mSubscrRequiredActions.setVisibility(View.GONE);
        mSubscrRequiredActionLogin.setVisibility(View.GONE);
        mSubscrRequiredActionRegister.setVisibility(View.GONE);
        mSubscrRequiredActionPurchase.setVisibility(View.GONE);
    }

    /**
     * The superclass draws the error. This override also hides the cast button, ends any cast
     * session and marks the error state.
     */
    @Override
    protected void showErrorScreen(String msg) {

        super.showErrorScreen(msg);

        if(mMediaRouteButton != null) {
            mMediaRouteButton.setVisibility(View.GONE);
        }

        if(mCastManager != null) {
            mCastManager.disconnect();
        }

        // Set before showChannelInfo, so doShowChannelInfo skips the auto-hide timer and the
        // overlay stays up beside the error.
        mHasError = true;

        showChannelInfo(true);
    }

    /**
     * Builds on showErrorScreen and then plays the preview stream. Logged-in users get one line
     * pointing to the offers page; guests get login and register text with both buttons, and focus
     * on login. A purchase button is added when packages is above zero.
     */
    @Override
    protected void showSubscriptionErrorScreen(String message, int packages, String previewUrl) {

        showErrorScreen(message);

        // Clears subscription views left by an earlier screen. It also sets mHasError back to
        // false, which is why the next step sets it again.
        hideErrorLayoutElements();

        mHasError = true;

        mSubscrRequiredTitle.setText(message);

        if(Api.getInstance(getActivity()).isLoggedIn()) {

            // The host text, with its scheme removed and the offers path appended, is formatted
            // into the string resource and rendered as HTML.
            mSubscrRequiredLine1.setText(Html.fromHtml(String.format(
                    getString(R.string.visit_purchase_package),
                    "http://www.tvportal.example".replace("http://", "") + "/offers")));

            mSubscrRequiredLine1.setVisibility(View.VISIBLE);
        } else {

            mSubscrRequiredLine1.setText(String.format(
                    getString(R.string.subscription_required_guest_login),
                    getString(R.string.app_name)));

            mSubscrRequiredLine1.setVisibility(View.VISIBLE);

            mSubscrRequiredLine2.setText(String.format(
                    getString(R.string.subscription_required_guest_register),
                    getString(R.string.app_name)));

            mSubscrRequiredLine2.setVisibility(View.VISIBLE);

            mSubscrRequiredActionLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(),
                            LoginActivity.class);
                    startActivity(intent);
                }
            });

            mSubscrRequiredActionLogin.setVisibility(View.VISIBLE);

            mSubscrRequiredActionLogin.requestFocus();

            mSubscrRequiredActionRegister.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(),
                            RegisterActivity.class);
                    startActivity(intent);
                }
            });

            mSubscrRequiredActionRegister.setVisibility(View.VISIBLE);
        }

        // With packages at zero or below, the purchase button stays hidden from the reset above.
        // When shown, it takes focus after the login button, so purchase ends up focused.
        if(packages > 0) {

            mSubscrRequiredActionPurchase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(),
                            ChoosePackageActivity.class);

                    // The channel is read at click time, so the chooser receives whatever channel
                    // is current when the button is pressed, not when the screen was built.
                    Channel channel = mChannelProvider.getCurrent();

                    intent.putExtra(ChoosePackageActivity.EXTRA_SELECTED_CHANNEL_ID, channel.getId());
                    intent.putExtra(ChoosePackageActivity.EXTRA_SELECTED_CHANNEL_NAME, channel.getName());

                    startActivity(intent);
                }
            });

            mSubscrRequiredActionPurchase.setVisibility(View.VISIBLE);
            mSubscrRequiredActionPurchase.requestFocus();
        }

        mSubscrRequiredActions.setVisibility(View.VISIBLE);
        mSubscrRequiredTitle.setVisibility(View.VISIBLE);
        mSubscrRequired.setVisibility(View.VISIBLE);

        // The preview starts while the overlay is visible; the inherited player handles the URL.
        playPreviewStream(previewUrl);
    }

    /**
     * Unlike the subscription screen, this one hides the info overlay and does not call
     * showErrorScreen or play a preview. Login and register are always offered, and purchase is
     * always hidden.
     */
    @Override
    protected void showRequiredMembershipScreen(String title, String subtitle) {

        hideChannelInfo();

        mHasError = true;

        mSubscrRequiredTitle.setText(title);
        mSubscrRequiredTitle.setVisibility(View.VISIBLE);

        mSubscrRequiredLine1.setText(subtitle);
        mSubscrRequiredLine1.setVisibility(View.VISIBLE);
        mSubscrRequiredLine2.setVisibility(View.GONE);

        mSubscrRequiredActionLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),
                        LoginActivity.class);
                startActivity(intent);
            }
        });

        mSubscrRequiredActionLogin.setVisibility(View.VISIBLE);

        mSubscrRequiredActionLogin.requestFocus();

        mSubscrRequiredActionRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),
                        RegisterActivity.class);
                startActivity(intent);
            }
        });

        mSubscrRequiredActionRegister.setVisibility(View.VISIBLE);

        mSubscrRequiredActionPurchase.setVisibility(View.GONE);
        mSubscrRequiredActions.setVisibility(View.VISIBLE);

        mSubscrRequired.setVisibility(View.VISIBLE);
    }

    /**
     * Works on a new Channel built from the current one and writes the fetched stream URL only to
     * that instance. The API reply arrives asynchronously, so a channel changed in between does
     * not affect which channel is cast.
     */
    private void launchCast() {

        final Channel currentChannel = mChannelProvider.getCurrent();
        final Channel channel = new Channel(currentChannel);

        Api api = Api.getInstance(getActivity().getApplicationContext());

        // Radio channels read "radio" then "stream" from the radio endpoint. Other channels read
        // "channel" then "sources" from the channel endpoint.
        if(channel.isRadio()) {
            //api call to fetch the radio stream url
            api.getRadioChannel(channel.getId(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // The status is read from the JSON body. Any missing key logs an error and
                    // returns without casting.
                    int status = 0;
                    try {
                        status = response.getInt("status");
                    } catch (JSONException e) {
                        Log.e(TAG, "Failed to load radio channel details from API: " +
                                e.toString());
                        return;
                    }

                    if(status == 200) {

                        JSONObject jsonObject = null;
                        try {
                            jsonObject = response.getJSONObject("radio");
                        } catch (JSONException e) {
                            Log.e(TAG, "Failed to load radio channel details from API: " +
                                    e.toString());
                            return;
                        }

                        String url = null;
                        try {
                            url = jsonObject.getString("stream");
                        } catch (JSONException e) {
                            Log.e(TAG, "Failed to load radio channel details from API: " +
                                    e.toString());
                            return;
                        }

                        channel.setUrl(url);

                        mMediaInfo = Utils.getChannelMediaInfo(channel);
                        if (mMediaInfo != null) {
                            // Starts the cast controller from position 0 and tells it to begin
                            // playback.
                            mCastManager.startVideoCastControllerActivity(mActivity, mMediaInfo, 0,
                                    true);
                        }

                    } else {
                        Log.e(TAG, "Failed to load radio channel details from API: " +
                                "received HTTP response code " + String.valueOf(status));
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "Network error: " + error.toString());
                }
            });

        } else {

            api.getChannel(channel.getId(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    int status = 0;
                    try {
                        status = response.getInt("status");
                    } catch (JSONException e) {
                        Log.e(TAG, "Failed to load channel details from API: " + e.toString());
                        return;
                    }

                    if(status == 200) {

                        JSONObject jsonObject = null;
                        try {
                            jsonObject = response.getJSONObject("channel");
                        } catch (JSONException e) {
                            Log.e(TAG, "Failed to load channel details from API: " + e.toString());
                            return;
                        }

                        String url = null;
                        try {
                            // Multicast is preferred. If that key is missing, the hls key is
                            // tried; if "sources" itself is missing, both lookups fail and nothing
                            // is cast.
                            url = jsonObject.getJSONObject("sources").getString("multicast");
                        } catch (JSONException e) {

                            try {
                                url = jsonObject.getJSONObject("sources").getString("hls");
                            } catch (JSONException e1) {
                                Log.e(TAG, "Failed to load channel details from API: " + e1
                                        .toString());
                                return;
                            }
                        }

                        channel.setUrl(url);

                        mMediaInfo = Utils.getChannelMediaInfo(channel);
                        if (mMediaInfo != null) {
                            mCastManager.startVideoCastControllerActivity(mActivity, mMediaInfo, 0,
                                    true);
                        }

                    } else {
                        Log.e(TAG, "Failed to load channel details from API: " +
                                "received HTTP response code " + String.valueOf(status));
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "Network error: " + error.toString());
                }
            });
        }
    }

    /**
     * Radio channels show at once, because the loader fills in the song. TV channels show at once
     * when their cached event is current. Otherwise they fetch the event first when loadFromServer
     * is true, or show placeholders when it is false.
     */
    public void showChannelInfo(boolean loadFromServer) {

        Channel channel = mChannelProvider.getCurrent();
        if(channel.isRadio()) {
            doShowChannelInfo();
        } else {
            Event currentEvent = channel.getCurrentEvent();
            if(currentEvent != null && currentEvent.isCurrent()) {
                doShowChannelInfo();
            } else if(loadFromServer) {
                Log.e(TAG, "Calling loadCurrentEvent from ChannelPlaybackFragment");
                Api api = Api.getInstance(getActivity().getApplicationContext());

                api.loadCurrentEvent(channel, new OnCurrentEventListener() {
                    @Override
                    public void onCurrentEvent(Channel channel) {
                        // A reply that comes after the fragment was removed is dropped.
                        if(!isAdded()) {
                            return;
                        }
                        doShowChannelInfo();
                    }
                });
            } else {
                doShowChannelInfo();
            }
        }
    }

    /**
     * Used by the single-tap gesture; it always allows a server fetch.
     */
    public void showChannelInfo() {
        showChannelInfo(true);
    }

    /**
     * Cancels any pending auto-hide, hides the inherited requested-channel view after 300 ms,
     * fills the overlay and shows it. The overlay stays up for radio or an error; otherwise it
     * hides after 5000 ms.
     */
    private void doShowChannelInfo() {

        cancelChannelInfoTimer();

        final Timer requestedChannelTimer = new Timer();
        requestedChannelTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling from inside its own task ends the timer thread after this single run.
                // This 300 ms timer is local and cancelChannelInfoTimer does not stop it.
                requestedChannelTimer.cancel();
                Activity activity = getActivity();
                if(activity != null) {
                    // Timer tasks run on a background thread, so the view change is posted to the
                    // UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mRequestedChannel.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }, 300);

        Channel channel = mChannelProvider.getCurrent();
        mChannelNumber.setText(channel.getFormattedNumber());
        mChannelName.setText(channel.getName());

        renderChannelInfo();

        mChannelInfo.setVisibility(View.VISIBLE);

        if(channel.isRadio() || mHasError) {
            return;
        }

        // A new timer is created for each showing. The previous one was cancelled at the start of
        // this method, so only the latest showing's hide can fire.
        mChannelInfoTimer = new Timer();
        mChannelInfoTimer.schedule(new TimerTask() {
          @Override
            public void run() {
              // The event reply may come after onStop cancelled the timer, and the fragment may
              // lose its activity before this runs.
              Activity activity = getActivity();
              if(activity == null) {
                  return;
              }
              activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideChannelInfo();
                }
              });
            }
        }, 5000);
    }

    private void hideChannelInfo() {
        mChannelInfo.setVisibility(View.GONE);
    }

    /**
     * Radio restarts the song loader and hides the time fields and progress bar. TV shows them and
     * fills them from a current event, or from placeholders when there is none. The omniverse
     * notice follows the channel's flag in both cases.
     */
    private void renderChannelInfo() {

        Channel channel = mChannelProvider.getCurrent();

        if(channel.isRadio()) {
            if(channel.isRadio()) {
                getLoaderManager().restartLoader(0, null, this);
            }

            mEventStart.setVisibility(View.GONE);
            mEventEnd.setVisibility(View.GONE);
            mEventProgress.setVisibility(View.GONE);

        } else {
            mEventStart.setVisibility(View.VISIBLE);
            mEventEnd.setVisibility(View.VISIBLE);
            mEventProgress.setVisibility(View.VISIBLE);

            Event currentEvent = channel.getCurrentEvent();

            if(currentEvent != null && currentEvent.isCurrent()) {
                Activity activity = getActivity();
                if(activity == null) {
                    return;
                }
                // Follows the device's 12- or 24-hour setting.
                DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(activity
                        .getApplicationContext());
                mEventName.setText(currentEvent.getName());
                Date currentTime = new Date();
                // Start and duration are in seconds and are scaled to milliseconds. For example, a
                // start at 10:00, an end at 11:00 and a current time of 10:15 give 100 × 15 / 60 =
                // 25 percent. Multiplying by 100 before dividing keeps integer precision.
                Date startTime = new Date(currentEvent.getStart() * 1000L);
                Date endTime = new Date((currentEvent.getStart() + currentEvent.getDuration())
                        * 1000L);
                mEventStart.setText(timeFormat.format(startTime.getTime()));
                mEventEnd.setText(timeFormat.format(endTime.getTime()));
                mEventProgress.setProgress((int) Math.floor(100L * (currentTime.getTime() -
                        startTime.getTime()) / (endTime
                        .getTime() - startTime.getTime())));
            } else {
                renderUnknownChannelInfo();
            }
        }

        if(channel.isOmniverse()) {
            mOmniverse.setVisibility(View.VISIBLE);
        } else {
            mOmniverse.setVisibility(View.GONE);
        }
    }

    /**
     * Placeholders used when a TV channel has no current event.
     */
    private void renderUnknownChannelInfo() {
        mEventName.setText(getResources().getString(R.string.no_information_available));
        mEventStart.setText("00:00");
        mEventEnd.setText("00:00");
        mEventProgress.setProgress(0);
    }

    /**
     * Nulls the field after cancelling, so a second call does nothing.
     */
    private void cancelChannelInfoTimer() {
      if(mChannelInfoTimer != null) {
        mChannelInfoTimer.cancel();
        mChannelInfoTimer = null;
      }
    }

    //CursorLoader - LoaderCallbacks
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // pick the fields we want
        String[] projection = {
                "id",
                "name",
                "img",
                "purchase_url",
        };

        Channel channel = mChannelProvider.getCurrent();

        // For example, channel 42 gives event id 100000042, which is appended as the last path
        // segment of the events URI.
        int eventId = channel.getId() + 100000000;
        CursorLoader cursorLoader = new CursorLoader(getActivity(),
                ContentUris.withAppendedId(ChannelGuideContentProvider.CONTENT_URI_EVENTS,
                        eventId), projection, null, null, null);
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Channel channel = mChannelProvider.getCurrent();

        // Moves to the first row before any read; the row count is checked afterwards.
        cursor.moveToFirst();
        // The inherited radio artwork view is made visible on every finished load.
        mRadioPlayer.setVisibility(View.VISIBLE);

        String url;

        // When a row is found, it gives the song name, the artwork (falling back to the channel
        // image when empty) and the purchase URL. When no row is found, the channel genre or a
        // no-information text is shown with the channel image.
        if(cursor.getCount() > 0) {
            String name = cursor.getString(1);

            mEventName.setText(name);

            url = cursor.getString(2);
            if(url == null || url.isEmpty()) {
                url = channel.getImageUrl();
            }

            Glide.with(getActivity()).load(url).into(new SimpleTarget<GlideDrawable>() {
                @Override
                public void onResourceReady(GlideDrawable resource,
                        GlideAnimation<? super GlideDrawable> glideAnimation) {
                    mRadioPlayer.setImageDrawable(resource);
                }
            });

            int id = cursor.getInt(0);
            // An existing current event is reused as it is, keeping its own id and name. A new one
            // is built from the row only when the channel has none. Image, start, a fixed duration
            // of 7200 and the purchase URL are then set on it.
            Event event = channel.getCurrentEvent();
            if(event == null) {
                event = new Event(id, name);
            }

            event.setImageUrl(url);
            event.setStart(Utils.getMinFromTs());
            event.setDuration(7200);

            String purchaseUrl = cursor.getString(3);
            event.setPurchaseUrl(purchaseUrl);
            // The buy button is shown and focused only when the purchase URL is non-empty.
            if(purchaseUrl != null && !purchaseUrl.isEmpty()) {
                mBuyThisMusic.setVisibility(View.VISIBLE);
                mBuyThisMusic.requestFocus();
            } else {
                mBuyThisMusic.setVisibility(View.GONE);
            }

            // Stored on the channel so the buy button's click handler can read the purchase URL
            // from it.
            channel.setCurrentEvent(event);

        } else {
            String genre = channel.getGenre();
            if(genre != null && !genre.isEmpty()) {
                mEventName.setText(genre);
            } else {
                mEventName.setText(getResources().getString(R.string.no_information_available));
            }

            url = channel.getImageUrl();
        }

        // Loads the image URL chosen by either branch into the radio artwork view.
        Glide.with(getActivity()).load(url).into(new SimpleTarget<GlideDrawable>() {
            @Override
            public void onResourceReady(GlideDrawable resource,
                    GlideAnimation<? super GlideDrawable> glideAnimation) {
                    mRadioPlayer.setImageDrawable(resource);
            }
        });
    }

    /**
     * No field keeps the cursor, so there is nothing to release here.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
