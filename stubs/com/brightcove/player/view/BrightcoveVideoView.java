/*
 * Stand-in for the Brightcove Player SDK's BrightcoveVideoView: a FrameLayout that holds the
 * platform's VideoView and hands playback to it, and tells its EventEmitter what happens:
 * the first start() after add(video) sets the video's first source on the VideoView
 * (BUFFERING_STARTED, DID_SET_SOURCE with VIDEO and SOURCE), start() emits PLAY, pause() DID_PAUSE;
 * the VideoView's prepared, buffering and completion callbacks give BUFFERING_COMPLETED,
 * BUFFERING_STARTED/COMPLETED and COMPLETED. While playing it emits PROGRESS every half second
 * and CUE_POINT (CUE_POINTS: the list) for the cue points set with SET_CUE_POINT whose time the
 * playhead has just passed, the BEFORE ones at its first tick; the AFTER ones come at completion.
 */
package com.brightcove.player.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.event.EventType;
import com.brightcove.player.mediacontroller.BrightcoveMediaController;
import com.brightcove.player.model.CuePoint;
import com.brightcove.player.model.Source;
import com.brightcove.player.model.Video;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BrightcoveVideoView extends FrameLayout {

    private static final int PROGRESS_INTERVAL_MS = 500;

    private final EventEmitter mEventEmitter = new EventEmitter();
    private final List<Video> mVideos = new ArrayList<>();
    private final List<CuePoint> mCuePoints = new ArrayList<>();
    private VideoView mVideoView;
    private BrightcoveMediaController mMediaController;
    private boolean mSourceSet;
    private boolean mPlaying;
    private int mLastPosition = -1;

    private final Runnable mProgress = new Runnable() {
        @Override
        public void run() {
            int position = mVideoView.getCurrentPosition();
            List<CuePoint> reached = new ArrayList<>();
            for (CuePoint cuePoint : mCuePoints) {
                if (cuePoint.getPositionType() == CuePoint.PositionType.POINT_IN_TIME
                        ? cuePoint.getPosition() > mLastPosition && cuePoint.getPosition() <= position
                        : cuePoint.getPositionType() == CuePoint.PositionType.BEFORE && mLastPosition < 0) {
                    reached.add(cuePoint);
                }
            }
            mLastPosition = position;

            Map<String, Object> properties = new HashMap<>();
            properties.put(Event.PLAYHEAD_POSITION, position);
            properties.put(Event.VIDEO_DURATION, mVideoView.getDuration());
            mEventEmitter.emit(EventType.PROGRESS, properties);
            emitCuePoints(reached);
            if (mPlaying) {
                postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public BrightcoveVideoView(Context context) {
        this(context, null);
    }

    public BrightcoveVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BrightcoveVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mVideoView = new VideoView(context);
        addView(mVideoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mEventEmitter.emit(EventType.BUFFERING_COMPLETED);
            }
        });
        mVideoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    mEventEmitter.emit(EventType.BUFFERING_STARTED);
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    mEventEmitter.emit(EventType.BUFFERING_COMPLETED);
                }
                return false;
            }
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mPlaying = false;
                List<CuePoint> after = new ArrayList<>();
                for (CuePoint cuePoint : mCuePoints) {
                    if (cuePoint.getPositionType() == CuePoint.PositionType.AFTER) {
                        after.add(cuePoint);
                    }
                }
                emitCuePoints(after);
                mEventEmitter.emit(EventType.COMPLETED);
            }
        });

        mEventEmitter.on(EventType.SET_CUE_POINT, new EventListener() {
            @Override
            public void processEvent(Event event) {
                mCuePoints.add((CuePoint) event.properties.get(Event.CUE_POINT));
            }
        });
    }

    private void emitCuePoints(List<CuePoint> cuePoints) {
        if (!cuePoints.isEmpty()) {
            Map<String, Object> properties = new HashMap<>();
            properties.put(Event.CUE_POINTS, cuePoints);
            mEventEmitter.emit(EventType.CUE_POINT, properties);
        }
    }

    public EventEmitter getEventEmitter() {
        return mEventEmitter;
    }

    public void setMediaController(BrightcoveMediaController mediaController) {
        mMediaController = mediaController;
    }

    public BrightcoveMediaController getBrightcoveMediaController() {
        return mMediaController;
    }

    /**
     * Queues video; the first one is played by the next start().
     */
    public void add(Video video) {
        mVideos.add(video);
    }

    /**
     * This stub starts the VideoView first and then emits PLAY. In the SDK, start() emits PLAY,
     * playback begins once the SDK's playback component handles that event, and DID_PLAY follows.
     * This stub never sends DID_PLAY.
     */
    public void start() {
        if (!mSourceSet && !mVideos.isEmpty() && !mVideos.get(0).getSources().isEmpty()) {
            Video video = mVideos.get(0);
            Source source = video.getSources().get(0);
            mSourceSet = true;
            mCuePoints.clear();
            mLastPosition = -1;
            mVideoView.setVideoPath(source.getUrl());
            mEventEmitter.emit(EventType.BUFFERING_STARTED);

            Map<String, Object> properties = new HashMap<>();
            properties.put(Event.VIDEO, video);
            properties.put(Event.SOURCE, source);
            mEventEmitter.emit(EventType.DID_SET_SOURCE, properties);
        }
        mVideoView.start();
        mPlaying = true;
        removeCallbacks(mProgress);
        post(mProgress);
        mEventEmitter.emit(EventType.PLAY);
    }

    /**
     * This stub pauses at once and emits DID_PAUSE itself. The SDK's pause() emits PAUSE, and
     * DID_PAUSE comes only once playback has actually paused.
     */
    public void pause() {
        mVideoView.pause();
        mPlaying = false;
        mEventEmitter.emit(EventType.DID_PAUSE);
    }

    public void stopPlayback() {
        mVideoView.stopPlayback();
        mPlaying = false;
        mSourceSet = false;
    }

    /**
     * This stub seeks the VideoView directly and emits nothing. The SDK's seekTo() emits SEEK_TO,
     * then DID_SEEK_TO when the seek is done.
     */
    public void seekTo(int msec) {
        mVideoView.seekTo(msec);
    }

    public int getCurrentPosition() {
        return mVideoView.getCurrentPosition();
    }

    public int getDuration() {
        return mVideoView.getDuration();
    }

    public boolean isPlaying() {
        return mVideoView.isPlaying();
    }

    public boolean canSeekBackward() {
        return mVideoView.canSeekBackward();
    }

    public boolean canSeekForward() {
        return mVideoView.canSeekForward();
    }
}
