package com.raltatia.ui.fragment;

import android.widget.RelativeLayout;

import com.raltatia.ui.model.Channel;
import com.raltatia.ui.model.Event;

/**
 * One guide cell as its listeners see it: the event (null for an empty cell) of a channel, the
 * cell's start and end in epoch seconds, the cell's view and the row holder it sits in.
 */
class ChannelGuideRowListener {

    final Channel channel;
    final Event event;
    final int start;
    final int end;
    final RelativeLayout eventContainer;
    final ChannelGuideFragment.ChannelGuideAdapter.ChannelGuideRowViewHolder holder;

    ChannelGuideRowListener(Channel channel, Event event, int start, int end, RelativeLayout eventContainer,
                            ChannelGuideFragment.ChannelGuideAdapter.ChannelGuideRowViewHolder holder) {
        this.channel = channel;
        this.event = event;
        this.start = start;
        this.end = end;
        this.eventContainer = eventContainer;
        this.holder = holder;
    }
}
