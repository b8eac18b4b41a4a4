/*
 * Every touch event the RecyclerView offers its item touch listeners goes to a GestureDetector. A
 * fling that passes the axis, distance and speed checks (thresholds shared with
 * OnSwipeTouchListener) calls onSwipeRight or onSwipeLeft. The boolean that hook returns becomes
 * the intercept decision. Both hooks return false here, so a subclass has to override one before
 * any swipe is taken.
 */
package com.raltatia.ui.listener;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns horizontal flings over a list into swipes right and left. Only a handled swipe is taken
 * from the list's items; scrolling and clicks pass on as usual.
 */
public class OnRecyclerViewSwipeTouchListener implements RecyclerView.OnItemTouchListener {

    private final GestureDetector mGestureDetector;

    public OnRecyclerViewSwipeTouchListener(Context context) {
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Without the first event no distance can be measured, so the fling is left
                // unhandled.
                if (e1 == null) {
                    return false;
                }
                float diffX = e2.getX() - e1.getX();
                float diffY = e2.getY() - e1.getY();
                // Example: a fling of 150 px right and 40 px down at 500 px/s passes all three
                // checks and goes to onSwipeRight. A fling of 90 px right fails the distance check
                // and is ignored.
                if (Math.abs(diffX) > Math.abs(diffY)
                        && Math.abs(diffX) > OnSwipeTouchListener.SWIPE_DISTANCE_THRESHOLD
                        && Math.abs(velocityX) > OnSwipeTouchListener.SWIPE_VELOCITY_THRESHOLD) {
                    return diffX > 0 ? onSwipeRight() : onSwipeLeft();
                }
                return false;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    public boolean onSwipeRight() {
        return false;
    }

    public boolean onSwipeLeft() {
        return false;
    }
}
