package com.raltatia.ui.dvr;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.event.EventType;
import com.brightcove.player.media.DeliveryType;
import com.brightcove.player.mediacontroller.BrightcoveControlBar;
import com.brightcove.player.mediacontroller.BrightcoveMediaController;
import com.brightcove.player.model.Video;
import com.brightcove.player.view.BrightcovePlayerFragment;
import com.brightcove.player.view.BrightcoveVideoView;
import com.raltatia.ui.R;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.backend.ApiHelper;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.model.Dvr;
import com.raltatia.ui.model.DvrProvider;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Create the fragment of dvr playback screen
 */
public class DvrPlaybackActivityFragment extends BrightcovePlayerFragment {

    /**
     * The tag
     */
    public static final String TAG = DvrPlaybackActivityFragment.class.getSimpleName();

    /**
     * The dvr provider
     */
    private final DvrProvider mDvrProvider = DvrProvider.getInstance();

    /**
     * Store a reference to BrightcoveMediaController widget
     */
    private BrightcoveMediaController mMediaController;

    /**
     * Store a reference to dvr selected from UI
     */
    private Dvr mSelectedDvrItem;

    /**
     * Store a reference to ProgressBar of media buffering
     */
    private ProgressBar mBuffering;

    /**
     * Store a reference to the event emitter of BrightcoveVideoView
     */
    private EventEmitter mEventEmitter;

