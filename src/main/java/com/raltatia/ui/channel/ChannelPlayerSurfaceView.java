package com.raltatia.ui.channel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.raltatia.ui.model.Channel;

/**
 * The surface a ChannelMediaPlayer draws a channel on. It measures itself from the video size and
 * the channel's stretching: uniform fits the video inside the space given, keeping its aspect
 * ratio; exactfit fills that space; none keeps the video's own size.
 */
public class ChannelPlayerSurfaceView extends SurfaceView {

    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    private String mStretching = Channel.CHANNEL_STRETCHING_UNIFORM;

    public ChannelPlayerSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setVideoSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
        requestLayout();
    }

    void setStretching(String stretching) {
        mStretching = stretching;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);

        // Until the video size is known the view takes the space it is given.
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            if (Channel.CHANNEL_STRETCHING_NONE.equals(mStretching)) {
                width = mVideoWidth;
                height = mVideoHeight;
            } else if (!Channel.CHANNEL_STRETCHING_EXACT_FIT.equals(mStretching)) {
                // Uniform: the side that would overflow decides the scale.
                if (mVideoWidth * height > width * mVideoHeight) {
                    height = width * mVideoHeight / mVideoWidth;
                } else {
                    width = height * mVideoWidth / mVideoHeight;
                }
            }
        }

        setMeasuredDimension(width, height);
    }
}
