package com.raltatia.ui.dvr;

import com.raltatia.ui.video.SpaceItemDecoration;

/**
 * The spacing of the DVR library grids, the same as the video library's.
 */
public class DvrLibrarySpaceItemDecoration extends SpaceItemDecoration {

    public DvrLibrarySpaceItemDecoration(int space) {
        super(space);
    }
}
