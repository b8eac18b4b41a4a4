package com.raltatia.ui.video;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Calls {@link #onLoadMore()} once the last visible item comes within {@link #VISIBLE_THRESHOLD}
 * items of the end of the list, and then not again until the list has grown, so once per page.
 */
public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {

    private static final int VISIBLE_THRESHOLD = 4;

    private final LinearLayoutManager mLayoutManager;

    /**
     * The item count when onLoadMore was last called.
     */
    private int mRequestedAtCount = 0;

    public EndlessRecyclerOnScrollListener(LinearLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int itemCount = mLayoutManager.getItemCount();
        int lastVisible = mLayoutManager.findLastVisibleItemPosition();
        if (itemCount > mRequestedAtCount && lastVisible >= itemCount - 1 - VISIBLE_THRESHOLD) {
            mRequestedAtCount = itemCount;
            onLoadMore();
        }
    }

    public abstract void onLoadMore();
}
