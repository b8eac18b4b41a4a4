/*
 * Each touch event on the view goes to a GestureDetector, and onTouch returns the detector's
 * answer, so the view consumes whatever the detector handled. On a fling, the larger of the two
 * moves picks the horizontal or the vertical pair of hooks. A single tap is passed on only once
 * the detector is sure it is not part of a double tap. All hooks do nothing by default, so a
 * subclass overrides the ones it needs.
 */
package com.raltatia.ui.listener;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns flings on a view into swipes right, left, up (top) and down (bottom), and reports
 * confirmed single taps. Override the ones that matter; the swipe methods return whether the swipe
 * was handled.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    /**
     * The distance is in pixels between the fling's first and last events, and the speed is in
     * pixels per second. OnRecyclerViewSwipeTouchListener uses both values too, so changing them
     * changes both listeners.
     */
    static final int SWIPE_DISTANCE_THRESHOLD = 100;
    static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector mGestureDetector;

    public OnSwipeTouchListener(Context context) {
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claims the gesture, so the view gets the rest of it.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                OnSwipeTouchListener.this.onSingleTapConfirmed();
                // The tap counts as handled whatever the hook does.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null) {
                    return false;
                }
                float diffX = e2.getX() - e1.getX();
                float diffY = e2.getY() - e1.getY();
                // A tie counts as vertical. Example: 120 px right and 130 px up is vertical and
                // goes to onSwipeTop, but only if the vertical speed also exceeds 100.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        return diffX > 0 ? onSwipeRight() : onSwipeLeft();
                    }
                } else if (Math.abs(diffY) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    return diffY > 0 ? onSwipeBottom() : onSwipeTop();
                }
                return false;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    public boolean onSwipeRight() {
        return false;
    }

    public boolean onSwipeLeft() {
        return false;
    }

    public boolean onSwipeTop() {
        return false;
    }

    public boolean onSwipeBottom() {
        return false;
    }

    /**
     * This comes a short delay after the finger lifts, because the detector first waits to rule
     * out a second tap.
     */
    public void onSingleTapConfirmed() {
    }
}
