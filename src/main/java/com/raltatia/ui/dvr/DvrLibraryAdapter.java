package com.raltatia.ui.dvr;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.raltatia.ui.R;
import com.raltatia.ui.model.Dvr;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Keeps three parallel lists indexed by adapter position: the dvr, its focus listener and its
 * click listener. They must always have the same length and order, so an item's listeners sit at
 * the same index as the item.
 */
public class DvrLibraryAdapter extends RecyclerView.Adapter<DvrLibraryAdapter.ViewHolder> {

    /**
     * Hold the views of a dvr library grid item
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView mDvrItemTitle;

        public ImageView mDvrItemImage;

        public TextView mDvrItemDetails;

        public ProgressBar mDvrItemProgress;

        public ViewHolder(View v) {
            super(v);

            // TextView of dvr title
            mDvrItemTitle = (TextView)v.findViewById(R.id.dvr_item_title);

            // ImageView of dvr image url
            mDvrItemImage = (ImageView)v.findViewById(R.id.dvr_item_image);

            // TextView of dvr details
            mDvrItemDetails = (TextView)v.findViewById(R.id.dvr_item_details);

            // ProgressBar of dvr progress
            mDvrItemProgress = (ProgressBar)v.findViewById(R.id.recording_progress);
        }

    }

    // Store a reference to the Activity that uses the adapter
    private Activity mActivity;

    // Store all the dvrs
    private final List<Dvr> mItems;

    // Store all focus change listeners of dvrs
    private final List<View.OnFocusChangeListener> mFocusChangeListeners;

    // Store all click listeners of dvrs
    private final List<View.OnClickListener> mOnClickListeners;

    /**
     * Create constructor
     */
    public DvrLibraryAdapter(Activity activity) {
        mActivity = activity;
        mItems = new ArrayList<>();
        mFocusChangeListeners = new ArrayList<>();
        mOnClickListeners = new ArrayList<>();
        // Stable ids come from getItemId, which uses the event id, so two dvrs of the same event
        // would report the same id.
        setHasStableIds(true);
    }

    /**
     * Add a new dvr item in the adapter
     */
    public void addItem(Dvr item, View.OnFocusChangeListener focusChangeListener, View.OnClickListener onClickListener) {
        // addItem is the only way in, and it appends to all three lists together, which keeps them
        // aligned.
        mItems.add(item);
        mFocusChangeListeners.add(focusChangeListener);
        mOnClickListeners.add(onClickListener);
        // New items are always appended, so only the last position is announced as inserted.
        notifyItemInserted(mItems.size() - 1);
    }

    /**
     * Clear the adapter
     */
    public void clear() {
        mItems.clear();
        mFocusChangeListeners.clear();
        mOnClickListeners.clear();
        // Everything is removed at once, so a full refresh is announced instead of per-item
        // removals.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view of dvr item
        return new ViewHolder((LayoutInflater.from(mActivity)).inflate(R.layout.dvr_library_grid_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Get the a dvr item from the backing dataset
        Dvr current = mItems.get(position);

        // Update the title of dvr item
        holder.mDvrItemTitle.setText(current.getEvent().getName());

        // Loading the image thumbnail of dvr item using glide library
        Glide.with(mActivity).load(current.getImageUrl()).centerCrop().into(holder.mDvrItemImage);

        // Update the details of dvr item
        StringBuilder details = new StringBuilder();

        Date start;

        Date end;

        // Event start and duration are in seconds, so they are multiplied by 1000L to get the
        // milliseconds Date expects. Any status other than these four leaves the details empty.
        switch (current.getStatus()) {

            case PENDING:
            case FAILED:

                // Get the start date of event
                start = new Date(current.getEvent().getStart() * 1000L);

                // Get the end date of event
                end = new Date((current.getEvent().getStart() + current.getEvent().getDuration()) * 1000L);

                // Get the date formatted of event
                details.append(new SimpleDateFormat("E L/d").format(start));

                // Date and times, e.g. "Tue 3/7 | 08:00 PM - 09:30 PM"; "hh:mm a" is a 12-hour
                // clock with an AM/PM marker.
                details.append(" | ");

                // Get the time formatted of event
                details.append(new SimpleDateFormat("hh:mm a").format(start));

                details.append(" - ");

                details.append(new SimpleDateFormat("hh:mm a").format(end));

                holder.mDvrItemProgress.setVisibility(View.GONE);

                break;

            case RECORDING:

                // Get the start date of event
                start = new Date(current.getEvent().getStart() * 1000L);

                // Get the end date of event
                end = new Date((current.getEvent().getStart() + current.getEvent().getDuration()) * 1000L);

                // Get the time formatted of event
                details.append(new SimpleDateFormat("hh:mm a").format(start));

                details.append(" - ");

                details.append(new SimpleDateFormat("hh:mm a").format(end));

                // Calculate the progress recording
                Date now = new Date();

                // This is long integer division, so the value is already whole before floor.
                // Example: start 0, end 3,600,000 ms, now 900,000 ms gives 25. Before the start it
                // is negative and after the end it is above 100. A zero duration divides by zero.
                double progress = Math.floor(((now.getTime() - start.getTime()) * 100L) / (end.getTime() - start.getTime()));

                holder.mDvrItemProgress.setProgress((int)progress);

                holder.mDvrItemProgress.setVisibility(View.VISIBLE);

                break;

            // A ready recording shows its date and the recorded video's own duration; one whose
            // video is missing (loaded without failOnVideoRetrieveException) shows its date only.
            case READY:

                // Get the start date of event
                start = new Date(current.getEvent().getStart() * 1000L);

                // Get the date formatted of event
                details.append(new SimpleDateFormat("E L/d").format(start));

                if (current.getVideo() != null) {
                    details.append(" | ");

                    // Get the duration formatted of the recorded video
                    details.append(current.getVideo().getDurationFormatted());
                }

                holder.mDvrItemProgress.setVisibility(View.GONE);

                break;

            default:
                break;

        }

        // Always set, even when empty, so a recycled holder never keeps the previous item's text.
        // The listeners below are taken from the same position as the item.
        holder.mDvrItemDetails.setText(details.toString());

        // Get a reference to focus change listener of dvr item
        View.OnFocusChangeListener focusListener = mFocusChangeListeners.get(position);

        // Set the focus change listener in dvr library grid item
        holder.itemView.setOnFocusChangeListener(focusListener);

        // Get a reference to click listener of dvr
        View.OnClickListener clickListener = mOnClickListeners.get(position);

        // Set the click listener in dvr library grid item
        holder.itemView.setOnClickListener(clickListener);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public long getItemId(int position) {
        Dvr item = mItems.get(position);
        // The event id is the stable id promised in the constructor.
        return item.getEvent().getId();
    }

}
