package com.raltatia.ui.listener;

import com.raltatia.ui.model.Channel;

/**
 * Told when the user picks a channel to play.
 */
public interface OnChannelSelectedListener {
    void onChannelSelected(Channel channel);

    void onChannelSelected(Channel channel, boolean addToBackstack);
}
