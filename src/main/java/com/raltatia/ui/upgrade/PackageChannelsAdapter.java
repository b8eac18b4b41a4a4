package com.raltatia.ui.upgrade;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.raltatia.ui.R;
import com.raltatia.ui.model.Channel;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of channel thumbnails. Stable IDs are on and each item's ID is its channel ID, so a channel
 * ID should appear at most once in the list.
 */
public class PackageChannelsAdapter extends RecyclerView.Adapter<PackageChannelsAdapter.ViewHolder> {

	// Wrapped Activity
    private Activity mActivity;

	// Wrapped channels list
	private final List<Channel> mChannels;

	/*
    View Holder for package channel thumbnails
    */
	public class ViewHolder extends RecyclerView.ViewHolder {

		// View Holder members
		public ImageView mChannelImage;

		public ViewHolder(View view) {
			super(view);

			// view holder initialization
			mChannelImage = (ImageView) view.findViewById(R.id.channel_image);
		}
	}

	/**
	 * Default Constructor
	 * @param activity Host activity instance
	 */
    public PackageChannelsAdapter(Activity activity) {
        mActivity = activity;

		// wrapped channels list
		mChannels = new ArrayList<>();

		// enable object IDs
		setHasStableIds(true);
    }

	/**
	 * Method adds a single channel to channels list
     * @param channel Channel instance
	 */
	public void addItem(Channel channel) {
		// Append channel to data set
		mChannels.add(channel);

		// Notify inserted position
		notifyItemInserted(mChannels.size() - 1);
	}

	/**
	 * Method clears channels list
	 */
	public void clear() {
		// Every position goes away at once, so a full data-set change is signalled instead of
		// per-item removals.
		mChannels.clear();

		// Notify items have been changed
		notifyDataSetChanged();
	}

	/**
	 * View Holder creation method
	 * @param parent Parent view holder
	 * @param viewType View type
	 * @return ViewHolder instance for a channel item
	 */
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Create view
		View view = LayoutInflater.from(this.mActivity).inflate(R.layout.package_channels_grid_item, parent, false);

		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {

		// Extract item
		Channel channel = mChannels.get(position);

		// Load channel thumbnail
		Glide.with(mActivity).load(channel.getImageUrl()).centerCrop().into(holder.mChannelImage);
	}

	@Override
	public int getItemCount() {
		return mChannels.size();
	}

	@Override
	public long getItemId(int position) {
		// The stable ID comes from the channel ID. RecyclerView uses it to match existing views to
		// channels across data changes.
		return mChannels.get(position).getId();
	}
}
