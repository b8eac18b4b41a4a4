/*
 * Feeds the package details grid from a flat list of items, each pairing a Channel, or null, with
 * a view type. Channel items inflate package_details_channel_item and load the channel's
 * thumbnail. Blank items inflate package_details_blank_item and are shown just as inflated,
 * filling grid cells where a channel list has run out. Items are only appended, with one
 * notifyItemInserted per item, or cleared all at once. The caller chooses the order, and the
 * grid's layout manager turns that order into positions.
 */
package com.raltatia.ui.upgrade;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.raltatia.ui.R;
import com.raltatia.ui.model.Channel;

import java.util.ArrayList;
import java.util.List;

public class PackageDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // view types
    private static final int VIEW_TYPE_CHANNEL = 1;
    /**
     * The view type stored with each item is what getItemViewType returns, and it decides which
     * holder onCreateViewHolder builds.
     */
    private static final int VIEW_TYPE_BLANK = 2;

    // context activity
    private AppCompatActivity mActivity;

    // wrapped items list
    private final List<PackageDetailsItem> mItems;

    /******************************************************************************/
    /*
    * CHANNEL VIEW HOLDER
    *
    * Maintains the UI of a Channel Item
    * */
    /******************************************************************************/
    public static class ChannelViewHolder extends RecyclerView.ViewHolder {

        // UI elements
        public ImageView mChannelImage;

        public ChannelViewHolder(View view) {
            super(view);

            // UI elements initialization
            mChannelImage = (ImageView) view.findViewById(R.id.image);
        }

        /**
         * Inflates without attaching to the parent, because RecyclerView adds the view itself.
         */
        public static ChannelViewHolder create(Context context, ViewGroup parent) {
            return new ChannelViewHolder(LayoutInflater.from(context)
                    .inflate(R.layout.package_details_channel_item, parent, false));
        }

        public static void bind(Context context, ChannelViewHolder holder, Channel channel) {
            // load channel thumbnail
            String channelThumbnailUrl = channel.getImageUrl();
            // A null URL, or one whose path contains "defaults/", shows the bundled default
            // drawable instead of loading through Glide; setting it explicitly also replaces any
            // image left from the holder's previous channel.
            if (null == channelThumbnailUrl || channelThumbnailUrl.contains("defaults/")) {
                // exchange currently visible channel thumbnail with default image
                holder.mChannelImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.video_library_default));
            } else {
                // centerCrop fills the image view and cuts off whatever overflows it.
                Glide.with(context).load(channel.getImageUrl()).centerCrop().into(holder.mChannelImage);
            }
        }
    }

    /******************************************************************************/
    /*
        * BLANK VIEW HOLDER
        * */
    /******************************************************************************/
    public static class BlankViewHolder extends RecyclerView.ViewHolder {

        // UI elements
        public TextView mNetworkTitle;
        public ImageView mNetworkImage;

        public BlankViewHolder(View view) {
            super(view);

            // UI elements initialization
            mNetworkTitle = (TextView) view.findViewById(R.id.network_title);
            mNetworkImage = (ImageView) view.findViewById(R.id.network_image);
        }

        public static BlankViewHolder create(Context context, ViewGroup parent) {
            return new BlankViewHolder(LayoutInflater.from(context)
                    .inflate(R.layout.package_details_blank_item, parent, false));
        }
    }

    /**
     * Adapter constructor
     *
     * @param activity instance wrapped in the adapter
     */
    public PackageDetailsAdapter(AppCompatActivity activity) {
        // receive activity
        mActivity = activity;

        // init items list
        mItems = new ArrayList<PackageDetailsItem>();
    }

    /**
     * Adds a channel to the items list.
     *
     * @param channel Channel instance
     */
    public void addChannel(Channel channel, View.OnFocusChangeListener focusChangeListener) {
        // The item keeps the channel in its object field, which onBindViewHolder casts back to
        // Channel.
        PackageDetailsItem item = new PackageDetailsItem(channel, VIEW_TYPE_CHANNEL);
        mItems.add(item);
        notifyItemInserted(mItems.size() - 1);
    }

    /**
     * Adds a blank image to list.
     */
    public void addBlank() {
        // The null object is never read, because blank items are not bound.
        PackageDetailsItem item = new PackageDetailsItem(null, VIEW_TYPE_BLANK);
        mItems.add(item);
        notifyItemInserted(mItems.size() - 1);
    }

    /**
     * Method clears the items list.
     */
    public void clear() {
        mItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The index must be within the list; ArrayList.get throws IndexOutOfBoundsException
        // otherwise.
        return mItems.get(position).viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        switch (viewType) {
            case VIEW_TYPE_CHANNEL:
                viewHolder = ChannelViewHolder.create(mActivity, parent);
                break;
            case VIEW_TYPE_BLANK:
                viewHolder = BlankViewHolder.create(mActivity, parent);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only channel items need binding; a recycled blank holder has no data to refresh.
        switch (getItemViewType(position)) {
            case VIEW_TYPE_CHANNEL:
                final Channel item = (Channel) mItems.get(position).object;
                ChannelViewHolder.bind(mActivity, (ChannelViewHolder) holder, item);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }
}
