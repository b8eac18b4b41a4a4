/*
 * Handles the JSON reply to a schedule-recording request sent by EventDvrToggleClickListener. A
 * body status of 200 marks the event pending in memory and in the content provider's DVR table. It
 * then re-selects the event so the guide redraws it, toasts the recording's start day and time and
 * closes the details popup. Status 403 toasts either a DVR-limit message or the server's reason,
 * and other statuses toast a "status. title: reason" line. A malformed body is logged and reported
 * as a JSON error.
 */
package com.raltatia.ui.fragment;

import android.content.ContentValues;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.raltatia.ui.R;
import com.raltatia.ui.guide.ChannelGuideContentProvider;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.model.EventDvrStatus;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

class DvrScheduleResponseListener implements Response.Listener<JSONObject>{
	
	final EventDvrToggleClickListener clickListener;

	DvrScheduleResponseListener(final EventDvrToggleClickListener clickListener)
	{
		this.clickListener = clickListener;
	}

	@Override
	public void onResponse(final JSONObject response) {
		try {
			final int status = response.getInt("status");
			if (status == 200)
			{
				clickListener.rowListener.event.setDvrStatus(EventDvrStatus.PENDING);
				// Any existing DVR row for this event id is deleted before the insert, so
				// scheduling again does not leave a second row from this path.
				clickListener.rowListener.holder.adapter.fragment.getActivity().getContentResolver()
					.delete(ChannelGuideContentProvider.CONTENT_URI_DVRS.buildUpon().appendEncodedPath(String.valueOf(clickListener.rowListener.event.getId())).build(), null, null);
				final ContentValues values = new ContentValues();
				// The provider row stores the event id as a string together with the literal
				// "pending" status.
				values.put("event_id", String.valueOf(clickListener.rowListener.event.getId()));
				values.put("status", "pending");
				clickListener.rowListener.holder.adapter.fragment.getActivity().getContentResolver().insert(ChannelGuideContentProvider.CONTENT_URI_DVRS, values);
				
				clickListener.rowListener.holder.adapter.mChannelGuideSelectedEventListener
					.channelGuideSelected(clickListener.rowListener.channel, clickListener.rowListener.event
							, clickListener.rowListener.start, clickListener.rowListener.end, clickListener.rowListener.holder.mPosition, clickListener.rowListener.eventContainer); 
				
				// start is in seconds, so it is multiplied by 1000 to get the milliseconds
				// SimpleDateFormat takes. The long literal makes that product a long, and both
				// formatters use the default locale and time zone.
				Utils.showRecordingToast(clickListener.rowListener.holder.adapter.fragment.getActivity(), clickListener.rowListener.holder.adapter.fragment.getString(R.string.guide_recording_setup
						, new SimpleDateFormat("E L/d").format(clickListener.rowListener.start * 1000L)
						, new SimpleDateFormat("hh:mm a").format(clickListener.rowListener.start * 1000L)), true);
				clickListener.rowListener.holder.adapter.fragment.mPopupEventDetailsViewHolder.mPopupEventCloseButton.performClick();
			}
			else if (status == 403)
			{
				// The limit case is matched on the exact reason text; any other 403 reason is
				// shown as the server sent it.
				if (response.getString("reason").equals("The user reached the DVR limit"))
					Utils.showRecordingToast(clickListener.rowListener.holder.adapter.fragment.getActivity(), clickListener.rowListener.holder.adapter.fragment.getString(R.string.dvr_library_limit_reached), false);
				else
					Utils.showRecordingToast(clickListener.rowListener.holder.adapter.fragment.getActivity(), response.getString("reason"), false);
			}
			else
			{
				// Uses the same "status. title: reason" form as the cancel path; a missing field
				// throws into the catch.
				String error = response.getString("status");
				error += ". " + response.getString("title");
				error += ": " + response.getString("reason");
				Utils.showRecordingToast(clickListener.rowListener.holder.adapter.fragment.getActivity(), error, false);
			}
		} catch (JSONException e) {
			// Falls back to toString when the exception carries no message.
			Log.e(ChannelGuideFragment.TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString(), e);
			Utils.showRecordingToast(clickListener.rowListener.holder.adapter.fragment.getActivity(), clickListener.rowListener.holder.adapter.fragment.getString(R.string.json_error_message), false);
		}
	}
}
