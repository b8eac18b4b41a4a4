/*
 * Handles a failed cancel-recording request from the guide's record toggle by logging the Volley
 * error under the guide fragment's tag and showing a communication-error toast.
 */
package com.raltatia.ui.fragment;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltatia.ui.R;
import com.raltatia.ui.helper.Utils;

class DvrCancelErrorListener implements Response.ErrorListener{
	
	/**
	 * Used only to walk from the row to its holder, adapter and fragment for the activity and
	 * string resources.
	 */
	final EventDvrToggleClickListener clickListener;

	DvrCancelErrorListener(final EventDvrToggleClickListener clickListener)
	{
		this.clickListener = clickListener;
	}

	@Override
	public void onErrorResponse(final VolleyError error) {
		Log.e(ChannelGuideFragment.TAG, error.getMessage(), error);
		Utils.showRecordingToast(clickListener.rowListener.holder.adapter.fragment.getActivity(), clickListener.rowListener.holder.adapter.fragment.getString(R.string.communication_error_details), false);
	}
	
}
