package com.raltatia.ui.fragment;

import android.view.View;

import com.raltatia.ui.backend.Api;
import com.raltatia.ui.model.EventDvrStatus;

class EventDvrToggleClickListener implements View.OnClickListener{
	
	final ChannelGuideRowListener rowListener;
	
	EventDvrToggleClickListener(final ChannelGuideRowListener rowListener)
	{
		this.rowListener = rowListener;
	}

	/**
	 * A click on an event that is not airing schedules its recording, or cancels the recording
	 * while it is pending; any other click switches the row holder to this row's channel.
	 */
	@Override
	public void onClick(final View v) {
		if (rowListener.event != null && !rowListener.event.isCurrent()) {
			if (rowListener.event.getDvrStatus() == EventDvrStatus.PENDING) {
				Api.getInstance(v.getContext()).deleteDvr(rowListener.event.getId(), new DvrCancelResponseListener(this), new DvrCancelErrorListener(this));
			} else {
				Api.getInstance(v.getContext()).scheduleDvr(rowListener.event.getId(), new DvrScheduleResponseListener(this), new DvrScheduleErrorListener(this));
			}
			return;
		}
		rowListener.holder.changeChannel(rowListener.channel);
	}
}
