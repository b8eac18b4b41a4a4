package com.raltatia.ui.listener;

import com.raltatia.ui.model.Channel;

/**
 * Told when a channel's current event has been loaded.
 */
public interface OnCurrentEventListener {
    void onCurrentEvent(Channel channel);
}
