/*
 * Callback contract through which an implementing component hands out the ChannelMediaPlayer it
 * owns.
 */
package com.raltatia.ui.listener;

import com.raltatia.ui.channel.ChannelMediaPlayer;

public interface OnChannelMediaPlayerRequested {
    ChannelMediaPlayer getChannelMediaPlayer();
}
