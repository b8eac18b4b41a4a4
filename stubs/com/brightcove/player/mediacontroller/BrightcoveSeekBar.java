/*
 * Stand-in for the Brightcove Player SDK's BrightcoveSeekBar: a SeekBar over the video's
 * duration in milliseconds that keeps markers (cue point times) and draws each as a tick.
 */
package com.brightcove.player.mediacontroller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

public class BrightcoveSeekBar extends SeekBar {

    private final List<Integer> mMarkers = new ArrayList<>();
    private final Paint mMarkerPaint = new Paint();

    public BrightcoveSeekBar(Context context) {
        super(context);
        mMarkerPaint.setColor(Color.YELLOW);
    }

    public void addMarker(int position) {
        mMarkers.add(position);
        invalidate();
    }

    public List<Integer> getMarkers() {
        return mMarkers;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getMax() <= 0) {
            return;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        for (int marker : mMarkers) {
            float x = getPaddingLeft() + width * (float) marker / getMax();
            canvas.drawRect(x - 2, 0, x + 2, getHeight() / 3f, mMarkerPaint);
        }
    }
}
