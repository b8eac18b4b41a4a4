/*
 * Stand-in for the Brightcove Player SDK's BrightcoveMediaController: puts a BrightcoveControlBar
 * at the bottom of the video view, hidden. show() emits SHOW_MEDIA_CONTROLS; on that event (from
 * show() or from the app) the bar is shown, and hidden again after the show/hide timeout (0: it
 * stays). The first time it is shown "controlBarCreated" is emitted. The play button plays or
 * pauses, rewind steps back 5 s, the seek bar follows PROGRESS and seeks when moved.
 */
package com.brightcove.player.mediacontroller;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.event.EventType;
import com.brightcove.player.view.BrightcoveVideoView;

public class BrightcoveMediaController {

    private static final String CONTROL_BAR_CREATED = "controlBarCreated";
    private static final int REWIND_STEP_MS = 5000;

    private final BrightcoveVideoView mVideoView;
    private final BrightcoveControlBar mControlBar;
    private final MediaControlRegistry mMediaControlRegistry;
    private int mShowHideTimeout = 3000;
    private boolean mShown;

    private final Runnable mHide = new Runnable() {
        @Override
        public void run() {
            mControlBar.setVisibility(View.GONE);
        }
    };

    public BrightcoveMediaController(final BrightcoveVideoView videoView) {
        mVideoView = videoView;
        mControlBar = new BrightcoveControlBar(videoView.getContext());
        mControlBar.setVisibility(View.GONE);
        videoView.addView(mControlBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        mMediaControlRegistry = new MediaControlRegistry(mControlBar);

        final EventEmitter emitter = videoView.getEventEmitter();
        // The bar is shown only through this event; unlike the SDK's controller, tapping the video
        // view does not show the controls in this stub.
        emitter.on(EventType.SHOW_MEDIA_CONTROLS, new EventListener() {
            @Override
            public void processEvent(Event event) {
                mControlBar.setVisibility(View.VISIBLE);
                mControlBar.removeCallbacks(mHide);
                if (mShowHideTimeout > 0) {
                    mControlBar.postDelayed(mHide, mShowHideTimeout);
                }
                if (!mShown) {
                    mShown = true;
                    emitter.emit(CONTROL_BAR_CREATED);
                }
            }
        });

        final Button play = (Button) mControlBar.getChildAt(1);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                } else {
                    videoView.start();
                }
            }
        });
        EventListener playText = new EventListener() {
            @Override
            public void processEvent(Event event) {
                play.setText(EventType.PLAY.equals(event.getType()) ? "Pause" : "Play");
            }
        };
        emitter.on(EventType.PLAY, playText);
        emitter.on(EventType.DID_PAUSE, playText);
        emitter.on(EventType.COMPLETED, playText);

        mControlBar.getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoView.seekTo(Math.max(0, videoView.getCurrentPosition() - REWIND_STEP_MS));
            }
        });

        final BrightcoveSeekBar seekBar = mControlBar.getSeekBar();
        emitter.on(EventType.PROGRESS, new EventListener() {
            @Override
            public void processEvent(Event event) {
                seekBar.setMax((Integer) event.properties.get(Event.VIDEO_DURATION));
                seekBar.setProgress((Integer) event.properties.get(Event.PLAYHEAD_POSITION));
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser) {
                    videoView.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
    }

    public void setShowHideTimeout(int timeout) {
        mShowHideTimeout = timeout;
    }

    public void show() {
        mVideoView.getEventEmitter().emit(EventType.SHOW_MEDIA_CONTROLS);
    }

    public boolean isShowing() {
        return mControlBar.getVisibility() == View.VISIBLE;
    }

    public BrightcoveControlBar getBrightcoveControlBar() {
        return mControlBar;
    }

    public BrightcoveSeekBar getBrightcoveSeekBar() {
        return mControlBar.getSeekBar();
    }

    public MediaControlRegistry getMediaControlRegistry() {
        return mMediaControlRegistry;
    }
}
