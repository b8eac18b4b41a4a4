package com.raltatia.ui.welcome;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.view.View;

/**
 * Snaps the home menu so that the item nearest the start of the list lines up with the start, and
 * tells the listener which item it snapped to. Unless snapLastItem is set, the menu is left as it
 * is once it has been scrolled to its end, so the last item is not pulled away from it.
 */
class MainMenuSnapHelper extends SnapHelper {

    interface SnapListener {
        void onSnap(int position);
    }

    private final boolean mSnapLastItem;
    private final SnapListener mSnapListener;

    MainMenuSnapHelper(boolean snapLastItem, SnapListener snapListener) {
        mSnapLastItem = snapLastItem;
        mSnapListener = snapListener;
    }

    @Override
    public void attachToRecyclerView(@Nullable RecyclerView recyclerView) {
        super.attachToRecyclerView(recyclerView);
        if (recyclerView != null) {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && mSnapListener != null) {
                        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                        View snapView = findSnapView(layoutManager);
                        if (snapView != null) {
                            int[] distance = calculateDistanceToFinalSnap(layoutManager, snapView);
                            if (distance[0] == 0 && distance[1] == 0) {
                                mSnapListener.onSnap(layoutManager.getPosition(snapView));
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
        OrientationHelper helper = getHelper(layoutManager);
        int distance = helper.getDecoratedStart(targetView) - helper.getStartAfterPadding();
        return layoutManager.canScrollHorizontally() ? new int[]{distance, 0} : new int[]{0, distance};
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        OrientationHelper helper = getHelper(layoutManager);
        View last = layoutManager.findViewByPosition(layoutManager.getItemCount() - 1);
        if (!mSnapLastItem && last != null && helper.getDecoratedEnd(last) <= helper.getEndAfterPadding()) {
            return null;
        }
        View closest = null;
        int closestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < layoutManager.getChildCount(); i++) {
            View child = layoutManager.getChildAt(i);
            int distance = Math.abs(helper.getDecoratedStart(child) - helper.getStartAfterPadding());
            if (distance < closestDistance) {
                closestDistance = distance;
                closest = child;
            }
        }
        return closest;
    }

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        // A fling runs its course and the menu snaps once it stops.
        return RecyclerView.NO_POSITION;
    }

    private OrientationHelper getHelper(RecyclerView.LayoutManager layoutManager) {
        return layoutManager.canScrollHorizontally()
                ? OrientationHelper.createHorizontalHelper(layoutManager)
                : OrientationHelper.createVerticalHelper(layoutManager);
    }
}
