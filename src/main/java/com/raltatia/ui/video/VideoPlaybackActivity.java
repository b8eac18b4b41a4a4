/*
 * Plays one video in a Brightcove ExoPlayer view and lets a remote control or keyboard drive it.
 * The activity only loads the layout, keeps the cast UI counter in step with resume and pause, and
 * passes key presses to the embedded fragment's video view. The fragment gets its Video either
 * serialized in the launching intent or by id from the backend, then calls onVideoAvailable. That
 * method loads the HLS source, hooks up the buffering, control and annotation listeners, and
 * starts playback, after ad setup when the video has ads. Annotations become cue points that show
 * timed song or info overlays. Info overlays show only while info mode is on. Any failure to get a
 * playable video sends the user back to the category screen.
 */
package com.raltatia.ui.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.MediaRouteButton;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brightcove.ima.GoogleIMAComponent;
import com.brightcove.ima.GoogleIMAEventType;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.event.EventType;
import com.brightcove.player.media.DeliveryType;
import com.brightcove.player.mediacontroller.BrightcoveControlBar;
import com.brightcove.player.mediacontroller.BrightcoveMediaController;
import com.brightcove.player.mediacontroller.BrightcoveSeekBar;
import com.brightcove.player.model.CuePoint;
import com.brightcove.player.model.Source;
import com.brightcove.player.view.BrightcoveExoPlayerVideoView;
import com.brightcove.player.view.BrightcovePlayerFragment;
import com.brightcove.player.view.BrightcoveVideoView;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.raltatia.ui.R;
import com.raltatia.ui.activity.NetworkDisconnectedActivity;
import com.raltatia.ui.backend.Ads;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.backend.ApiHelper;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.model.Annotation;
import com.raltatia.ui.model.Video;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlaybackActivity extends NetworkDisconnectedActivity {

    /**
     * Intent extra key for a serializable Video. The fragment reads it first, before falling back
     * to the id extra.
     */
    public static final String ARG_VIDEO = "video";
    /**
     * Intent extra key for an int video id. Missing or non-positive values (the default read is 0)
     * lead to a redirect instead of a fetch.
     */
    public static final String ARG_VIDEO_ID = "video_id";

    /**
     * Uses the fully qualified class name. The nested fragment declares its own TAG with the
     * simple name, and its code logs with that one.
     */
    private static final String TAG = VideoPlaybackActivity.class.getName();

    /**
     * Gates the cast manager UI counter calls in onResume and onPause. Both read the same flag, so
     * every increment has a matching decrement.
     */
    private boolean mIsCastEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Reset before the layout is set, so the cast checks in later lifecycle calls start from a
        // known value.
        mIsCastEnabled = false;

        // The layout must host the fragment under brightcove_video_view_fragment, because
        // onKeyDown looks it up by that id and casts it to VideoPlaybackFragment.
        setContentView(R.layout.activity_video_playback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Incrementing the counter while visible and decrementing it in onPause keeps the count
        // balanced across each foreground period.
        if (mIsCastEnabled) {
            // This will enable users to connect to a cast device.
            try {
                VideoCastManager castManager = VideoCastManager.getInstance();
                // An IllegalStateException from the cast manager is swallowed, so a missing or
                // uninitialised manager does not stop the screen from resuming.
                castManager.incrementUiCounter();
            }
            catch (IllegalStateException ex) {

            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mIsCastEnabled) {
            try {
                VideoCastManager castManager = VideoCastManager.getInstance();
                // Mirrors the increment in onResume. An IllegalStateException here is ignored in
                // the same way.
                castManager.decrementUiCounter();
            }
            catch (IllegalStateException ex) {

            }
        }
    }

    /**
     * Maps media and D-pad keys onto the fragment's video view. Every handled case still falls
     * through to super.onKeyDown, so the result returned is the framework's, and the key also gets
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        Log.d(TAG, event.toString());

        // Uses the framework fragment manager. The cast assumes the fragment under that id is
        // always a VideoPlaybackFragment.
        VideoPlaybackFragment fragment = (VideoPlaybackFragment)getFragmentManager().findFragmentById(R.id.brightcove_video_view_fragment);
        // With no fragment, or a hidden one, keys skip the player handling entirely and go
        // straight to the default.
        if (fragment == null || !fragment.isVisible()) {
            return super.onKeyDown(keyCode, event);
        }

        // May be null if the fragment's view is not set up yet. Each case below checks for that
        // before touching it.
        BrightcoveVideoView brightcoveVideoView = fragment.getBrightcoveVideoView();

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:

                // Centre only ever shows the controls, and never hides them. Hiding is left to the
                // controller's show/hide timeout.
                if (brightcoveVideoView != null) {
                    final BrightcoveMediaController mediaController = brightcoveVideoView.getBrightcoveMediaController();

                    if (!mediaController.isShowing()) {
                        mediaController.show();
                    }
                }

                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:

                if (brightcoveVideoView != null) {
                    // Toggles on the view's current state, so one key serves both play and pause.
                    if (brightcoveVideoView.isPlaying()) {
                        brightcoveVideoView.pause();
                    } else {
                        brightcoveVideoView.start();
                    }
                }

                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:

                if (brightcoveVideoView != null) {
                    // Stop is modelled as seek to zero then pause, which leaves the player at the
                    // start instead of releasing it.
                    brightcoveVideoView.seekTo(0);
                    brightcoveVideoView.pause();
                }

                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:

                if (brightcoveVideoView != null) {
                    brightcoveVideoView.start();
                }

                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:

                if (brightcoveVideoView != null) {
                    brightcoveVideoView.pause();
                }

                break;
            // Rewind shows the controls so the jump is visible. It steps back 5 s on a single
            // press and 15 s while the key auto-repeats.
            case KeyEvent.KEYCODE_MEDIA_REWIND:

                if (brightcoveVideoView != null) {
                    final BrightcoveMediaController mediaController = brightcoveVideoView.getBrightcoveMediaController();

                    if (!mediaController.isShowing()) {
                        mediaController.show();
                    }

                    if (brightcoveVideoView.canSeekBackward()) {
                        int target = brightcoveVideoView.getCurrentPosition();
                        // Example: at 12000 ms a first press targets 7000. A held key targets
                        // -3000, which the check below clamps to 0.
                        target -= (event.getRepeatCount() > 0) ? 15000 : 5000;
                        if (target < 0) {
                            target = 0;
                        }
                        brightcoveVideoView.seekTo(target);
                    }
                }

                break;
            // Fast forward works like rewind but moves ahead. Holding the key gives larger jumps.
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:

                if (brightcoveVideoView != null) {
                    final BrightcoveMediaController mediaController = brightcoveVideoView.getBrightcoveMediaController();

                    if (!mediaController.isShowing()) {
                        mediaController.show();
                    }

                    if (brightcoveVideoView.canSeekForward()) {
                        int target = brightcoveVideoView.getCurrentPosition();
                        // Example: at 590000 ms in a 600000 ms video, a repeat targets 605000,
                        // which is clamped to the duration, 600000.
                        target += (event.getRepeatCount() > 0) ? 15000 : 5000;
                        if (target > brightcoveVideoView.getDuration()) {
                            target = brightcoveVideoView.getDuration();
                        }
                        brightcoveVideoView.seekTo(target);
                    }
                }

                break;
            case KeyEvent.KEYCODE_INFO:

                // The info key flips info mode, which pauses playback and shows the confirmation
                // panel when it turns on.
                fragment.toggleInfoMode();

                break;
            default:
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     *  This fragment handles the playback of all the video samples.
     */
    public static class VideoPlaybackFragment extends BrightcovePlayerFragment {

        /**
         * Simple-name tag. Inside the fragment it shadows the activity's TAG for every log call.
         */
        public static final String TAG = VideoPlaybackFragment.class.getSimpleName();

        /**
         * Cast description of the selected video, built in onVideoAvailable. Its content id is
         * compared with whatever the remote player has loaded.
         */
        private MediaInfo mMediaInfo;
        /**
         * Cast callbacks registered in onVideoAvailable and unregistered in onDetach.
         */
        private VideoCastConsumerImpl mVideoCastConsumer;

        // Components to implement Google IMA
        private GoogleIMAComponent googleIMAComponent;

        /**
         * Stays null unless a manager is assigned. onDetach and the cast block in onVideoAvailable
         * both check for null before use.
         */
        private VideoCastManager mCastManager;

        /**
         * Created here, not taken from the layout. Its show/hide timeout is switched between 5000
         * ms while playing and 0 when paused or completed.
         */
        private BrightcoveMediaController mMediaController;
        /**
         * Taken from the video view before super.onCreateView. Every player, cue point and ad
         * listener in this fragment is registered on it.
         */
        private EventEmitter mEventEmitter;

        // The Cast button
        private MediaRouteButton mMediaRouteButton;

        // The Buffering spinner
        private ProgressBar mBuffering;

        // Relevant data model
        private Video mSelectedVideo;
        /**
         * Decides whether INFO cue points show an overlay and get seek bar markers. SONG cue
         * points are shown either way.
         */
        private boolean mInfoModeActive = false;

        // Relevant views
        private RelativeLayout mContainer;

        /**
         * Panel shown when info mode turns on. Playback stays paused until its dismiss button is
         * pressed.
         */
        private LinearLayout mInfoModeConfirm;
        /**
         * Gets focus when info mode turns on, so the remote's centre key presses it.
         */
        private Button mInfoModeDismiss;

        /**
         * Overlay for SONG cue points. It is placed by percentage margins and hidden by
         * mAnnotationSongTimer.
         */
        private LinearLayout mAnnotationSong;
        private TextView mAnnotationSongTitle;

        /**
         * Overlay for INFO cue points. It is shown only while info mode is active and hidden by
         * mAnnotationInfoTimer.
         */
        private LinearLayout mAnnotationInfo;
        private TextView mAnnotationInfoTitle;

        // Relevant timers to hide information view
        private Timer mAnnotationInfoTimer;
        /**
         * Each timer is cancelled and replaced whenever its overlay is shown again, so an older
         * timer cannot hide a newer annotation.
         */
        private Timer mAnnotationSongTimer;

        /**
         * Builds the player UI, wires the full-screen hiding listeners, and then gets the Video.
         * If the Video came in the intent, setup runs right away. If only an id came, setup waits
         * for the backend reply, and any failure redirects to the category screen.
         */
        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

            // Inflated without attaching, because the framework adds the returned view to the
            // container itself.
            View view = inflater.inflate(R.layout.fragment_video_playback, container, false);

            mMediaRouteButton = (MediaRouteButton)view.findViewById(R.id.media_route_button);
            mBuffering = (ProgressBar)view.findViewById(R.id.buffering);

            // Assigns the video view field inherited from BrightcovePlayerFragment. This has to
            // happen before super.onCreateView so the base class works with this layout's view.
            brightcoveVideoView = (BrightcoveExoPlayerVideoView)view.findViewById(R.id.brightcove_video_view);

            // Setup the media controller programmatically
            mMediaController = new BrightcoveMediaController(brightcoveVideoView);
            // Controls hide themselves 5000 ms after they are last shown.
            mMediaController.setShowHideTimeout(5000);
            brightcoveVideoView.setMediaController(mMediaController);

            // Get the event emitter early
            mEventEmitter = brightcoveVideoView.getEventEmitter();

            // Super.onCreateView()
            super.onCreateView(inflater, container, savedInstanceState);

            // Keeps D-pad focus off the video surface, so it lands on the control buttons and
            // overlays. Media keys are still handled by the activity.
            brightcoveVideoView.setFocusable(false);

            // Get the reference to the main container view
            mContainer = (RelativeLayout) view.findViewById(R.id.container);

            // Get the reference to the confirm info mode view
            mInfoModeConfirm = (LinearLayout) view.findViewById(R.id.info_mode_confirm);

            // Get the reference to the button in the confirm info mode view
            mInfoModeDismiss = (Button) view.findViewById(R.id.info_mode_dismiss);

            // Dismissing the confirmation keeps info mode on and lets playback go on
            mInfoModeDismiss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hides only the panel. mInfoModeActive stays true, and start resumes the
                    // playback that turnOnInfoMode paused.
                    mInfoModeConfirm.setVisibility(View.GONE);
                    brightcoveVideoView.start();
                }
            });

            // Get the reference to the annotation type song view
            mAnnotationSong = (LinearLayout) view.findViewById(R.id.annotation_song);

            // Get the reference to the annotation type song view textview
            mAnnotationSongTitle = (TextView) view.findViewById(R.id.annotation_song_title);

            // Get the reference to the annotation type info view
            mAnnotationInfo = (LinearLayout) view.findViewById(R.id.annotation_info);

            // Get the reference to the annotation type info view textview
            mAnnotationInfoTitle = (TextView) view.findViewById(R.id.annotation_info_title);

            // Hide default 'full screen' button
            View defaultFullScreen = view.findViewById(R.id.full_screen);
            // Hides any full-screen button in the inflated layout. The two listeners below cover
            // the control bar's own button, which can show again later.
            if (defaultFullScreen != null) {
                defaultFullScreen.setVisibility(View.GONE);
            }

            // Hide the 'full screen' button whenever the media controls are shown
            mEventEmitter.on(EventType.SHOW_MEDIA_CONTROLS, new EventListener(){
                @Override
                public void processEvent(Event event) {
                    // The control bar can be absent before the controller builds it. The
                    // visibility check skips views that are already hidden.
                    BrightcoveControlBar controlBar = mMediaController.getBrightcoveControlBar();
                    if (controlBar != null) {
                        View defaultFullScreen = controlBar.findViewById(R.id.full_screen);
                        if (defaultFullScreen != null && defaultFullScreen.getVisibility() == View.VISIBLE) {
                            defaultFullScreen.setVisibility(View.GONE);
                        }
                    }
                }
            });

            // Hide the 'full screen' button when playback starts
            mEventEmitter.on(EventType.PLAY, new EventListener(){
                @Override
                public void processEvent(Event event) {
                    // Same hiding as above, run on play, so the button stays gone once playback
                    // starts.
                    BrightcoveControlBar controlBar = mMediaController.getBrightcoveControlBar();
                    if (controlBar != null) {
                        View defaultFullScreen = controlBar.findViewById(R.id.full_screen);
                        if (defaultFullScreen != null && defaultFullScreen.getVisibility() == View.VISIBLE) {
                            defaultFullScreen.setVisibility(View.GONE);
                        }
                    }
                }
            });

            // Get the sent in Video object
            mSelectedVideo = (Video)getActivity().getIntent().getSerializableExtra(ARG_VIDEO);

            // Without a serialized Video the screen falls back to the id extra. Without either, it
            // redirects.
            if (mSelectedVideo == null) {
                // Perhaps we can build one from a video id instead
                int videoId = getActivity().getIntent().getIntExtra(ARG_VIDEO_ID, 0);

                // Only positive ids are fetched. The request uses the application context, so the
                // pending call holds no reference to the activity.
                if (videoId > 0) {
                    Api.getInstance(getActivity().getApplicationContext()).getVideo(videoId,  new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // A reply after the screen was left has no screen to play on
                            if (!isAdded()) {
                                return;
                            }
                            try {
                                // Success is judged by the status field in the response body, not
                                // by the transport status alone. Any other value logs the reply
                                // and redirects.
                                if (response.getInt("status") == 200) {
                                    // Build Video
                                    JSONObject jsonVideo = response.getJSONObject("video");

                                    // Builds the base model first. The fields below are read one
                                    // by one, and any missing key throws JSONException, which
                                    // leads to the redirect.
                                    mSelectedVideo = ApiHelper.getVideoFromJson(jsonVideo);
                                    mSelectedVideo.setPpv(jsonVideo.getBoolean("ppv"));

                                    // Free videos always get their stream URL. A pay-per-view
                                    // video gets one only when the user holds a ticket. Example:
                                    // ppv true and has_ticket false stores purchase_url and price,
                                    // but no URL.
                                    boolean setVideoURL = true;
                                    if (mSelectedVideo.isPpv()) {
                                        mSelectedVideo.setTicket(jsonVideo.getBoolean("has_ticket"));
                                        if (!mSelectedVideo.hasTicket()) {
                                            mSelectedVideo.setPurchaseUrl(jsonVideo.getString("purchase_url"));
                                        }
                                        mSelectedVideo.setPrice(jsonVideo.getString("price"));
                                        setVideoURL = mSelectedVideo.hasTicket();
                                    }

                                    if (setVideoURL) {
                                        // Takes the HLS entry of the sources object, matching the
                                        // HLS delivery type used when the video is loaded.
                                        mSelectedVideo.setUrl(jsonVideo.getJSONObject("sources").getString("hls"));
                                    }
                                    mSelectedVideo.setRating((float)jsonVideo.getDouble("rating"));
                                    // Duration is stored as read. setupCuePoints later treats it
                                    // as seconds when placing mid-roll ads.
                                    mSelectedVideo.setDuration(jsonVideo.getLong("duration"));
                                    mSelectedVideo.setExternalUrl(jsonVideo.getString("url"));

                                    // Call setup common methods
                                    onVideoAvailable();
                                } else {
                                    // Logs status, title and reason. If any of these keys is
                                    // missing, the JSONException is caught below, which redirects
                                    // as well.
                                    Log.e(TAG, response.getString("status") + ". " + response.getString("title") + " => " + response.getString("reason"));
                                    redirectVideoLibrary();
                                }
                            } catch (JSONException ex) {
                                // Falls back to toString when the exception has no message, so the
                                // log line is never blank.
                                Log.e(TAG, !TextUtils.isEmpty(ex.getMessage()) ? ex.getMessage() : ex.toString());
                                redirectVideoLibrary();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Same guard as the success path: a failed request after the fragment
                            // is gone is dropped, with no redirect.
                            if (!isAdded()) {
                                return;
                            }
                            Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
                            redirectVideoLibrary();
                        }
                    });
                }
                else {
                    // No Video and no usable id leaves nothing to play, so the user is sent back
                    // to the library at once.
                    redirectVideoLibrary();
                }
            }
            else {
                // Call setup common methods
                onVideoAvailable();
            }

            return view;
        }

        /**
         * Leaves info mode. The marker list is emptied wholesale and only SONG markers are added
         * back, so INFO markers, and any other marker not re-added here, stay off. It then hides
         * the info views and resumes playback.
         */
        private void turnOffInfoMode() {
            mInfoModeActive = false;

            BrightcoveSeekBar brightcoveSeekBar = mMediaController.getBrightcoveSeekBar();

            // Hide cue point markers from top of seek bar
            brightcoveSeekBar.getMarkers().clear();
            // Forces the seek bar to redraw, so the removed markers disappear right away.
            brightcoveSeekBar.invalidate();

            for (Annotation annotation : mSelectedVideo.getAnnotations()) {
                if (annotation.getType().toString().equals("SONG")) {
                    // Annotation starts are whole seconds. Example: 75 becomes 75000 ms for the
                    // marker.
                    int cuepointTime = annotation.getStart() * 1000; // In milliseconds

                    // Add cue point markers to seek bar ...
                    brightcoveSeekBar.addMarker(cuepointTime);
                }
            }

            mInfoModeConfirm.setVisibility(View.GONE);
            mAnnotationInfo.setVisibility(View.GONE);

            // Resumes the playback that turnOnInfoMode paused, whether or not the confirmation was
            // dismissed first.
            brightcoveVideoView.start();

            Toast.makeText(getActivity(), "Info mode turned off", Toast.LENGTH_SHORT).show();
        }

        /**
         * Adds INFO markers on top of the existing ones, pauses, and shows the confirmation panel.
         * Because turnOffInfoMode clears every marker, repeated toggling does not pile up
         * duplicate markers.
         */
        public void turnOnInfoMode() {
            mInfoModeActive = true;

            for (Annotation annotation : mSelectedVideo.getAnnotations()) {
                if (annotation.getType().toString().equals("INFO")) {
                    int cuepointTime = annotation.getStart() * 1000; // In milliseconds

                    // Add cue point markers to seek bar ...
                    mMediaController.getBrightcoveSeekBar().addMarker(cuepointTime);
                }
            }

            brightcoveVideoView.pause();

            mInfoModeConfirm.setVisibility(View.VISIBLE);
            // Focus moves to the dismiss button, so the next D-pad centre press confirms and
            // resumes playback.
            mInfoModeDismiss.requestFocus();
        }

        /**
         * Called from the activity on the info key. mInfoModeActive alone picks the direction.
         */
        public void toggleInfoMode() {
            if (mInfoModeActive) {
                turnOffInfoMode();
            }
            else {
                turnOnInfoMode();
            }
        }

        /**
         * Unregisters the cast callbacks, so the manager stops calling into a fragment that no
         * longer has an activity.
         */
        @Override
        public void onDetach() {
            super.onDetach();

            if (mCastManager != null) {
                mCastManager.removeVideoCastConsumer(mVideoCastConsumer);
            }
        }

        /**
         * Runs once a Video is known, either from onCreateView or from the backend reply. It
         * records history, loads the HLS source, and registers the playback listeners. It then
         * decides between handing off to the cast controller and starting local playback, after
         * optional ad setup.
         */
        private void onVideoAvailable() {
            // Set video which the user has selected into history
            History.getInstance(getActivity()).setHistoryVideoLibraryPlayer(mSelectedVideo.getId());

            // Media in the Chromecast context
            mMediaInfo = Utils.getVideoMediaInfo(mSelectedVideo);

            // Load the selected video
            brightcoveVideoView.add(com.brightcove.player.model.Video.createVideo(mSelectedVideo.getUrl(),
                    DeliveryType.HLS));

            // Add listeners to show a spinner when video is buffering and hide it when not
            mEventEmitter.on(EventType.BUFFERING_STARTED, new EventListener(){
                @Override
                public void processEvent(Event event) {
                    Log.e(TAG, event.getType() + " => " + event.toString());

                    // The spinner is shown on BUFFERING_STARTED and hidden on BUFFERING_COMPLETED,
                    // so it tracks the player's buffering state.
                    mBuffering.setVisibility(View.VISIBLE);
                }
            });
            mEventEmitter.on(EventType.BUFFERING_COMPLETED, new EventListener(){
                @Override
                public void processEvent(Event event) {
                    Log.e(TAG, event.getType() + " => " + event.toString());

                    mBuffering.setVisibility(View.GONE);
                }
            });

            // Add a listener to make sure controls fade right away upon playback start
            mEventEmitter.on(EventType.PLAY, new EventListener(){
                @Override
                public void processEvent(Event event) {
                    Log.e(TAG, event.getType() + " => " + event.toString());

                    // Restores the 5000 ms auto-hide after a pause or completion set it to 0, then
                    // shows the controls so the countdown starts now.
                    mMediaController.setShowHideTimeout(5000);
                    mMediaController.show();
                }
            });
            mEventEmitter.on(EventType.DID_PAUSE, new EventListener(){
                @Override
                public void processEvent(Event event) {
                    Log.e(TAG, event.getType() + " => " + event.toString());

                    // Make controls stay visible upon (did) pause
                    mMediaController.setShowHideTimeout(0);
                    // Shows the controls with the zero timeout just set, keeping them up while
                    // paused.
                    mMediaController.show();
                }
            });
            mEventEmitter.on(EventType.COMPLETED, new EventListener(){
                @Override
                public void processEvent(Event event) {
                    Log.e(TAG, event.getType() + " => " + event.toString());

                    // Make controls stay visible when video completes
                    mMediaController.setShowHideTimeout(0);
                    // Same as pause. The controls stay up after the end so the user can replay or
                    // seek.
                    mMediaController.show();
                }
            });

            /**
             * Listen for the custom event called 'controlBarCreated' to change the
             * style of the button text.
             */
            mEventEmitter.on("controlBarCreated",
                             new EventListener() {
                 @Override
                 public void processEvent(Event event) {
                     Log.e(TAG, event.getType() + " => " + event.toString());

                     // Looks the buttons up through the controller's registry once the bar exists.
                     // The focus calls only run in non-touch mode, so remote users land on play
                     // first.
                     final Button playButton = (Button) mMediaController.getMediaControlRegistry().getView(R.id.play);
                     playButton.setTextColor(ContextCompat.getColorStateList(getActivity(), R.color.video_playback_controls));
                     if (!playButton.isInTouchMode()) {
                         playButton.setFocusable(true);
                         playButton.requestFocus();
                     }
                     final Button rewindButton = (Button) mMediaController.getMediaControlRegistry().getView(R.id.rewind);
                     rewindButton.setTextColor(ContextCompat.getColorStateList(getActivity(), R.color.video_playback_controls));
                     if (!rewindButton.isInTouchMode()) {
                         // Rewind is focusable on remotes too, but it does not take focus. Play
                         // keeps the initial focus.
                         rewindButton.setFocusable(true);
                     }
                     final BrightcoveSeekBar brightcoveSeekBar = mMediaController.getBrightcoveSeekBar();
                     if (!brightcoveSeekBar.isInTouchMode()) {
                         // Keeps the seek bar out of the D-pad focus order. Seeking by remote goes
                         // through the rewind and fast-forward keys handled in the activity.
                         brightcoveSeekBar.setFocusable(false);
                     }
                 }
             }
            );

            /**
             *
             * Try to connect to a Cast enabled device.
             *
             */
            mCastManager = null;
            // Stays true unless playback is handed to the cast controller. When false, cue points,
            // ads and local start are all skipped.
            boolean deliverPlaybackEvents = true;

            // The whole cast block depends on a manager being present. Without one, playback
            // continues locally.
            if (mCastManager != null) {

                // Lets the manager drive the route button, which the availability callback below
                // shows or hides.
                mCastManager.addMediaRouterButton(mMediaRouteButton);

                mVideoCastConsumer = new VideoCastConsumerImpl() {

                    @Override
                    public void onCastAvailabilityChanged(boolean castPresent) {
                        Log.i(TAG, "onCastAvailabilityChanged => " + castPresent);
                        // INVISIBLE rather than GONE keeps the button's space in the layout while
                        // no cast device is around.
                        mMediaRouteButton.setVisibility(castPresent ? View.VISIBLE : View.INVISIBLE);
                    }

                    @Override
                    public void onApplicationConnected(ApplicationMetadata appMetadata,
                                                       String sessionId, boolean wasLaunched) {

                        Log.i(TAG, "onApplicationConnected: " + sessionId);

                        // Local playback is stopped before the controller activity opens, so the
                        // video does not play in two places. The current position is passed so the
                        // remote resumes there.
                        brightcoveVideoView.stopPlayback();

                        mCastManager.startVideoCastControllerActivity(getActivity(),
                                mMediaInfo, brightcoveVideoView.getCurrentPosition(), true);
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        Toast.makeText(getActivity(),
                                getString(R.string.connection_temp_lost),
                                Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onConnectivityRecovered() {
                        Toast.makeText(getActivity(),
                                getString(R.string.connection_recovered),
                                Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onMediaLoadResult(int statusCode) {
                        super.onMediaLoadResult(statusCode);

                        // Any non-zero status counts as a failed remote load, and the session is
                        // dropped.
                        if (statusCode != 0) {
                            Log.e(TAG, "onMediaLoadResult: " + statusCode);

                            if (mCastManager != null) {
                                mCastManager.disconnect();
                            }
                        }
                    }
                };

                mCastManager.addVideoCastConsumer(mVideoCastConsumer);

                // Sets the initial button state, since the availability callback fires only on
                // later changes.
                mMediaRouteButton.setVisibility(mCastManager.isAnyRouteAvailable()
                        ? View.VISIBLE : View.INVISIBLE);

                // When a session already exists, local playback continues only if the remote
                // player has this same content id loaded. No remote media, null remote info or a
                // different id all open the cast controller instead.
                if (mCastManager.isConnected()) {
                    try {
                        if (mCastManager.isRemoteMediaLoaded()) {
                            MediaInfo mediaInfo = mCastManager.getRemoteMediaInformation();
                            if (null == mediaInfo) {
                                Log.i(TAG, "starting cast - connected, but getRemoteMediaInformation() returned null");
                                mCastManager.startVideoCastControllerActivity(getActivity(),
                                        mMediaInfo, brightcoveVideoView.getCurrentPosition(), true);
                                deliverPlaybackEvents = false;
                            }
                            else if (mediaInfo.getContentId().compareTo(mMediaInfo.getContentId()) != 0) {
                                Log.i(TAG, "starting cast - connected, but remote media is different than current media");
                                mCastManager.startVideoCastControllerActivity(getActivity(),
                                        mMediaInfo, brightcoveVideoView.getCurrentPosition(), true);
                                deliverPlaybackEvents = false;
                            } else {
                                Log.i(TAG, "not starting cast - current media is already loaded on the remote player");
                            }
                        }
                        else {
                            Log.i(TAG, "starting cast - connected, but no remote media is loaded");
                            mCastManager.startVideoCastControllerActivity(getActivity(),
                                    mMediaInfo, brightcoveVideoView.getCurrentPosition(), true);
                            deliverPlaybackEvents = false;
                        }
                    }
                    catch (TransientNetworkDisconnectionException ex) {
                        // On either cast exception, deliverPlaybackEvents stays true and the video
                        // plays locally.
                        Log.e(TAG, "TransientNetworkDisconnectionException thrown when trying to get remote media information", ex);
                    }
                    catch (NoConnectionException ex) {
                        Log.e(TAG, "NoConnectionException thrown when trying to get remote media information", ex);
                    }
                }
            }

            // Annotation cue points are registered before playback starts, so the DID_SET_SOURCE
            // listener is in place when the player reports the source.
            if (deliverPlaybackEvents) {
                // Provide custom cuepoints data for easy access through events
                setupCustomCuePoints();

                // With ads, start waits for the ad settings callback, so the ad component and cue
                // points exist before playback begins.
                if (mSelectedVideo.hasAds()) {

                    // Retrieve the ads settings (from singleton)

                    Ads.getInstance(getActivity().getApplicationContext()).getSettings(new Ads.OnAdsSettingsAvailable() {
                        @Override
                        public void onAdsSettingsAvailable(Ads ads) {
                            // Runs before start. If the settings lack usable ads, setup returns
                            // early and start still runs without ads.
                            setupGoogleIMA(ads);

                            // Start playback
                            brightcoveVideoView.start();
                        }
                    });
                }
                else {
                    // Without ads, local playback starts at once.
                    brightcoveVideoView.start();
                }
            }

        }

        /**
         * Registers two listeners, but only when the video has annotations. The first turns each
         * annotation into a cue point once the source is set. The second routes fired cue points
         * to the song or info overlay by type.
         */
        private void setupCustomCuePoints() {

            if (!mSelectedVideo.getAnnotations().isEmpty()) {

                mEventEmitter.on(EventType.DID_SET_SOURCE,new EventListener() {
                    @Override
                    public void processEvent(Event event) {
                        for (Annotation annotation : mSelectedVideo.getAnnotations()) {
                            // Seconds to milliseconds. Example: an annotation at 42 s becomes a
                            // cue point at 42000 ms.
                            int cuepointTime = annotation.getStart() * 1000; // In milliseconds
                            Map<String, Object> properties = new HashMap<String, Object>();
                            properties.put("start", cuepointTime);
                            // Duration stays in seconds, while position_x and position_y are
                            // percentages of the container. The show methods convert both when
                            // they display the overlay.
                            properties.put("duration", annotation.getDuration());
                            properties.put("title", annotation.getTitle());
                            properties.put("url", annotation.getUrl());
                            properties.put("position_x", annotation.getPositionX());
                            properties.put("position_y", annotation.getPositionY());

                            // The annotation type name becomes the cue point type, which the
                            // CUE_POINT listener below matches against "SONG" and "INFO".
                            CuePoint cuePoint = new CuePoint(cuepointTime, annotation.getType().toString(), properties);
                            // A fresh map per annotation, so each SET_CUE_POINT emit carries its
                            // own cue point.
                            Map<String, Object> cuePointProperties = new HashMap<>();
                            cuePointProperties.put(Event.CUE_POINT, cuePoint);

                            mEventEmitter.emit(EventType.SET_CUE_POINT, cuePointProperties);

                            // SONG markers are always drawn. INFO markers are drawn here only if
                            // info mode was already on when the source was set. Otherwise
                            // turnOnInfoMode adds them later.
                            if (annotation.getType().toString().equals("SONG") || mInfoModeActive) {

                                // Add cue point markers to seek bar ...
                                mMediaController.getBrightcoveSeekBar().addMarker(cuepointTime);
                            }
                        }
                    }
                });

                mEventEmitter.on(EventType.CUE_POINT, new EventListener() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void processEvent(Event event) {
                        // One event can carry several cue points that fire together, and each one
                        // is dispatched in turn.
                        List<CuePoint> cuePoints = (ArrayList<CuePoint>) event.properties.get(Event.CUE_POINTS);

                        for (final CuePoint cuePoint : cuePoints) {
                            // Types other than SONG and INFO fall to default and are ignored. This
                            // includes the "ad" cue points from setupCuePoints.
                            switch (cuePoint.getType()) {
                                case "SONG":
                                    showAnnotationTypeSong(cuePoint);
                                    break;
                                case "INFO":
                                    showAnnotationTypeInfo(cuePoint);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                });
            }
        }

        /**
         * Shows the song overlay for one cue point. It sets the title, link, position and focus,
         * then schedules its hiding after the cue point's duration.
         */
        private void showAnnotationTypeSong(final CuePoint cuePoint) {
            if (mAnnotationSongTimer != null) {
                // Cancels any pending hide from an earlier song, so it cannot hide this one early.
                mAnnotationSongTimer.cancel();
                mAnnotationSongTimer = null;
            }

            // Add the annotation title to the view
            mAnnotationSongTitle.setText(cuePoint.getStringProperty("title"));

            // Add onClickListener to the view
            mAnnotationSong.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        // The link comes from the cue point's url property. It is opened only when
                        // some activity can handle it.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(cuePoint.getStringProperty("url")));

                        // Start the activity, if the intent can be handled
                        if (intent.resolveActivity(activity.getPackageManager()) != null) {
                            activity.startActivity(intent);
                        }
                    }
                }
            });

            // Position the view and show it
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mAnnotationSong.getLayoutParams();
            // Margins are percentages of the container. Example: a 1920×1080 container with x=25
            // and y=50 gives left 480 and top 540. Multiplying before dividing keeps the integer
            // result exact to the pixel.
            layoutParams.setMargins(mContainer.getWidth() * cuePoint.getIntegerProperty("position_x") / 100, mContainer.getHeight() * cuePoint.getIntegerProperty("position_y") / 100, 0, 0);
            mAnnotationSong.setLayoutParams(layoutParams);
            mAnnotationSong.setVisibility(View.VISIBLE);
            // Focus moves to the overlay, so a remote's centre key can open its link.
            mAnnotationSong.requestFocus();

            // Set timer to remove annotation
            mAnnotationSongTimer = new Timer();
            // Timer runs on its own thread, so the hide is posted back to the UI thread. Example:
            // a duration of 8 becomes 8000 ms.
            mAnnotationSongTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAnnotationSong.setVisibility(View.GONE);
                        }
                    });
                }
            }, cuePoint.getIntegerProperty("duration") * 1000); // In milliseconds
        }

        /**
         * Same steps as the song overlay. Outside info mode, INFO cue points are dropped without
         * showing anything.
         */
        private void showAnnotationTypeInfo(final CuePoint cuePoint) {
            if (mInfoModeActive) {

                // Cancels a pending hide from an earlier info annotation, so the new overlay gets
                // its full duration.
                if (mAnnotationInfoTimer != null) {
                    mAnnotationInfoTimer.cancel();
                    mAnnotationInfoTimer = null;
                }

                // Add the annotation title to the view
                mAnnotationInfoTitle.setText(cuePoint.getStringProperty("title"));

                // Add onClickListener to the view
                mAnnotationInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Activity activity = getActivity();
                        if (activity != null) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(cuePoint.getStringProperty("url")));

                            // Start the activity, if the intent can be handled
                            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                                activity.startActivity(intent);
                            }
                        }
                    }
                });

                // Position the view and show it
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mAnnotationInfo.getLayoutParams();
                // Positioned by the same percentage rule as the song overlay, measured against the
                // container's current size.
                layoutParams.setMargins(mContainer.getWidth() * cuePoint.getIntegerProperty("position_x") / 100, mContainer.getHeight() * cuePoint.getIntegerProperty("position_y") / 100, 0, 0);
                mAnnotationInfo.setLayoutParams(layoutParams);
                mAnnotationInfo.setVisibility(View.VISIBLE);
                mAnnotationInfo.requestFocus();

                // Set timer to remove annotation
                mAnnotationInfoTimer = new Timer();
                // Hidden on the UI thread after the cue point duration, counted in seconds.
                mAnnotationInfoTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mAnnotationInfo.setVisibility(View.GONE);
                            }
                        });
                    }
                }, cuePoint.getIntegerProperty("duration") * 1000); // In milliseconds
            }
        }

        /**
         * Cancels both hide timers and hides both overlays, so no annotation stays on screen or
         * fires later while the fragment is paused.
         */
        @Override
        public void onPause() {
            super.onPause();

            // Remove info annotation (if any)
            if (mAnnotationInfoTimer != null) {
                mAnnotationInfoTimer.cancel();
                // Nulling the timers lets the next show skip the cancel and create a new timer.
                mAnnotationInfoTimer = null;
            }

            mAnnotationInfo.setVisibility(View.GONE);

            // Remove song annotation (if any)
            if (mAnnotationSongTimer != null) {
                mAnnotationSongTimer.cancel();
                mAnnotationSongTimer = null;
            }

            mAnnotationSong.setVisibility(View.GONE);
        }

        /**
         * Sets up ads only when the settings report them available and with video ads. It
         * registers the DID_SET_SOURCE listener that places ad cue points, logs ad lifecycle
         * events, and answers the IMA ad request with a single tag URL. The component is created
         * last, after its listeners exist.
         */
        private void setupGoogleIMA(Ads ads) {

            if (ads.isTremorAdsAvailable()) {
                final Ads.TremorAdsSettings settings = ads.getTremorAdsSettings();

                // Settings without video ads leave the player with no ad listeners or component at
                // all.
                if (!settings.hasVideoAds()) {
                    Log.e(TAG, "Skipping setting up Tremor ads: no video ads setup");
                    return;
                }

                // Ad cue points are placed once the source is set, using the video's stored
                // duration.
                mEventEmitter.on(EventType.DID_SET_SOURCE, new EventListener() {
                    @Override
                    public void processEvent(Event event) {
                        Source source = (Source)event.properties.get(Event.SOURCE);
                        setupCuePoints(settings, source);
                    }
                });

                final ImaSdkFactory sdkFactory = ImaSdkFactory.getInstance();

                mEventEmitter.on(EventType.AD_STARTED, new EventListener() {
                    @Override
                    public void processEvent(Event event) {
                        Log.v(TAG, event.getType());
                    }
                });

                mEventEmitter.on(EventType.DID_FAIL_TO_PLAY_AD, new EventListener() {
                    @Override
                    public void processEvent(Event event) {
                        Log.v(TAG, event.getType());
                    }
                });

                mEventEmitter.on(EventType.AD_COMPLETED, new EventListener() {
                    @Override
                    public void processEvent(Event event) {
                        Log.v(TAG, event.getType());
                    }
                });

                // The IMA component emits this when it needs ad requests. The listener must fill
                // ADS_REQUESTS and respond with the event, or no ad is requested.
                mEventEmitter.on(GoogleIMAEventType.ADS_REQUEST_FOR_VIDEO, new EventListener() {
                    @Override
                    public void processEvent(Event event) {
                        // The display container ties the component's ad player to the video view,
                        // so ads render over the content.
                        AdDisplayContainer container = sdkFactory.createAdDisplayContainer();
                        // Safe to read here because googleIMAComponent is assigned right after
                        // these listeners are registered, before any ad request can fire.
                        container.setPlayer(googleIMAComponent.getVideoAdPlayer());
                        container.setAdContainer(brightcoveVideoView);

                        // The tag is built when the request comes in, so the player size it
                        // reports is the laid-out size at that moment.
                        String[] tags = {getTremorAdTag(settings)};

                        ArrayList<AdsRequest> adsRequests = new ArrayList<>(tags.length);
                        for (String adURL : tags) {
                            AdsRequest request = sdkFactory.createAdsRequest();
                            request.setAdTagUrl(adURL);
                            request.setAdDisplayContainer(container);
                            adsRequests.add(request);
                        }
                        event.properties.put(GoogleIMAComponent.ADS_REQUESTS, adsRequests);

                        // Sends the event back to the component with the requests attached.
                        mEventEmitter.respond(event);
                    }
                });

                googleIMAComponent = new GoogleIMAComponent(brightcoveVideoView, mEventEmitter);
            }
            else {
                Log.e(TAG, "Skipping setting up Tremor ads: not available in API");
            }
        }

        /**
         * Emits ad cue points from the settings: a pre-roll at BEFORE, mid-rolls placed by
         * duration in seconds, and a post-roll at AFTER. One cuePointProperties map is reused and
         * overwritten before each emit, and all cue points share the same empty properties map.
         */
        private void setupCuePoints(Ads.TremorAdsSettings settings, Source source) {

            String cuePointType = "ad";

            Map<String, Object> properties = new HashMap<>();
            Map<String, Object> cuePointProperties = new HashMap<>();
            CuePoint cuePoint;

            // The pre-roll uses a position type, not a time, so it does not depend on duration.
            if (settings.hasVideoPreRoll()) {
                cuePoint = new CuePoint(CuePoint.PositionType.BEFORE, cuePointType, properties);
                cuePointProperties.put(Event.CUE_POINT, cuePoint);
                mEventEmitter.emit(EventType.SET_CUE_POINT, cuePointProperties);
            }

            if (settings.hasVideoMidRoll()){
                long videoDuration = mSelectedVideo.getDuration();

                int cuepointTime; // In milliseconds

                // Ad at middle of video (if being longer than 15 minutes but shorter than 40)
                if (900 <= videoDuration && videoDuration <= 2400) {
                    // Example: 1800 s gives 900 and then 900000 ms. Videos under 900 s get no
                    // mid-roll at all.
                    cuepointTime = (int)videoDuration / 2 * 1000;
                    cuePoint = new CuePoint(cuepointTime, cuePointType, properties);
                    cuePointProperties.put(Event.CUE_POINT, cuePoint);
                    mEventEmitter.emit(EventType.SET_CUE_POINT, cuePointProperties);

                    // Add cue point marker to seek bar ...
                    mMediaController.getBrightcoveSeekBar().addMarker(cuepointTime);
                }

                // Ads at 1/3 and 2/3 of video (if being longer than 40 minutes)
                else if (videoDuration > 2400) {
                    // Example: 3600 s gives 1200 and then 1200000 ms for the first break.
                    cuepointTime = (int)videoDuration / 3 * 1000;
                    cuePoint = new CuePoint(cuepointTime, cuePointType, properties);
                    cuePointProperties.put(Event.CUE_POINT, cuePoint);
                    mEventEmitter.emit(EventType.SET_CUE_POINT, cuePointProperties);

                    // Add cue point marker to seek bar ...
                    mMediaController.getBrightcoveSeekBar().addMarker(cuepointTime);

                    // Multiplies before dividing. Example: 3601 s gives 7202 / 3 = 2400, then
                    // 2400000 ms, while the first break above lands at 1200000 ms.
                    cuepointTime = (int)videoDuration * 2/ 3 * 1000;
                    cuePoint = new CuePoint(cuepointTime, cuePointType, properties);
                    cuePointProperties.put(Event.CUE_POINT, cuePoint);
                    mEventEmitter.emit(EventType.SET_CUE_POINT, cuePointProperties);

                    // Add cue point marker to seek bar ...
                    mMediaController.getBrightcoveSeekBar().addMarker(cuepointTime);
                }
            }

            // The post-roll uses the AFTER position type, so it plays when the content ends.
            if (settings.hasVideoPostRoll()){
                cuePoint = new CuePoint(CuePoint.PositionType.AFTER, cuePointType, properties);
                cuePointProperties.put(Event.CUE_POINT, cuePoint);
                mEventEmitter.emit(EventType.SET_CUE_POINT, cuePointProperties);
            }
        }

        /**
         * Builds the ad tag URL from the supply code and ad code, then appends player, content,
         * app, device and locale details as query parameters. appendQueryParameter encodes each
         * value, but the codes in the base string are concatenated unencoded.
         */
        private String getTremorAdTag(Ads.TremorAdsSettings settings) {
            // Generate Tremor Ad Tag
            Uri.Builder builder = Uri.parse("http://" + settings.getSupplyCode() + ".ads.tremorhub.com/ad/mtag?adCode=" + settings.getAdCode()).buildUpon();

            // Specify the player width and height in pixels
            builder.appendQueryParameter("playerWidth", String.valueOf(brightcoveVideoView.getWidth()));
            builder.appendQueryParameter("playerHeight", String.valueOf(brightcoveVideoView.getHeight()));

            // Set the videoId of the video shown to the unique identifier for the content
            builder.appendQueryParameter("videoId", String.valueOf(mSelectedVideo.getId()));

            // Set the videoTitle of the video shown to the title of the content shown
            builder.appendQueryParameter("videoTitle", mSelectedVideo.getName());

            // Set the videoDesc of the video shown to the description of the content shown
            builder.appendQueryParameter("videoDesc", mSelectedVideo.getDescription());

            // Set the videoUrl of the video shown
            builder.appendQueryParameter("videoUrl", mSelectedVideo.getExternalUrl());

            // Set the appName of the application in which the content resides.
            builder.appendQueryParameter("appName", getString(R.string.app_name));

            // Set the appCategory of the App. Refer to the IAB OpenRTB specification for categories
            builder.appendQueryParameter("appCategory", "IAB1");

            // Set the appVersion of the app
            String version = "";
            // If the package info cannot be read, appVersion is sent as an empty string.
            try {
                PackageManager manager = this.getActivity().getPackageManager();
                PackageInfo info = manager.getPackageInfo(
                        this.getActivity().getPackageName(), 0);
                version = info.versionName;
            } catch (PackageManager.NameNotFoundException ex) {

            }
            builder.appendQueryParameter("appVersion", version);

            // Set the appStoreId of the app. This is the bundle id in iOS and the store id
            // in the android market
            builder.appendQueryParameter("appBundle", getActivity().getPackageName());
            // The package name fills both appBundle and appStoreId.
            builder.appendQueryParameter("appStoreId", getActivity().getPackageName());

            // Set OS type of device
            builder.appendQueryParameter("deviceOS", "Android OS");

            // Set the OS version of device
            builder.appendQueryParameter("deviceOSVersion", Build.VERSION.RELEASE);

            // Set the make of the device whose values are going to be passed. For instance set “iPhone”
            // or "Samsung" for the make
            builder.appendQueryParameter("deviceMake", Build.MANUFACTURER);

            // Set the model name of the device whose values are going to be passed. For instance "iPHone 5s"
            // or "Samsung GT-I9300"
            builder.appendQueryParameter("deviceModel", Build.MODEL);

            // Set the Android ID of the device whose values are going to be passed.
            builder.appendQueryParameter("deviceId", Settings.Secure.getString(getActivity().getContentResolver(),
                    Settings.Secure.ANDROID_ID));

            TelephonyManager telephonyManager = ((TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE));

            String simOperator = telephonyManager.getSimOperator();
            // The SIM operator is preferred and the network operator is the fallback. If both are
            // empty, the country and carrier parameters are left out.
            if (simOperator != null && simOperator.length() > 0) {
                // We get the SIM operator (preferred data provider)

                // Set the countryId(MCC) of the device whose values are going to be passed.
                builder.appendQueryParameter("deviceCountryId", simOperator.substring(0, 3));
                // Set the carrierId(MNC) of the device whose values are going to be passed.
                builder.appendQueryParameter("deviceCarrierId", simOperator.substring(3));
            }
            else {
                // If possible we try with network operator
                String networkOperator = telephonyManager.getNetworkOperator();
                if (networkOperator != null && networkOperator.length() > 0) {

                    // Set the countryId(MCC) of the device whose values are going to be passed.
                    builder.appendQueryParameter("deviceCountryId", networkOperator.substring(0, 3));
                    // Set the carrierId(MNC) of the device whose values are going to be passed.
                    builder.appendQueryParameter("deviceCarrierId", networkOperator.substring(3));
                }
            }

            // Set the timezone of the device whose values are going to be passed
            builder.appendQueryParameter("deviceTimezone", TimeZone.getDefault().getID());

            // Set the locale of the device whose values are going to be passed
            builder.appendQueryParameter("deviceLocale", Locale.getDefault().getISO3Country());

            // Set the language of the device whose values are going to be passed
            builder.appendQueryParameter("deviceLang", Locale.getDefault().getISO3Language());

            return builder.toString();
        }

        /**
         * Goes back to the top-level categories. NEW_TASK with CLEAR_TASK empties the task first,
         * so back does not return to this player.
         */
        private void redirectVideoLibrary() {
            // Redirect back to Video Library
            Intent intent = new Intent(this.getActivity(), TopLevelCategoriesActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }
}
