package com.raltatia.ui.video;

import android.content.Context;

/**
 * The app's grid layout manager for its tile grids.
 */
public class GridLayoutManager extends android.support.v7.widget.GridLayoutManager {

    public GridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
