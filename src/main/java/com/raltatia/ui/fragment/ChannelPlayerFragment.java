/*
 * Abstract fragment base that plays the channel provider's current channel on a media player
 * shared with the host activity, and shows buffering, error and typed channel-number overlays. On
 * resume, changeChannel reuses the player's stream if its URI already matches the current channel;
 * otherwise it asks Api for radio or video details, stores live state, stream URL and playback
 * options on the Channel, and hands off to doChannelChange and doOnCurrentEvent. Those two methods
 * choose between an error message and playChannelStream, which reloads the player and counts its
 * errors to decide on retries. Preview and membership callbacks wait on two Handlers and are
 * removed on pause and on every channel change, so only the newest channel's timers can fire. The
 * host activity must implement OnChannelMediaPlayerRequested, and onAttach, onViewCreated and
 * onActivityCreated must have run before any channel change or digit input.
 */
package com.raltatia.ui.fragment;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltatia.ui.R;
import com.raltatia.ui.activity.ChannelActivity;
import com.raltatia.ui.application.MyApplication;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.channel.ChannelMediaPlayer;
import com.raltatia.ui.channel.ChannelPlayerSurfaceView;
import com.raltatia.ui.helper.ChannelChanger;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.listener.OnChannelMediaPlayerRequested;
import com.raltatia.ui.listener.OnChannelNumberRequestedListener;
import com.raltatia.ui.listener.OnCurrentEventListener;
import com.raltatia.ui.model.Channel;
import com.raltatia.ui.model.ChannelProvider;
import com.raltatia.ui.model.Event;
import com.raltatia.ui.notify.PlaybackTimer;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class ChannelPlayerFragment extends Fragment {

    private static final String TAG = ChannelPlayerFragment.class.getName();

    /**
     * Surface for video channels; playback hides it for radio and on errors, and subclasses can
     * reach it directly.
     */
    protected ChannelPlayerSurfaceView mChannelPlayer;
    protected ImageView mRadioPlayer;

    /**
     * Taken at construction; its getCurrent result decides which channel every step below works
     * on.
     */
    private ChannelProvider mChannelProvider = ChannelProvider.getInstance();

    /**
     * Set in onAttach from the host activity; every player access in this class goes through it,
     * so the fragment and the activity share one ChannelMediaPlayer.
     */
    private OnChannelMediaPlayerRequested mOnChannelMediaPlayerRequestedListener;

    private ProgressBar mBuffering;
    private TextView mPlaybackError;

    protected ChannelChanger mChannelChanger;

    /**
     * Started once non-preview playback is prepared or found already running, and stopped on pause
     * and on every error screen.
     */
    private PlaybackTimer mPlaybackTimer;

    protected TextView mRequestedChannel;
    /**
     * At most one pending digit-commit timer; each new digit cancels it and schedules a fresh one.
     */
    private Timer mChannelChangerTimer;

    /**
     * Kept so a pending preview cut-off can be removed; the Handler is bound to the looper of the
     * thread that builds the fragment.
     */
    private Runnable mPreviewStreamRunnable;
    private Handler mPreviewStreamHandler = new Handler();

    /**
     * Pending delayed membership prompt, removed on pause, on channel change and before a new one
     * is scheduled.
     */
    private Runnable mRequiredMembershipRunnable;
    private Handler mRequiredMembershipHandler = new Handler();

    protected OnChannelNumberRequestedListener mChannelNumberRequestedListener;

    /**
     * Counts consecutive player errors for the current stream; a new stream or a successful
     * prepare resets it to 0, and the fifth error stops retrying.
     */
    int mVideoPlaybackErrorCounter = 0;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here, with a message naming the
            // activity.
            mOnChannelMediaPlayerRequestedListener = (OnChannelMediaPlayerRequested) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnChannelMediaPlayerRequested");
        }
        // Obtained here so that onPause and showErrorScreen can use it even before playback
        // starts.
        mPlaybackTimer = PlaybackTimer.getInstance(activity);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mChannelPlayer = (ChannelPlayerSurfaceView) view.findViewById(R.id.channel_player);
        mRadioPlayer = (ImageView) view.findViewById(R.id.radio_channel_player);
        mBuffering = (ProgressBar) getView().findViewById(R.id.buffering);
        mPlaybackError = (TextView) getView().findViewById(R.id.playback_error);
        mRequestedChannel = (TextView) getView().findViewById(R.id.requested_channel);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The surface is attached and the player started before any URI is set; later calls only
        // change the path.
        ChannelMediaPlayer channelMediaPlayer = mOnChannelMediaPlayerRequestedListener.getChannelMediaPlayer();
        channelMediaPlayer.setSurfaceView(mChannelPlayer);
        channelMediaPlayer.start();

        // handleDigit uses this instance, so digit input before onActivityCreated has no changer
        // to use.
        mChannelChanger = new ChannelChanger();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back to the screen re-checks the current channel; if the player still holds its
        // URI, no details request is sent.
        changeChannel();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the timer and the pending callbacks stop here; the player itself keeps its state,
        // and the next onResume decides whether to reload.
        mPlaybackTimer.stop();

        if (mPreviewStreamRunnable != null) {
            mPreviewStreamHandler.removeCallbacks(mPreviewStreamRunnable);
        }

        if (mRequiredMembershipRunnable != null) {
            mRequiredMembershipHandler.removeCallbacks(mRequiredMembershipRunnable);
        }
    }

    // helpers -------------------------------------------------------------------------------------

    protected void hideErrorLayoutElements() {
        // Only the error text is hidden; the player surface stays hidden until a later successful
        // play shows it again.
        mPlaybackError.setVisibility(View.GONE);
    }

    /**
     * An IndexOutOfBoundsException from the provider becomes null, so changeChannel can exit
     * quietly; the other methods call getCurrent directly and rely on changeChannel having passed
     * this check.
     */
    private Channel getCurrentChannel() {
        Channel currentChannel = null;
        try {
            currentChannel = mChannelProvider.getCurrent();
        } catch (IndexOutOfBoundsException e) {
            /* noop */
        }
        return currentChannel;
    }

    // change channel ------------------------------------------------------------------------------

    public void changeChannel() {
        // Channel change with no load-complete listener, as used by onResume.
        changeChannel(null);
    }

    /**
     * Flow: clear any error, cancel callbacks left from the previous channel, then either reuse
     * the loaded URI or fetch channel details before playing. With no current channel it returns
     * without calling the listener. A reply that comes once the fragment is no longer added, e.g.
     * after the user left the screen, is dropped.
     */
    public void changeChannel(final ChannelActivity.OnLoadCompleteListener listener) {
        hideErrorLayoutElements();

        // Callbacks are removed before the null-channel exit, so a stale prompt or preview cut-off
        // cannot fire even when nothing new plays.
        if (mRequiredMembershipRunnable != null) {
            mRequiredMembershipHandler.removeCallbacks(mRequiredMembershipRunnable);
        }

        if (mPreviewStreamRunnable != null) {
            mPreviewStreamHandler.removeCallbacks(mPreviewStreamRunnable);
        }

        final Channel channel = getCurrentChannel();

        if (channel == null) {
            return;
        }

        // Same URI as the player already holds, so the details request is skipped and only the
        // event and PPV checks run again.
        if (isPreviousUri(channel)) {
            doChannelChange(listener);
            return;
        }

        final Api api = Api.getInstance(getActivity().getApplicationContext());

        /* cancel previous requests if any */

        api.getRequestQueue().cancelAll("Api:getChannel");
        api.getRequestQueue().cancelAll("Api:getRadioChannel");

        if (channel.isRadio()) {
            /* load radio channel details */

            api.getRadioChannel(channel.getId(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    if (!isAdded()) {
                        return;
                    }
                    int status;

                    try {
                        // The JSON body carries its own status field; a body without it is treated
                        // as an API error.
                        status = jsonObject.getInt("status");
                    } catch (JSONException e) {
                        Log.e(TAG, "Failed to load radio channel details from API: " + e.toString());
                        showErrorScreen(getResources().getText(R.string.playback_api_error).toString());
                        return;
                    }

                    // Only status 200 continues; the live flag is stored on the Channel before the
                    // stream is read, so it stays even if the stream key is missing.
                    if (status == 200) {
                        boolean isLive;

                        JSONObject jsonRadio;

                        try {
                            jsonRadio = jsonObject.getJSONObject("radio");

                            isLive = jsonRadio.getBoolean("live");
                            channel.setLive(isLive);
                        } catch (JSONException e) {
                            Log.e(TAG, "Failed to load radio channel details from API: " + e.toString());
                            showErrorScreen(getResources().getText(R.string.playback_api_error).toString());
                            return;
                        }

                        String source;

                        try {
                            source = jsonRadio.getString("stream");
                        } catch (JSONException e) {
                            Log.e(TAG, "Failed to load radio channel details from API: " + e.toString());
                            // A missing stream key gets the unknown-sources message rather than
                            // the generic API error.
                            showErrorScreen(getResources().getText(R.string.playback_unknown_sources).toString());
                            return;
                        }

                        channel.setUrl(source);

                        // Radio goes straight to doOnCurrentEvent, skipping doChannelChange's
                        // event lookup, because radio has no event check.
                        doOnCurrentEvent(listener);
                    } else {
                        Log.e(TAG, "Failed to load radio channel details from API: "
                                + "received HTTP response code " + String.valueOf(status));
                        // Any other status value shows the generic communication error, with the
                        // value written to the log.
                        showErrorScreen(getResources().getText(R.string.communication_error_details).toString());
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    if (!isAdded()) {
                        return;
                    }
                    Log.e(TAG, "Network error: " + volleyError.toString());
                    showErrorScreen(getResources().getText(R.string.playback_network_error).toString());
                }
            });
        } else {
            /* load video channel details */

            api.getChannel(channel.getId(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    if (!isAdded()) {
                        return;
                    }
                    int status;

                    try {
                        status = jsonObject.getInt("status");
                    } catch (JSONException e) {
                        Log.e(TAG, "Failed to load channel details from API: " + e.toString());
                        showErrorScreen(getResources().getText(R.string.playback_api_error).toString());
                        return;
                    }

                    if (status == 200) {
                        boolean isLive;
                        boolean isPremium;
                        boolean hasSubscription;

                        JSONObject jsonChannel;

                        try {
                            jsonChannel = jsonObject.getJSONObject("channel");

                            isLive = jsonChannel.getBoolean("live");
                            // The live flag is stored before the premium check, so an offline
                            // premium channel still records its live state.
                            channel.setLive(isLive);

                            isPremium = jsonChannel.getBoolean("premium");
                            // When premium is true, has_subscription must be present; if it is
                            // missing the getBoolean throws and the catch below shows the API
                            // error.
                            if (isPremium) {
                                hasSubscription = jsonChannel.getBoolean("has_subscription");
                                // Example: premium true, has_subscription false, no optional keys
                                // gives the default denial text, packages -1 and an empty preview
                                // stream; the return comes before setUrl, so the channel keeps its
                                // earlier URL.
                                if (!hasSubscription) {
                                    Log.e(TAG, "Trying to access a premium channel without a subscription");
                                    String message = null;
                                    if (jsonChannel.has("no_subscription_message")) {
                                        message = jsonChannel.getString("no_subscription_message");
                                    } else {
                                        message = getResources().getText(R.string.premium_channel_access_denied).toString();
                                    }

                                    // -1 marks that the response gave no package count.
                                    int packages = -1;
                                    if (jsonChannel.has("subscription_available_packages")) {
                                        packages = jsonChannel.getInt("subscription_available_packages");
                                    }

                                    String previewHlsStream = "";
                                    if (jsonChannel.has("preview_hls_stream")) {
                                        previewHlsStream = jsonChannel.getString("preview_hls_stream");
                                    }

                                    showSubscriptionErrorScreen(message, packages, previewHlsStream);
                                    return;
                                }
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "Failed to load channel details from API: " + e.toString());
                            showErrorScreen(getResources().getText(R.string.playback_api_error).toString());
                            return;
                        }

                        String source;

                        try {
                            // Multicast is preferred and HLS is the fallback: with sources {"hls":
                            // "x"} the first lookup throws and "x" is used; with neither key, or
                            // with no sources object, the unknown-sources error is shown.
                            source = jsonChannel.getJSONObject("sources").getString("multicast");
                        } catch (JSONException e) {
                            try {
                                source = jsonChannel.getJSONObject("sources").getString("hls");
                            } catch (JSONException e1) {
                                Log.e(TAG, "Failed to load channel details from API: " + e1.toString());
                                showErrorScreen(getResources().getText(R.string.playback_unknown_sources).toString());
                                return;
                            }
                        }

                        channel.setUrl(source);

                        try {
                            // An absent key leaves the channel's earlier stretching value; only a
                            // failed read resets it to uniform.
                            if (jsonChannel.has("stretching")) {
                                channel.setStretching(jsonChannel.getString("stretching"));
                            }
                        } catch (JSONException e) {
                            channel.setStretching(Channel.CHANNEL_STRETCHING_UNIFORM);
                        }

                        try {
                            // Membership data is read only for logged-out users. If any of the
                            // four keys is missing, required membership is forced to false even
                            // when the earlier setters already ran, e.g. "yes" with no timeout
                            // ends as false.
                            if (!api.isLoggedIn()) {
                                channel.setRequiredMembership(jsonChannel.getString("membership_required").equals("yes"));

                                channel.setRequiredMembershipTimeout(jsonChannel.getInt("membership_required_timeout"));
                                channel.setRequiredMembershipTitle(jsonChannel.getString("membership_required_message"));
                                channel.setRequiredMembershipInfo(jsonChannel.getString("membership_required_info"));
                            }
                        } catch (JSONException e) {
                            channel.setRequiredMembership(false);
                        }

                        try {
                            // An absent cdn object leaves the earlier peering flag; a cdn object
                            // without a peering boolean sets it to false.
                            if (jsonChannel.has("cdn")) {
                                channel.setPeer5(jsonChannel.getJSONObject("cdn").getBoolean("peering"));
                            }
                        } catch (JSONException e) {
                            channel.setPeer5(false);
                        }

                        doChannelChange(listener);
                    } else {
                        // A reason string in the body replaces the default message; a reason that
                        // cannot be read as a string keeps the default.
                        String reason = getResources().getText(R.string.communication_error_details).toString();
                        if (jsonObject.has("reason")) {
                            try {
                                reason = jsonObject.getString("reason");
                            } catch (JSONException e) {
                                /* keep the default reason */
                            }
                        }
                        showErrorScreen(reason);
                        Log.e(TAG, "Failed to load channel details from API: "
                                + "received HTTP response code " + String.valueOf(status)
                                + " - " + reason);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    if (!isAdded()) {
                        return;
                    }
                    Log.e(TAG, "Network error: " + volleyError.toString());
                    showErrorScreen(getResources().getText(R.string.playback_network_error).toString());
                }
            });
        }
    }

    /**
     * The base version calls showErrorScreen, which stops playback and hides the surface, then
     * playPreviewStream makes the surface visible again, so the message and the preview are on
     * screen together.
     */
    protected void showSubscriptionErrorScreen(String message, int packages, String previewHlsStream) {
        showErrorScreen(message);
        playPreviewStream(previewHlsStream);
    }

    private void doChannelChange(final ChannelActivity.OnLoadCompleteListener listener) {
        // Reads the provider directly; changeChannel has already checked that a current channel
        // exists.
        final Channel channel = mChannelProvider.getCurrent();

        if (channel.isRadio()) {
            doOnCurrentEvent(listener);
        } else {
            Event event = channel.getCurrentEvent();

            /* already have current event details */

            if (event != null && event.isCurrent()) {
                doOnCurrentEvent(listener);
                return;
            }

            /* load current event details */
            Api api = Api.getInstance(getActivity().getApplicationContext());

            /* cancel previous requests if any */
            api.getRequestQueue().cancelAll("Api:getCurrentEvent");

            // The Channel passed to the callback is not used; doOnCurrentEvent reads the
            // provider's current channel again.
            api.loadCurrentEvent(channel, new OnCurrentEventListener() {
                @Override
                public void onCurrentEvent(Channel channel) {
                    if (!isAdded()) {
                        return;
                    }
                    doOnCurrentEvent(listener);
                }
            });
        }
    }

    private void doOnCurrentEvent(final ChannelActivity.OnLoadCompleteListener listener) {
        // The checks run in this order: PPV event without a ticket, then offline, then missing
        // URL, then play. Every branch calls onLoaded, so a waiting listener is always released.
        final Channel channel = mChannelProvider.getCurrent();

        if (!channel.isRadio()) {
            /* check if channel has got an current PPV event */
            Event currentEvent = channel.getCurrentEvent();
            // Blocks video playback only when the current event is a PPV event and the user has no
            // ticket.
            if (currentEvent != null && currentEvent.isCurrent()
                    && currentEvent.isPpv() && !currentEvent.hasTicket()) {
                Log.e(TAG, "Trying to access a PPV event without a valid ticket");
                showErrorScreen(getResources().getText(R.string.ppv_program_ticket_required).toString());
                if (listener != null) {
                    listener.onLoaded();
                }
                return;
            }
        }

        if (!channel.isLive()) {
            showErrorScreen(getResources().getText(R.string.playback_channel_offline).toString());

            if (listener != null) {
                listener.onLoaded();
            }
        } else {
            String url = channel.getUrl();
            if (url == null) {
                showErrorScreen(getResources().getText(R.string.playback_unknown_sources).toString());

                if (listener != null) {
                    listener.onLoaded();
                }
            } else {
                // The listener hears onLoaded before the stream is even requested, so it means
                // loading finished, not that the video is playing.
                if (listener != null) {
                    listener.onLoaded();
                }

                playChannelStream(channel, url, false);

                // For radio only the video surface is hidden; this branch leaves mRadioPlayer's
                // visibility unchanged.
                if (channel.isRadio()) {
                    mChannelPlayer.setVisibility(View.GONE);
                } else {
                    mChannelPlayer.setVisibility(View.VISIBLE);
                    mRadioPlayer.setVisibility(View.GONE);
                }

                // The old prompt is dropped before a new one may be scheduled, so at most one
                // membership prompt waits at a time.
                if (mRequiredMembershipRunnable != null) {
                    mRequiredMembershipHandler.removeCallbacks(mRequiredMembershipRunnable);
                }

                // The list of expired timeouts lives on the application object, so it outlasts
                // this fragment. A channel already in the list gets its prompt at once; otherwise
                // the prompt waits for the timeout and then adds the channel id.
                if (channel.isRequiredMembership() && getActivity() != null) {
                    final MyApplication application = (MyApplication) getActivity().getApplication();
                    final ArrayList<Integer> expiredRequiredMembershipTimeouts = application.getExpiredRequiredMembershipTimeouts();
                    if (expiredRequiredMembershipTimeouts.contains(channel.getId())) {
                        Log.d(TAG, "Showing required membership prompt, as the timeout expired");

                        showRequiredMembershipScreen(channel.getRequiredMembershipTitle(),
                                channel.getRequiredMembershipInfo());
                    } else {
                        mRequiredMembershipRunnable = new Runnable() {
                            public void run() {
                            Log.d(TAG, "Showing required membership screen, as the timeout expired");
                            showRequiredMembershipScreen(channel.getRequiredMembershipTitle(),
                                    channel.getRequiredMembershipInfo());
                            expiredRequiredMembershipTimeouts.add(channel.getId());
                            }
                        };
                        // The timeout is in seconds, e.g. 30 gives a 30000 ms delay.
                        mRequiredMembershipHandler.postDelayed(mRequiredMembershipRunnable, channel.getRequiredMembershipTimeout() * 1000);
                    }
                }
            }
        }
    }

    protected void showRequiredMembershipScreen(String message, String info) {
        // The base version only logs; subclasses that override it decide how the prompt looks.
        Log.d(TAG, "Required membership screen should be overridden in child classes");
    }

    /**
     * The choice to reload compares the player's URI with the channel, not with url. When that URI
     * matches and the player is playing, only the PlaybackTimer restarts, and only outside preview
     * mode; otherwise the stream is reloaded with new listeners.
     */
    protected void playChannelStream(final Channel channel, String url, final boolean isPreviewMode) {
        final ChannelMediaPlayer channelMediaPlayer = mOnChannelMediaPlayerRequestedListener.getChannelMediaPlayer();

        // The spinner is shown whenever a reload is needed or the player has stopped; onPrepared
        // or a buffering-end event hides it again.
        if (!isPreviousUri(channel) || !channelMediaPlayer.isPlaying()) {
            mBuffering.setVisibility(View.VISIBLE);
        }

        if (isPreviousUri(channel) && channelMediaPlayer.isPlaying()) {
            if (!isPreviewMode) {
                mPlaybackTimer.start();
            }
        } else {
            if (isPreviewMode) {
                Log.d(TAG, "Loading preview HLS stream " + url);
            } else {
                Log.d(TAG, "Changing channel to " + url);
            }

            // A new stream starts with a fresh retry budget.
            mVideoPlaybackErrorCounter = 0;

            channelMediaPlayer.setStretching(channel.getStretching());
            channelMediaPlayer.setPeering(channel.isPeer5());
            channelMediaPlayer.start();
            channelMediaPlayer.setVideoPath(url);

            // Each reload installs new listeners that capture this channel, url and isPreviewMode,
            // so a preview stream never starts the PlaybackTimer.
            channelMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mVideoPlaybackErrorCounter = 0;

                    mBuffering.setVisibility(View.GONE);

                    channelMediaPlayer.start();

                    if (!isPreviewMode) {
                        mPlaybackTimer.start();
                    }
                }
            });

            channelMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                    // Only buffering start and end are handled, and they toggle the spinner; for
                    // other info codes it returns false.
                    boolean handled = true;

                    if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                        mBuffering.setVisibility(View.VISIBLE);
                    } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                        mBuffering.setVisibility(View.GONE);
                    } else {
                        handled = false;
                    }

                    return handled;
                }
            });

            channelMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    // Errors 1 to 4 reload the same url with the channel's stretching; the fifth
                    // shows the playback error, or for a preview only hides the spinner, and
                    // resets the count. Because onPrepared also resets it, only failures in a row
                    // count.
                    mVideoPlaybackErrorCounter++;

                    if (mVideoPlaybackErrorCounter < 5) {
                        Log.w(TAG, "playback error counter is " + mVideoPlaybackErrorCounter + ", retrying ...");
                        channelMediaPlayer.setStretching(channel.getStretching());
                        channelMediaPlayer.start();
                        channelMediaPlayer.setVideoPath(url);
                    } else {
                        mVideoPlaybackErrorCounter = 0;
                        if (isPreviewMode) {
                            Log.w(TAG, "preview HLS stream playback error");
                            mBuffering.setVisibility(View.GONE);
                        } else {
                            showErrorScreen(getString(R.string.video_error_playback_error));
                        }
                    }
                    // Returning true tells the player, under the OnErrorListener contract, that
                    // the error has been handled.
                    return true;
                }
            });
        }
    }

    protected void playPreviewStream(String previewHlsStream) {
        // A channel's preview runs at most once while its id is in the application's
        // expired-preview list; a channel already in the list gets a stop instead.
        final Channel channel = mChannelProvider.getCurrent();

        final MyApplication application = (MyApplication) getActivity().getApplication();
        final ArrayList<Integer> expiredPreviewChannels = application.getExpiredPreviewChannels();

        if (expiredPreviewChannels.contains(channel.getId())) {
            Log.d(TAG, "Skipping preview stream playback because it already played this session");
            stopPlayback();
        } else {
            // The surface is made visible after the call because showSubscriptionErrorScreen hid
            // it just before.
            playChannelStream(channel, previewHlsStream, true);

            mChannelPlayer.setVisibility(View.VISIBLE);

            if (mPreviewStreamRunnable != null) {
                mPreviewStreamHandler.removeCallbacks(mPreviewStreamRunnable);
            }

            // After 2 * 60 * 1000 = 120000 ms playback stops and the channel id is added, so the
            // next subscription error for that channel skips the preview.
            mPreviewStreamRunnable = new Runnable() {
                public void run() {
                    Log.d(TAG, "Stopping preview stream after 2 minutes and mark channel preview as expired");
                    stopPlayback();
                    expiredPreviewChannels.add(channel.getId());
                }
            };
            mPreviewStreamHandler.postDelayed(mPreviewStreamRunnable, 2 * 60 * 1000);
        }
    }

    private boolean isPreviousUri(Channel channel) {
        ChannelMediaPlayer channelMediaPlayer = mOnChannelMediaPlayerRequestedListener.getChannelMediaPlayer();

        // The comparison itself is left to Utils.isPreviousUri, using the player's current URI.
        Uri uri = channelMediaPlayer.getUri();

        return Utils.isPreviousUri(uri, channel);
    }

    protected void stopPlayback() {
        ChannelMediaPlayer channelMediaPlayer = mOnChannelMediaPlayerRequestedListener.getChannelMediaPlayer();
        channelMediaPlayer.stopPlayback();
    }

    protected void showErrorScreen(String msg) {
        // Stops the player and the PlaybackTimer, then hides the surface, spinner and radio image
        // so only the message stays visible; hideErrorLayoutElements hides the message at the next
        // channel change.
        stopPlayback();
        mPlaybackTimer.stop();

        mChannelPlayer.setVisibility(View.GONE);
        mBuffering.setVisibility(View.GONE);
        mRadioPlayer.setVisibility(View.GONE);

        mPlaybackError.setText(msg);
        mPlaybackError.setVisibility(View.VISIBLE);
    }

    // over-channel zapping ------------------------------------------------------------------------

    public void handleDigit(int digit) {
        try {
            // An invalid digit is logged and leaves both the display and any pending timer as they
            // were.
            mChannelChanger.handle(digit);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "invalid digit: " + e.toString());
            return;
        }

        mRequestedChannel.setText(mChannelChanger.getRequestedChannelNumberFormatted());
        mRequestedChannel.setVisibility(View.VISIBLE);

        // A complete number is committed at once; otherwise the 3-second timer restarts, so each
        // new digit extends the time to type the next one, e.g. 1 then 2 within 3 s delays the
        // commit until 3 s after the 2.
        if (mChannelChanger.isComplete()) {
            changeChannelByRequest();
        } else {
            /* set timer to change channel after 3 seconds */
            setChannelChangerTimer();
        }
    }

    private void setChannelChangerTimer() {
        cancelChannelChangerTimer();

        // A fresh Timer is built each time because a cancelled java.util.Timer cannot accept new
        // tasks.
        mChannelChangerTimer = new Timer();
        mChannelChangerTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so view work is moved onto the UI
                // thread; nothing happens if the fragment has lost its activity.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        changeChannelByRequest();
                    }
                });
            }
        }, 3000 /* delay for 3 seconds */);
    }

    private void cancelChannelChangerTimer() {
        if (mChannelChangerTimer != null) {
            mChannelChangerTimer.cancel();
            mChannelChangerTimer = null;
        }
    }

    private void changeChannelByRequest() {
        // Cancelling first stops a complete number typed quickly from being committed again by a
        // timer still pending.
        cancelChannelChangerTimer();

        try {
            int channelNumber = mChannelChanger.getRequestedChannelNumber();
            if (mChannelNumberRequestedListener != null) {
                mChannelNumberRequestedListener.onChannelNumberRequested(channelNumber);
            }
        } catch (IndexOutOfBoundsException e) {
            // An IndexOutOfBoundsException from the number lookup or the listener shows "not
            // found" after 500 ms and hides the prompt after 3000 ms; each one-shot Timer cancels
            // itself in run so its thread ends.
            final Timer channelNotFoundTimer = new Timer();
            channelNotFoundTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    channelNotFoundTimer.cancel();
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mRequestedChannel.setText("not found");
                        }
                    });
                }
            }, 500);

            final Timer hideChannelPromptTimer = new Timer();
            hideChannelPromptTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    hideChannelPromptTimer.cancel();
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            /* hide requested channel textview */
                            mRequestedChannel.setVisibility(View.GONE);
                        }
                    });
                }
            }, 3000 /* delay for 3 secs */);
        }

        // Reset runs whether or not the number was found, so the next digit starts a new number.
        mChannelChanger.reset();
    }
}
