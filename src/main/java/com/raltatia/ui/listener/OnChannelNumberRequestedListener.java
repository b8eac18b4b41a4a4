package com.raltatia.ui.listener;

/**
 * Told when the user has typed a channel number.
 */
public interface OnChannelNumberRequestedListener {
    void onChannelNumberRequested(int channelNumber);
}