    /**
     * brightcoveVideoView is assigned before super.onCreateView is called, so the base fragment
     * finds the view already set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Get the layout setted of fragment
        View rootView = inflater.inflate(R.layout.fragment_dvr_playback, container, false);

        // Set the ProgressBar in layout
        mBuffering = (ProgressBar) rootView.findViewById(R.id.buffering);

        // Set the BrightcoveVideoView in layout
        brightcoveVideoView = (BrightcoveVideoView) rootView.findViewById(R.id.brightcove_video_view);

        // Set the BrightcoveMediaController in layout
        mMediaController = new BrightcoveMediaController(brightcoveVideoView);

        // Set the BrightcoveMediaController in player
        brightcoveVideoView.setMediaController(mMediaController);

        // Get the event emitter of media player
        mEventEmitter = brightcoveVideoView.getEventEmitter();

        // Initialize
        super.onCreateView(inflater, container, savedInstanceState);

        // Search the button of video mode in layout
        View fullScreenButton = rootView.findViewById(R.id.full_screen);
        // The layout may not contain the full screen button, so it is only hidden when it is
        // found.
        if (fullScreenButton != null) {

            // Hide the button of video mode in layout
            fullScreenButton.setVisibility(View.GONE);

        }

        // Add the listener for to know event when player show some control
        mEventEmitter.on(EventType.SHOW_MEDIA_CONTROLS, new EventListener() {

            // The control bar may not exist yet and can be shown again at any time. The full
            // screen button is hidden each time the controls show and again on play, so it does
            // not stay visible.
            @Override
            public void processEvent(Event event) {

                BrightcoveControlBar controlBar = mMediaController.getBrightcoveControlBar();

                if (controlBar != null) {

                    View fullScreenButton = controlBar.findViewById(R.id.full_screen);

                    if (fullScreenButton != null) {

                        if (fullScreenButton.getVisibility() == View.VISIBLE) {

                            // Hide the button of video mode
                            fullScreenButton.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });

        // Add the listener for to know event when player play media
        mEventEmitter.on(EventType.PLAY, new EventListener() {

            @Override
            public void processEvent(Event event) {

                BrightcoveControlBar controlBar = mMediaController.getBrightcoveControlBar();

                if (controlBar != null) {

                    View fullScreenButton = controlBar.findViewById(R.id.full_screen);

                    if (fullScreenButton != null) {

                        if (fullScreenButton.getVisibility() == View.VISIBLE) {

                            // Hide the button of video mode
                            fullScreenButton.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });

        // Get the dvr item from UI
        mSelectedDvrItem = (Dvr)getActivity().getIntent().getSerializableExtra(DvrPlaybackActivity.ARG_DVR_ITEM);

        // The serialized Dvr takes priority. Otherwise the id extra is used; a missing id reads as
        // 0, and any id of 0 or less goes straight back to the library.
        if (mSelectedDvrItem == null) {

            // Get the dvr item id from the intent
            final int dvrId = getActivity().getIntent().getIntExtra(DvrPlaybackActivity.ARG_DVR_ITEM_ID, 0);

            // The view is returned before this request answers, so playback starts later from the
            // callback.
            if (dvrId > 0) {

                // Get the dvr by the dvr id from a backend
                Api.getInstance(getActivity()).getDvr(dvrId, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject result) {

                        // A missing key, including title or reason in the error branch, throws
                        // JSONException and also ends in a redirect.
                        try {

                            // This status is a field of the response body. Any value other than
                            // 200 logs the body's status, title and reason and leaves the screen.
                            if (result.getInt("status") == 200) {

                                // Get the right dvr
                                mSelectedDvrItem = ApiHelper.getDvrFromJson(result.getJSONObject("dvr"), true);

                                // Save the dvr result in memory
                                mDvrProvider.setRequest(mSelectedDvrItem);

                                // Execute the procedure when the dvr more recent will be got
                                onDvrItemAvailable();
                            } else {

                                // Show the error of request dvrs
                                Log.e(TAG, result.getString("status") + ". " + result.getString("title") + " => " + result.getString("reason"));

                                // Redirect to dvr library screen
                                redirectDvrLibrary();
                            }
                        } catch (JSONException e) {

                            // Show the exception of proccess the result
                            Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());

                            // Redirect to dvr library screen
                            redirectDvrLibrary();
                        }
                    }
                }, new Response.ErrorListener() {

                    // A request failure also redirects. The redirect starts the library with
                    // NEW_TASK and CLEAR_TASK, so the whole current task, this player included, is
                    // cleared from the back stack.
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Show the error when the request have fail
                        Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());

                        // Redirect to dvr library screen
                        redirectDvrLibrary();
                    }
                });
            } else {

                // Redirect to dvr library screen
                redirectDvrLibrary();
            }
        } else {

            // Execute the procedure when the dvr more recent will be got
            onDvrItemAvailable();
        }

        return rootView;
    }

    /**
     * The dvr request of onCreateView goes with the view, so no answer reaches a player that is
     * gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Api.getInstance(getActivity()).cancelAll("Api:getDvr");
    }

    /**
     * Execute the procedure when the dvr more recent will be got
     */
    private void onDvrItemAvailable() {

        // Playback needs a video with a non-empty URL. Without one the screen redirects, and the
        // buffering and completion listeners are never registered.
        if (mSelectedDvrItem != null && mSelectedDvrItem.getVideo() != null && mSelectedDvrItem.getVideo().getUrl() != null && !mSelectedDvrItem.getVideo().getUrl().isEmpty()) {

            // Save the dvr id in memory
            History.getInstance(getActivity()).setHistoryDvrLibraryPlayer(mSelectedDvrItem.getEvent().getId());

            // The dvr video is delivered as HLS
            DeliveryType deliveryType = DeliveryType.HLS;

            // Add video from url of dvr to be transmited in player
            brightcoveVideoView.add(Video.createVideo(mSelectedDvrItem.getVideo().getUrl(), deliveryType));

            // Add a listener for to know when the buffering starts
            mEventEmitter.on(EventType.BUFFERING_STARTED, new EventListener() {

                @Override
                public void processEvent(Event event) {

                    // Every buffering event is logged at error level.
                    Log.e(TAG, event.getType() + " => " + event.toString());

                    // Show the progress bar
                    mBuffering.setVisibility(View.VISIBLE);
                }
            });

            // Add a listener for to know when the buffering completes
            mEventEmitter.on(EventType.BUFFERING_COMPLETED, new EventListener() {

                @Override
                public void processEvent(Event event) {

                    Log.e(TAG, event.getType() + " => " + event.toString());

                    // Hide the progress bar
                    mBuffering.setVisibility(View.GONE);
                }
            });

            // Add a listener for to know when the video is completed
            mEventEmitter.on(EventType.COMPLETED, new EventListener() {

                @Override
                public void processEvent(Event event) {

                    // Emitting showMediaControls brings the control bar back at the end. It also
                    // fires the listener above that hides the full screen button.
                    Log.e(TAG, event.getType() + " => " + event.toString());

                    // Show the media control bar
                    mEventEmitter.emit(EventType.SHOW_MEDIA_CONTROLS);
                }
            });

            // Start the playback
            brightcoveVideoView.start();
        } else {

            // Redirect to dvr library screen
            redirectDvrLibrary();
        }
    }

    /**
     * Redirect to dvr library screen
     */
    private void redirectDvrLibrary() {

        // Create an intent stating which Activity you would like to start
        Intent intent = new Intent(getActivity(), DvrLibraryActivity.class);

        // Set the flags
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Launch the Activity using the intent
        startActivity(intent);
    }
}
