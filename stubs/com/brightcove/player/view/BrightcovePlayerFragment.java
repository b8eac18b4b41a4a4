/*
 * Stand-in for the Brightcove Player SDK's BrightcovePlayerFragment: a platform Fragment whose
 * subclass sets brightcoveVideoView in onCreateView; playback is paused with the fragment and
 * stopped when it is destroyed.
 */
package com.brightcove.player.view;

import android.app.Fragment;

public class BrightcovePlayerFragment extends Fragment {

    protected BrightcoveVideoView brightcoveVideoView;

    public BrightcoveVideoView getBrightcoveVideoView() {
        return brightcoveVideoView;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (brightcoveVideoView != null && brightcoveVideoView.isPlaying()) {
            brightcoveVideoView.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (brightcoveVideoView != null) {
            brightcoveVideoView.stopPlayback();
        }
    }
}
