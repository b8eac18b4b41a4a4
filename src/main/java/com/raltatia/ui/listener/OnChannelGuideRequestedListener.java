package com.raltatia.ui.listener;

/**
 * Told when the user asks for the channel guide.
 */
public interface OnChannelGuideRequestedListener {
    void onChannelGuideRequested();
}
