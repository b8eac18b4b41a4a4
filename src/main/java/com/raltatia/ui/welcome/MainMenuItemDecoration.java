package com.raltatia.ui.welcome;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts half the item padding on each side of every home menu item.
 */
class MainMenuItemDecoration extends RecyclerView.ItemDecoration {

    private final int mPadding;

    MainMenuItemDecoration(int padding) {
        mPadding = padding;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = mPadding / 2;
        outRect.right = mPadding / 2;
    }
}
