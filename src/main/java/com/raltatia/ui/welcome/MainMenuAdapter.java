/*
 * Feeds a RecyclerView of menu rows from a list of MainMenuItem, binding each row's title, icon
 * and click listener. Each ViewHolder installs two listeners. A focus listener swaps the title
 * between two text sizes, marks the row selected and plays a 300 ms fade-and-scale animation. A
 * key listener throttles left and right D-pad presses. The throttle timestamps, the attached
 * RecyclerView and a one-time height flag are adapter fields, so every row shares them.
 */
package com.raltatia.ui.welcome;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltatia.ui.R;

import java.util.Date;
import java.util.List;

class MainMenuAdapter extends RecyclerView.Adapter<MainMenuAdapter.ViewHolder> {

    private Context mContext;
    private List<MainMenuItem> mItems;

    /**
     * Set once the list's height is pinned and never reset, so the pin happens once per adapter.
     */
    private boolean mFixedHeightSet = false;

    private RecyclerView mRecyclerView;

    /**
     * Times in milliseconds of the last accepted right and left presses; -1 means none yet, so the
     * first press always passes.
     */
    private long mPreviousRight = -1;
    private long mPreviousLeft = -1;

    MainMenuAdapter(Context context, List<MainMenuItem> items) {
        mContext = context;
        mItems = items;
    }

    /**
     * The adapter reads this list directly, so later edits to it show only after another notify.
     */
    public void setItems(List<MainMenuItem> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.main_menu_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MainMenuItem item = mItems.get(position);

        holder.title.setText(item.getTitle());

        // An icon or a click listener that the item lacks is cleared, so a recycled holder keeps
        // none of another item's.
        int icon = item.getIcon();
        if (icon != 0) {
            holder.icon.setImageResource(icon);
        } else {
            holder.icon.setImageDrawable(null);
        }

        View.OnClickListener onClickListener = item.getOnClickListener();
        if (onClickListener != null) {
            holder.itemView.setOnClickListener(onClickListener);
        } else {
            holder.itemView.setOnClickListener(null);
        }

        // Resets the unfocused size and selection because a recycled holder may still show the
        // focused state of its previous item.
        holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.main_menu_item_text_size));
        holder.itemView.setSelected(false);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        ImageView icon;

        public ViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.title);
            icon = itemView.findViewById(R.id.icon);

            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.main_menu_item_text_size));

            // Focus gain starts the row at 0.516393443 scale and grows it to full size. Focus loss
            // starts it at 1.516393443 and shrinks it back. Both also fade in from transparent.
            itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.main_menu_item_text_size_focused));
                        view.setSelected(true);

                        // Measuring again after setSelected lets a layout that sizes itself from
                        // isSelected pick up its new width.
                        view.requestLayout();
                        view.setAlpha(0.0f);

                        view.setScaleX(0.516393443f);
                        view.setScaleY(0.516393443f);
                        view.animate().withLayer().alpha(1.0f).scaleX(1.0f).scaleY(1.0f).setDuration(300).start();
                    } else {
                        // Pins the list to its current pixel height so it stops following its
                        // rows' measured sizes; the cast requires the list's parent to be a
                        // FrameLayout. Until onAttachedToRecyclerView has stored the list, this
                        // step is skipped and retried on a later focus loss.
                        if (mRecyclerView != null && !mFixedHeightSet) {
                            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mRecyclerView.getLayoutParams();
                            params.height = mRecyclerView.getHeight();
                            mRecyclerView.setLayoutParams(params);

                            mFixedHeightSet = true;
                        }
                        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.main_menu_item_text_size));
                        view.setSelected(false);

                        view.requestLayout();
                        view.setAlpha(0.0f);

                        view.setScaleX(1.516393443f);
                        view.setScaleY(1.516393443f);
                        view.animate().withLayer().alpha(1.0f).scaleX(1.0f).scaleY(1.0f).setDuration(300).start();
                    }
                }
            });

            // The timestamps are shared, so a press on one row also blocks a quick press on
            // another. Returning true consumes the key so focus does not move. A dropped press
            // keeps the old timestamp: presses at 1000, 1200 and 1350 ms drop the second and pass
            // the third.
            itemView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
                        long current = new Date().getTime();
                        if (mPreviousRight > -1) {
                            // Ignore the key if the previous press was less than 300ms ago
                            if ((current - mPreviousRight) < 300) {
                                return true;
                            }
                        }
                        mPreviousRight = current;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN) {
                        long current = new Date().getTime();
                        if (mPreviousLeft > -1) {
                            // Ignore the key if the previous press was less than 300ms ago
                            if ((current - mPreviousLeft) < 300) {
                                return true;
                            }
                        }
                        mPreviousLeft = current;
                    }
                    return false;
                }
            });
        }
    }
}
