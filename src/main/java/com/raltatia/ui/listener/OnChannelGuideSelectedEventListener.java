package com.raltatia.ui.listener;

import android.widget.RelativeLayout;

import com.raltatia.ui.model.Channel;
import com.raltatia.ui.model.Event;

/**
 * Told when an event of the channel guide is selected: its channel, the event, its shown start
 * and end, the row position and the event's view.
 */
public interface OnChannelGuideSelectedEventListener {
    void channelGuideSelected(Channel channel, Event event, int start, int end, int position, RelativeLayout eventContainer);
}
