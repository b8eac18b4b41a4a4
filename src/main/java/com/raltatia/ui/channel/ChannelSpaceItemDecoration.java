package com.raltatia.ui.channel;

import com.raltatia.ui.video.SpaceItemDecoration;

/**
 * The spacing of the channel grids, the same as the video library's.
 */
public class ChannelSpaceItemDecoration extends SpaceItemDecoration {

    public ChannelSpaceItemDecoration(int space) {
        super(space);
    }
}
