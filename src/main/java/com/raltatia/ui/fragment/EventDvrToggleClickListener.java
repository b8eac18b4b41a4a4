package com.raltatia.ui.fragment;

import android.view.View;

class EventDvrToggleClickListener implements View.OnClickListener{
	
	final ChannelGuideRowListener rowListener;
	
	EventDvrToggleClickListener(final ChannelGuideRowListener rowListener)
	{
		this.rowListener = rowListener;
	}

	/**
	 * Each click switches the row holder to this row's channel.
	 */
	@Override
	public void onClick(final View v) {
		if (rowListener.event != null && !rowListener.event.isCurrent()) {}
		rowListener.holder.changeChannel(rowListener.channel);
	}
}
