/*
 * Stand-in for the Brightcove Player SDK's registry of media control views: finds a control of
 * the control bar by its id.
 */
package com.brightcove.player.mediacontroller;

import android.view.View;

public class MediaControlRegistry {

    private final View mControls;

    MediaControlRegistry(View controls) {
        mControls = controls;
    }

    public View getView(int id) {
        return mControls.findViewById(id);
    }
}
