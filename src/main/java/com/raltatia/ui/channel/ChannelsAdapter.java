/*
 * Feeds a RecyclerView grid of channel cards, where each card pairs a Channel with its own focus
 * and click listener. Callers fill the grid with addItem, which appends to three parallel lists,
 * and reset it with clear. onBindViewHolder reads all three lists at the same position, loads the
 * channel image through Glide and shows one type label. Item ids come from each channel's id,
 * because stable ids are turned on.
 */
package com.raltatia.ui.channel;

import android.app.Activity;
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

/**
 * Note: one View.OnFocusChangeListener and one View.OnClickListener per item.
 */
public class ChannelsAdapter extends RecyclerView.Adapter<ChannelsAdapter.ViewHolder> {

    /**
     * These three lists are parallel: index i in each belongs to the same card, so they must only
     * change together, as addItem and clear do.
     */
    private final List<Channel> mItems;
    private final List<View.OnFocusChangeListener> mFocusChangeListeners;
    private final List<View.OnClickListener> mOnClickListeners;

    /**
     * Used as the context for inflating item layouts and for Glide image loads.
     */
    private Activity mActivity;

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mChannelTitle;
        public ImageView mChannelImage;
        public TextView mChannelDescription;
        public TextView mChannelTypeLive;
        public TextView mChannelTypeRadio;
        public TextView mChannelTypeCatchUp;
        public TextView mChannelTypeTve;
        public TextView mChannelTypeSling;
        
        public ViewHolder(View itemView) {
            super(itemView);
            mChannelTitle = (TextView) itemView.findViewById(R.id.channel_title);
            mChannelImage = (ImageView) itemView.findViewById(R.id.channel_image);
            mChannelDescription = (TextView) itemView.findViewById(R.id.channel_description);

            mChannelTypeLive = (TextView) itemView.findViewById(R.id.selected_label_live);
            mChannelTypeRadio = (TextView) itemView.findViewById(R.id.selected_label_radio);
            mChannelTypeCatchUp = (TextView) itemView.findViewById(R.id.selected_label_catchup_tv);
            mChannelTypeTve = (TextView) itemView.findViewById(R.id.selected_label_tve);
            mChannelTypeSling = (TextView) itemView.findViewById(R.id.selected_label_sling);
        }

    }

    public ChannelsAdapter(Activity activity) {
        mActivity = activity;
        mItems = new ArrayList<>();
        mFocusChangeListeners = new ArrayList<>();
        mOnClickListeners = new ArrayList<>();
        // With stable ids on, getItemId must give each item a distinct value, so two channels with
        // the same id would be treated as one item.
        setHasStableIds(true);
    }

    public void addItem(Channel item, View.OnFocusChangeListener focusChangeListener, View.OnClickListener onClickListener) {
        mItems.add(item);
        mFocusChangeListeners.add(focusChangeListener);
        mOnClickListeners.add(onClickListener);
        // The new item sits at the last index, so the third addItem call notifies position 2.
        notifyItemInserted(mItems.size() - 1);
    }

    public void clear() {
        mItems.clear();
        mFocusChangeListeners.clear();
        mOnClickListeners.clear();

        // The whole set is notified because every position is removed at once.
        notifyDataSetChanged();
    }

    @Override
    public ChannelsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View view = LayoutInflater.from(mActivity).inflate(R.layout.channel_list_grid_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Channel current = mItems.get(position);
        holder.mChannelTitle.setText(current.getName());
        Glide.with(mActivity).load(current.getImageUrl()).centerCrop().into(holder.mChannelImage);
        holder.mChannelDescription.setText(current.getFormattedNumber());

        // Listeners are set on every bind because a recycled holder still carries the listeners of
        // the item it showed last.
        View.OnFocusChangeListener focusChangeListener = mFocusChangeListeners.get(position);
        holder.itemView.setOnFocusChangeListener(focusChangeListener);

        View.OnClickListener clickListener = mOnClickListeners.get(position);
        holder.itemView.setOnClickListener(clickListener);

        // The checks run in the order radio, TV Everywhere, Sling, catch-up, so a channel flagged
        // as more than one type shows only the first match. A channel with none of these flags
        // shows the live label. Every branch sets all five labels because a recycled holder keeps
        // the visibility from its earlier item.
        if(current.isRadio()){
            holder.mChannelTypeLive.setVisibility(View.GONE);
            holder.mChannelTypeRadio.setVisibility(View.VISIBLE);
            holder.mChannelTypeTve.setVisibility(View.GONE);
            holder.mChannelTypeCatchUp.setVisibility(View.GONE);
            holder.mChannelTypeSling.setVisibility(View.GONE);
        } else if(current.isTvEverywhere()){
            holder.mChannelTypeLive.setVisibility(View.GONE);
            holder.mChannelTypeRadio.setVisibility(View.GONE);
            holder.mChannelTypeTve.setVisibility(View.VISIBLE);
            holder.mChannelTypeCatchUp.setVisibility(View.GONE);
            holder.mChannelTypeSling.setVisibility(View.GONE);
        } else if (current.isSling()) {
            holder.mChannelTypeLive.setVisibility(View.GONE);
            holder.mChannelTypeRadio.setVisibility(View.GONE);
            holder.mChannelTypeTve.setVisibility(View.GONE);
            holder.mChannelTypeCatchUp.setVisibility(View.GONE);
            holder.mChannelTypeSling.setVisibility(View.VISIBLE);
        } else if (current.isCatchUpTv()) {
            holder.mChannelTypeLive.setVisibility(View.GONE);
            holder.mChannelTypeRadio.setVisibility(View.GONE);
            holder.mChannelTypeTve.setVisibility(View.GONE);
            holder.mChannelTypeCatchUp.setVisibility(View.VISIBLE);
            holder.mChannelTypeSling.setVisibility(View.GONE);
        } else {
            holder.mChannelTypeLive.setVisibility(View.VISIBLE);
            holder.mChannelTypeRadio.setVisibility(View.GONE);
            holder.mChannelTypeTve.setVisibility(View.GONE);
            holder.mChannelTypeCatchUp.setVisibility(View.GONE);
            holder.mChannelTypeSling.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public long getItemId(int position) {
        // A position outside the list throws, as it does in onBindViewHolder.
        return mItems.get(position).getId();
    }
}
