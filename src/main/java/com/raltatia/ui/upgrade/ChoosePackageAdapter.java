/*
 * Binds package cards for a RecyclerView. Three parallel lists hold, by position, the package, its
 * focus listener and its click listener, and they stay the same length because addItem and clear
 * change all three together. Each bound card shows the name, description and price, plus a nested
 * four-column grid filled by a new PackageChannelsAdapter with that package's channels.
 */
package com.raltatia.ui.upgrade;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltatia.ui.R;
import com.raltatia.ui.channel.ChannelSpaceItemDecoration;
import com.raltatia.ui.model.Channel;
import com.raltatia.ui.model.Package;
import com.raltatia.ui.video.GridLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class ChoosePackageAdapter extends RecyclerView.Adapter<ChoosePackageAdapter.ViewHolder> {

    /**
     * Index i of mPackages, mFocusChangeListeners and mOnClickListeners all belong to the same
     * card.
     */
    private final List<Package> mPackages;
    private final List<View.OnFocusChangeListener> mFocusChangeListeners;
    private final List<View.OnClickListener> mOnClickListeners;
    private Activity mActivity;

    public ChoosePackageAdapter(Activity activity){
        mActivity = activity;
        mPackages = new ArrayList<>();
        mFocusChangeListeners = new ArrayList<>();
        mOnClickListeners = new ArrayList<>();
    }

    /**
     * Either listener may be null, and it is then set on the row as null. Only the newly appended
     * position is announced to the RecyclerView.
     */
    public void addItem(Package item, View.OnFocusChangeListener focusChangeListener, View.OnClickListener onClickListener) {
        mPackages.add(item);
        mFocusChangeListeners.add(focusChangeListener);
        mOnClickListeners.add(onClickListener);
        notifyItemInserted(mPackages.size() - 1);
    }

    /**
     * The whole list is cleared at once, so a full data-set change is reported instead of per-item
     * removals.
     */
    public void clear(){
        mPackages.clear();
        mFocusChangeListeners.clear();
        mOnClickListeners.clear();
        notifyDataSetChanged();
    }

    /**
     * Each holder builds its channel grid once, with 4 columns and spacing from a dimension
     * resource. onBindViewHolder only swaps in a new adapter.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView mPackageTitle;
        public TextView mPackagePrice;
        public TextView mPackageDescription;
        public RecyclerView mPackageChannels;

        public ViewHolder(View itemView) {
            super(itemView);
            this.mPackageTitle = (TextView) itemView.findViewById(R.id.package_title);
            this.mPackagePrice = (TextView) itemView.findViewById(R.id.package_price);
            this.mPackageDescription = (TextView) itemView.findViewById(R.id.package_description);
            this.mPackageChannels = (RecyclerView) itemView.findViewById(R.id.package_channels);
            GridLayoutManager manager = new GridLayoutManager(mActivity, 4);
            mPackageChannels.setLayoutManager(manager);
            // The dimension is read as a float and truncated to whole pixels, so 12.7 becomes 12.
            mPackageChannels.addItemDecoration(new ChannelSpaceItemDecoration((int) mActivity.getResources().getDimension(R.dimen.package_channels_grid_spacing)));
            mPackageChannels.setHasFixedSize(true);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.packages_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Package current = mPackages.get(position);

        holder.mPackageTitle.setText(current.getName());
        String description = current.getDescription();
        if(description != null && !description.isEmpty()) {
            holder.mPackageDescription.setText(description);
        }
        // String.valueOf on the double price gives, for example, "9.9" for 9.9 and "10.0" for 10.
        holder.mPackagePrice.setText(String.valueOf(current.getPrice()));

        View.OnFocusChangeListener focusChangeListener = mFocusChangeListeners.get(position);
        holder.itemView.setOnFocusChangeListener(focusChangeListener);

        View.OnClickListener clickListener = mOnClickListeners.get(position);
        holder.itemView.setOnClickListener(clickListener);

        // Every bind creates a new channel adapter, so a recycled holder never shows the channels
        // of the package it showed before.
        PackageChannelsAdapter adapter = new PackageChannelsAdapter(mActivity);
        List<Channel> channels = current.getChannels();
        if(channels.size() > 0) {
            for (Channel item : channels) {
                adapter.addItem(item);
            }
        }
        holder.mPackageChannels.setAdapter(adapter);
    }

    @Override
    public int getItemCount() {
        return mPackages.size();
    }

    /**
     * Used by the fragment's click listener to map a clicked child's position back to its package.
     * Positions outside 0 to getItemCount() - 1 throw from List.get.
     */
    public Package getItem(int location) {
        return mPackages.get(location);
    }
}
