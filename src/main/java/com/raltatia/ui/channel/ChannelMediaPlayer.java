package com.raltatia.ui.channel;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;

import com.fendavia.Peer5Sdk;
import com.raltatia.ui.application.MyApplication;
import com.raltatia.ui.model.Channel;

import java.io.IOException;

/**
 * Plays a channel's stream with android.media.MediaPlayer on a ChannelPlayerSurfaceView. start()
 * asks for playback, which begins as soon as the stream is prepared; the listeners are read when
 * the player calls back, so the ones set after setVideoPath are used. setSurfaceView moves a
 * running stream to another surface without reloading it. A channel marked for peering plays
 * through the local Peer5 proxy when MyApplication.MODULE_PEER5 is on; getUri() still gives the
 * channel's own URL.
 */
public class ChannelMediaPlayer {

    private static final String TAG = ChannelMediaPlayer.class.getName();

    private Context mContext;
    private Handler mHandler = new Handler();

    private MediaPlayer mMediaPlayer;
    private Uri mUri;
    private boolean mPrepared = false;
    // Set by start() and kept across setVideoPath, so a start() before the stream is ready plays it
    // once prepared. stopPlayback() clears it.
    private boolean mStartRequested = false;

    private ChannelPlayerSurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private String mStretching = Channel.CHANNEL_STRETCHING_UNIFORM;
    private boolean mPeering = false;
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;

    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private MediaPlayer.OnInfoListener mOnInfoListener;
    private MediaPlayer.OnErrorListener mOnErrorListener;

    public ChannelMediaPlayer(Context context) {
        mContext = context;
    }

    /**
     * Draws on the given view from now on. The stream keeps playing meanwhile; the new surface is
     * given to the player once it exists.
     */
    public void setSurfaceView(ChannelPlayerSurfaceView surfaceView) {
        if (surfaceView == mSurfaceView) {
            return;
        }

        if (mSurfaceView != null) {
            mSurfaceView.getHolder().removeCallback(mSurfaceCallback);
        }
        setDisplay(null);

        mSurfaceView = surfaceView;
        if (mSurfaceView == null) {
            return;
        }
        mSurfaceView.setStretching(mStretching);
        mSurfaceView.setVideoSize(mVideoWidth, mVideoHeight);

        SurfaceHolder holder = mSurfaceView.getHolder();
        holder.addCallback(mSurfaceCallback);
        if (holder.getSurface() != null && holder.getSurface().isValid()) {
            setDisplay(holder);
        }
    }

    public void setStretching(String stretching) {
        mStretching = stretching;
        if (mSurfaceView != null) {
            mSurfaceView.setStretching(stretching);
        }
    }

    /**
     * Whether the streams loaded from now on are peered.
     */
    public void setPeering(boolean peering) {
        mPeering = peering;
    }

    public void start() {
        mStartRequested = true;
        if (mMediaPlayer != null && mPrepared && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
        }
    }

    /**
     * Loads the stream at the path, dropping the one loaded before.
     */
    public void setVideoPath(String path) {
        releasePlayer();

        mUri = Uri.parse(path);
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(mPreparedListener);
        mMediaPlayer.setOnInfoListener(mInfoListener);
        mMediaPlayer.setOnErrorListener(mErrorListener);
        mMediaPlayer.setOnVideoSizeChangedListener(mVideoSizeChangedListener);
        mMediaPlayer.setScreenOnWhilePlaying(true);
        if (mSurfaceHolder != null) {
            mMediaPlayer.setDisplay(mSurfaceHolder);
        }

        try {
            if (MyApplication.MODULE_PEER5 && mPeering) {
                mMediaPlayer.setDataSource(mContext, Uri.parse(Peer5Sdk.getPeer5Url(path)));
            } else {
                mMediaPlayer.setDataSource(mContext, mUri);
            }
            mMediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            Log.e(TAG, "Unable to open " + path + ": " + (!TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString()));
            // Reported from the message queue, so the error listener set after this call gets it.
            final MediaPlayer failedPlayer = mMediaPlayer;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (failedPlayer == mMediaPlayer) {
                        mErrorListener.onError(failedPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                    }
                }
            });
        }
    }

    public Uri getUri() {
        return mUri;
    }

    public boolean isPlaying() {
        return mMediaPlayer != null && mPrepared && mMediaPlayer.isPlaying();
    }

    public void stopPlayback() {
        releasePlayer();
        mUri = null;
        mStartRequested = false;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    private void releasePlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mPrepared = false;
    }

    private void setDisplay(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        if (mMediaPlayer != null) {
            mMediaPlayer.setDisplay(holder);
        }
    }

    private SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            setDisplay(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // The stream plays on without a picture until a surface is given again.
            if (holder == mSurfaceHolder) {
                setDisplay(null);
            }
        }
    };

    private MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            mPrepared = true;
            if (mStartRequested) {
                mediaPlayer.start();
            }
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(mediaPlayer);
            }
        }
    };

    private MediaPlayer.OnInfoListener mInfoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
            return mOnInfoListener != null && mOnInfoListener.onInfo(mediaPlayer, what, extra);
        }
    };

    private MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            Log.e(TAG, "Playback error " + what + ", " + extra + " for " + mUri);
            mPrepared = false;
            return mOnErrorListener == null || mOnErrorListener.onError(mediaPlayer, what, extra);
        }
    };

    private MediaPlayer.OnVideoSizeChangedListener mVideoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
            mVideoWidth = width;
            mVideoHeight = height;
            if (mSurfaceView != null) {
                mSurfaceView.setVideoSize(width, height);
            }
        }
    };
}
