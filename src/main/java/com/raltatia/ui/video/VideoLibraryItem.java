package com.raltatia.ui.video;

/**
 * A row of the video library adapter: a category, network or video and its view type.
 */
class VideoLibraryItem {

    final Object object;
    final int viewType;

    VideoLibraryItem(Object object, int viewType) {
        this.object = object;
        this.viewType = viewType;
    }
}
