/*
 * Stand-in for the Brightcove Player SDK's BrightcoveControlBar: a row of the player's controls,
 * the rewind, play and full screen buttons and the seek bar. The buttons get the app's ids by
 * name ("rewind", "play", "full_screen") so that the app finds them with its R.id values.
 */
package com.brightcove.player.mediacontroller;

import android.content.Context;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

public class BrightcoveControlBar extends LinearLayout {

    private final BrightcoveSeekBar mSeekBar;

    public BrightcoveControlBar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(0x99000000);

        addView(createButton("rewind", "Rewind"));
        addView(createButton("play", "Play"));
        mSeekBar = new BrightcoveSeekBar(context);
        addView(mSeekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(createButton("full_screen", "Full screen"));
    }

    private Button createButton(String idName, String text) {
        Button button = new Button(getContext());
        int id = getResources().getIdentifier(idName, "id", getContext().getPackageName());
        if (id != 0) {
            button.setId(id);
        }
        button.setText(text);
        return button;
    }

    BrightcoveSeekBar getSeekBar() {
        return mSeekBar;
    }
}
