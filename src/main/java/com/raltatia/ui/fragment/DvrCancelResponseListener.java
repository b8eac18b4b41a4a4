/*
 * Handles the JSON reply to a cancel-recording request sent by EventDvrToggleClickListener. A body
 * status of 200 clears the event's recording state in memory and in the content provider's DVR
 * table. It then re-selects the event so the guide redraws it, toasts the cancellation and closes
 * the details popup. Any other status is shown as a toast built from the body's fields, and a
 * malformed body is logged and reported as a JSON error.
 */
package com.raltatia.ui.fragment;

import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.raltatia.ui.R;
import com.raltatia.ui.guide.ChannelGuideContentProvider;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.model.EventDvrStatus;

import org.json.JSONException;
import org.json.JSONObject;

class DvrCancelResponseListener implements Response.Listener<JSONObject>{
	
	final EventDvrToggleClickListener clickListener;

	DvrCancelResponseListener(final EventDvrToggleClickListener clickListener)
	{
		this.clickListener = clickListener;
	}

	@Override
	public void onResponse(final JSONObject response) {
		try {
			final int status = response.getInt("status");
			// Success is judged by the status field inside the JSON body, not by the transport
			// result.
			if (status == 200)
			{
				clickListener.rowListener.event.setDvrStatus(EventDvrStatus.NONE);
				// Deleting the DVR row keyed by the event id keeps the stored recording state in
				// step with the NONE just set.
				clickListener.rowListener.holder.adapter.fragment.getActivity().getContentResolver()
					.delete(ChannelGuideContentProvider.CONTENT_URI_DVRS.buildUpon().appendEncodedPath(String.valueOf(clickListener.rowListener.event.getId())).build(), null, null);
				
				clickListener.rowListener.holder.adapter.mChannelGuideSelectedEventListener
					.channelGuideSelected(clickListener.rowListener.channel, clickListener.rowListener.event
							, clickListener.rowListener.start, clickListener.rowListener.end, clickListener.rowListener.holder.mPosition, clickListener.rowListener.eventContainer);
				Utils.showRecordingToast(clickListener.rowListener.holder.adapter.fragment.getActivity(), clickListener.rowListener.holder.adapter.fragment.getString(R.string.guide_recording_cancelled), false);
				clickListener.rowListener.holder.adapter.fragment.mPopupEventDetailsViewHolder.mPopupEventCloseButton.performClick();
			}
			else
			{
				// For status 404, title "Not Found" and reason "gone", the toast reads "404. Not
				// Found: gone". A missing field throws and lands in the catch below.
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
