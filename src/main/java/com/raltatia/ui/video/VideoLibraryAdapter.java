/*
 * Shows a RecyclerView grid that mixes categories, networks and videos, and gives each entry its
 * own focus and click listener. Callers append entries through the add methods. Each add keeps
 * three parallel lists aligned by index and announces only the one new position; clear empties all
 * three together. The integer view type stored with each entry drives all three steps:
 * getItemViewType reports it, onCreateViewHolder uses it to inflate the matching layout, and
 * onBindViewHolder uses it to cast both the holder and the stored object before calling that
 * holder's static bind.
 */
package com.raltatia.ui.video;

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
import com.raltatia.ui.model.Video;
import com.raltatia.ui.model.VideoCategory;

import java.util.ArrayList;
import java.util.List;

public class VideoLibraryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The activity serves both as the context for inflating layouts and as the host that Glide
     * loads images for.
     */
    private AppCompatActivity mActivity;

    /**
     * These three lists always grow and shrink together, so index i in each belongs to the same
     * entry; onBindViewHolder reads all three at the bound position.
     */
    private final List<VideoLibraryItem> mItems;
    private final List<View.OnFocusChangeListener> mFocusChangeListeners;
    private final List<View.OnClickListener> mOnClickListeners;

    public VideoLibraryAdapter(AppCompatActivity activity) {
        mActivity = activity;

        mItems = new ArrayList<>();
        mFocusChangeListeners = new ArrayList<>();
        mOnClickListeners = new ArrayList<>();
    }

    /**
     * Appends a category with view type 1 at the end. For example, with 4 entries already present,
     * the new one lands at position 4, and only that position is announced.
     */
    public void addCategory(VideoCategory category, View.OnFocusChangeListener focusChangeListener, View.OnClickListener onClickListener) {
        mItems.add(new VideoLibraryItem(category, 1));
        mFocusChangeListeners.add(focusChangeListener);
        mOnClickListeners.add(onClickListener);

        notifyItemInserted(mItems.size() - 1);
    }

    /**
     * Appends a video with view type 3, kept aligned with its listeners the same way as in
     * addCategory.
     */
    public void addVideo(Video video, View.OnFocusChangeListener focusChangeListener, View.OnClickListener onClickListener) {
        mItems.add(new VideoLibraryItem(video, 3));
        mFocusChangeListeners.add(focusChangeListener);
        mOnClickListeners.add(onClickListener);

        notifyItemInserted(mItems.size() - 1);
    }

    /**
     * A network is stored as a VideoCategory but with type 2, so NetworkViewHolder binds it rather
     * than CategoryViewHolder, and no video or subcategory count is shown.
     */
    public void addNetwork(VideoCategory network, View.OnFocusChangeListener focusChangeListener, View.OnClickListener onClickListener) {
        mItems.add(new VideoLibraryItem(network, 2));
        mFocusChangeListeners.add(focusChangeListener);
        mOnClickListeners.add(onClickListener);

        notifyItemInserted(mItems.size() - 1);
    }

    /**
     * All three lists are cleared together to keep their indexes aligned; every position goes
     * away, so the whole data set is reported as changed.
     */
    public void clear() {
        mItems.clear();
        mFocusChangeListeners.clear();
        mOnClickListeners.clear();

        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the type fixed when the entry was added, which is 1, 2 or 3 for anything added
        // through this class.
        return mItems.get(position).viewType;
    }

    // View types: 1 = category, 2 = network, 3 = video
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        switch (viewType) {
            case 1:
                viewHolder = CategoryViewHolder.create(mActivity, parent);
                break;
            case 2:
                viewHolder = NetworkViewHolder.create(mActivity, parent);
                break;
            case 3:
                viewHolder = VideoViewHolder.create(mActivity, parent);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The casts below hold because each add method stores the object together with the type
        // that selects its holder and its bind.
        switch (getItemViewType(position)) {
            case 1:
                // The listeners come from the same index as the item, so each tile gets the
                // callbacks passed with it when it was added.
                CategoryViewHolder.bind(mActivity, (CategoryViewHolder) holder, (VideoCategory) mItems.get(position).object, mFocusChangeListeners.get(position), mOnClickListeners.get(position));
                break;
            case 2:
                NetworkViewHolder.bind(mActivity, (NetworkViewHolder) holder, (VideoCategory) mItems.get(position).object, mFocusChangeListeners.get(position), mOnClickListeners.get(position));
                break;
            case 3:
                VideoViewHolder.bind(mActivity, (VideoViewHolder) holder, (Video) mItems.get(position).object, mFocusChangeListeners.get(position), mOnClickListeners.get(position));
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Holds a video tile's title, thumbnail and duration views, looked up once so that recycled
     * tiles skip findViewById on every bind.
     */
    public static class VideoViewHolder extends RecyclerView.ViewHolder {
        public TextView mVideoTitle;
        public ImageView mImageView;
        public TextView mVideoDuration;

        public VideoViewHolder(View itemView) {
            super(itemView);

            mVideoTitle = (TextView) itemView.findViewById(R.id.video_title);
            mImageView = (ImageView) itemView.findViewById(R.id.video_image);
            mVideoDuration = (TextView) itemView.findViewById(R.id.video_duration);
        }

        public static VideoViewHolder create(Context context, ViewGroup parent) {
            // Passing the parent with attachToRoot false gives the tile its layout params while
            // leaving it to the RecyclerView to attach it.
            return new VideoViewHolder(LayoutInflater.from(context).inflate(R.layout.video_library_grid_video, parent, false));
        }

        /**
         * Holders are recycled, so every bind resets the text, the image and both listeners,
         * replacing whatever an earlier entry left on this view.
         */
        public static void bind(AppCompatActivity activity, VideoViewHolder holder, Video item, View.OnFocusChangeListener focusChangeListener, View.OnClickListener onClickListener) {
            holder.mVideoTitle.setText(item.getName());

            // Glide loads the image in the background and scales it with center-crop to fill the
            // thumbnail.
            Glide.with(activity).load(item.getImageUrl()).centerCrop().into(holder.mImageView);

            holder.mVideoDuration.setText(item.getDurationFormatted());

            // The listeners sit on the whole tile rather than on a child view, so focus and clicks
            // apply to the tile as a unit.
            holder.itemView.setOnFocusChangeListener(focusChangeListener);
            holder.itemView.setOnClickListener(onClickListener);
        }
    }

    public static class NetworkViewHolder extends RecyclerView.ViewHolder {
        public TextView mNetworkTitle;
        public ImageView mNetworkImage;

        public NetworkViewHolder(View itemView) {
            super(itemView);

            mNetworkTitle = (TextView) itemView.findViewById(R.id.network_title);
            mNetworkImage = (ImageView) itemView.findViewById(R.id.network_image);
        }

        public static NetworkViewHolder create(Context context, ViewGroup parent) {
            return new NetworkViewHolder(LayoutInflater.from(context).inflate(R.layout.video_library_grid_network, parent, false));
        }

        public static void bind(Context context, NetworkViewHolder holder, VideoCategory item, View.OnFocusChangeListener focusChangeListener, View.OnClickListener onClickListener) {
            holder.mNetworkTitle.setText(item.getName());

            String imageUrl = item.getImageUrl();
            // A null URL, or one containing "defaults/", shows the bundled drawable instead of
            // loading the image from the network.
            if (imageUrl != null && !imageUrl.contains("defaults/")) {
                Glide.with(context).load(imageUrl).centerCrop().into(holder.mNetworkImage);
            } else {
                holder.mNetworkImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.video_library_default));
            }

            holder.itemView.setOnFocusChangeListener(focusChangeListener);
            holder.itemView.setOnClickListener(onClickListener);
        }
    }

    public static class CategoryViewHolder extends RecyclerView.ViewHolder {
        public TextView mCategoryTitle;
        public ImageView mCategoryImage;
        public TextView mCategoryVideoCount;

        public CategoryViewHolder(View itemView) {
            super(itemView);

            mCategoryTitle = (TextView) itemView.findViewById(R.id.category_title);
            mCategoryImage = (ImageView) itemView.findViewById(R.id.category_image);
            mCategoryVideoCount = (TextView) itemView.findViewById(R.id.category_video_count);
        }

        public static CategoryViewHolder create(Context context, ViewGroup parent) {
            return new CategoryViewHolder(LayoutInflater.from(context).inflate(R.layout.video_library_grid_category, parent, false));
        }

        public static void bind(Context context, CategoryViewHolder holder, VideoCategory item, View.OnFocusChangeListener focusChangeListener, View.OnClickListener onClickListener) {
            holder.mCategoryTitle.setText(item.getName());

            String imageUrl = item.getImageUrl();
            if (imageUrl != null && !imageUrl.contains("defaults/")) {
                Glide.with(context).load(imageUrl).centerCrop().into(holder.mCategoryImage);
            } else {
                holder.mCategoryImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.video_library_default));
            }

            // A video count wins over a subcategory count. For example, videoCount 0 and
            // categoryCount 3 picks the subcategory plural with 3, and both at 0 hides the label.
            // VISIBLE is set again in each branch because a recycled holder may still be GONE from
            // an earlier bind.
            if (item.getVideoCount() > 0) {
                holder.mCategoryVideoCount.setText(context.getResources().getQuantityString(R.plurals.category_video_count, item.getVideoCount(), item.getVideoCount()));
                holder.mCategoryVideoCount.setVisibility(View.VISIBLE);
            } else if (item.getCategoryCount() > 0) {
                holder.mCategoryVideoCount.setText(context.getResources().getQuantityString(R.plurals.category_subcategory_count, item.getCategoryCount(), item.getCategoryCount()));
                holder.mCategoryVideoCount.setVisibility(View.VISIBLE);
            } else {
                holder.mCategoryVideoCount.setVisibility(View.GONE);
            }

            holder.itemView.setOnFocusChangeListener(focusChangeListener);
            holder.itemView.setOnClickListener(onClickListener);
        }
    }
}
