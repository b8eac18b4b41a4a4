package com.raltatia.ui.video;

import com.raltatia.ui.model.Video;

import java.util.List;

/**
 * Told when a page of videos has been loaded.
 */
public interface OnLoadedVideosListener {
    void onLoaded(List<Video> videos);
}
