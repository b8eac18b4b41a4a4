package com.raltatia.ui.dvr;

import android.os.Bundle;

import com.raltatia.ui.R;
import com.raltatia.ui.activity.NetworkDisconnectedActivity;

/**
 * Implement the dvr playback screen of app
 */
public class DvrPlaybackActivity extends NetworkDisconnectedActivity {

    /**
     * Intent extra holding the serialized Dvr, which is used directly when present.
     */
    public static final String ARG_DVR_ITEM = "dvr_item";

    /**
     * Fallback intent extra holding an int dvr id. It is read only when the Dvr extra is absent.
     */
    public static final String ARG_DVR_ITEM_ID = "dvr_item_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the app layout
        setContentView(R.layout.activity_dvr_playback);
    }
}
