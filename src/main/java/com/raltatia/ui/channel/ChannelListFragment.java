/*
 * Shows a four-column grid of every channel from the shared ChannelProvider. A boolean argument
 * picks the mode, OTT channels or social broadcasts, and the mode changes only the labels, the
 * selected tab and the empty-list message. The hosting context must implement both listener
 * interfaces, and onAttach keeps a reference to it as each one. onCreateView reads the mode and
 * sets the header and tabs, and onViewCreated fills the grid and adds the focus and click
 * handlers. Each resume stops the host's media player and calls History.setHistoryChannelList.
 */
package com.raltatia.ui.channel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.raltatia.ui.R;
import com.raltatia.ui.activity.ChannelActivity;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.listener.OnChannelMediaPlayerRequested;
import com.raltatia.ui.listener.OnChannelSelectedListener;
import com.raltatia.ui.model.Channel;
import com.raltatia.ui.model.ChannelProvider;
import com.raltatia.ui.video.GridLayoutManager;

import java.util.List;

public class ChannelListFragment extends Fragment {

    /**
     * Key under which newInstance stores the mode in the arguments Bundle and onCreateView reads
     * it back.
     */
    private static final String USE_SOCIAL_SOURCES = "social_broadcasts";

    /**
     * True means social broadcasts and false means OTT channels; it stays false if the fragment
     * was created without arguments.
     */
    private boolean mSocialBroadcasts = false;
    private RecyclerView mRecyclerView;
    private TextView mAllChannelsTitle;
    private TextView mAllChannelsCounter;
    private TextView mNoChannelsInfo;
    private OnChannelSelectedListener mChannelSelectedListener;
    private OnChannelMediaPlayerRequested mOnChannelMediaPlayerRequestedListener;

    /**
     * Stores the mode in the arguments rather than a field, so it is still there when the
     * framework recreates the fragment.
     */
    public static ChannelListFragment newInstance(boolean useSocialSources) {
        final ChannelListFragment fragment = new ChannelListFragment();
        Bundle args = new Bundle();
        args.putBoolean(USE_SOCIAL_SOURCES, useSocialSources);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * This older Activity-based callback does the same two casts as the Context version, so a host
     * missing either interface fails right away with a message naming that interface.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mChannelSelectedListener = (OnChannelSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnChannelSelectedListener");
        }

        try {
            mOnChannelMediaPlayerRequestedListener = (OnChannelMediaPlayerRequested) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnChannelMediaPlayerRequested");
        }
    }

    /**
     * Both listener fields end up pointing at the same host object, cast to each interface in
     * turn.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mChannelSelectedListener = (OnChannelSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnChannelSelectedListener");
        }

        try {
            mOnChannelMediaPlayerRequestedListener = (OnChannelMediaPlayerRequested) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnChannelMediaPlayerRequested");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The mode has to be read before the header and tabs below are set up, because both
        // branches depend on it.
        if (getArguments() != null) {
            mSocialBroadcasts = getArguments().getBoolean(USE_SOCIAL_SOURCES, false);
        }
        final View rootView = inflater.inflate(R.layout.fragment_channels, container, false);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview_all_channels_library);
        mAllChannelsCounter = (TextView) rootView.findViewById(R.id.all_channels_counter);
        mNoChannelsInfo = (TextView) rootView.findViewById(R.id.no_channels_info);
        TextView breadcrumbs = (TextView) rootView.findViewById(R.id.breadcrumbs);
        TextView ottChannelsTab = (TextView) rootView.findViewById(R.id.tab_ott_channels);
        TextView socialBroadcastsTab = (TextView) rootView.findViewById(R.id.tab_social_broadcasts);
        mAllChannelsTitle = (TextView) rootView.findViewById(R.id.all_channels_title);
        // Only the tab that is not selected gets a click listener, so tapping the tab already
        // shown does nothing.
        if (mSocialBroadcasts) {
            breadcrumbs.setText(" / " + getString(R.string.social_broadcasts));
            mAllChannelsTitle.setText(R.string.all_social_broadcasts);
            socialBroadcastsTab.setSelected(true);
            ottChannelsTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reopen the channel tabs showing OTT channels
                    Intent launchIntent = new Intent(getActivity(), ChannelActivity.class);
                    launchIntent.putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_LIST);
                    launchIntent.putExtra(ChannelActivity.EXTRA_CHANNEL_TYPE, ChannelActivity.EXTRA_CHANNEL_TYPE_OTT);
                    // CLEAR_TOP clears an existing ChannelActivity and anything above it from the
                    // task, so switching tabs starts the screen fresh in the other mode instead of
                    // stacking copies.
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(launchIntent);

                }
            });
        } else {
            breadcrumbs.setText(" / " + getString(R.string.ott_channels));
            mAllChannelsTitle.setText(R.string.all_ott_channels);
            ottChannelsTab.setSelected(true);
            socialBroadcastsTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reopen the channel tabs showing social broadcasts
                    Intent launchIntent = new Intent(getActivity(), ChannelActivity.class);
                    launchIntent.putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_LIST);
                    launchIntent.putExtra(ChannelActivity.EXTRA_CHANNEL_TYPE, ChannelActivity.EXTRA_CHANNEL_TYPE_SOCIAL_BROADCASTS);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(launchIntent);

                }
            });
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Four columns per row; the spacing comes from the ChannelSpaceItemDecoration added next.
        final GridLayoutManager manager = new GridLayoutManager(getActivity(), 4);

        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.addItemDecoration(new ChannelSpaceItemDecoration((int) getResources().getDimension(R.dimen.video_library_grid_spacing)));
        mRecyclerView.setHasFixedSize(true);

        final ChannelsAdapter adapter = new ChannelsAdapter(getActivity());
        // The same list is used in both modes; only the labels change.
        List<Channel> channels = ChannelProvider.getInstance().getChannels();

        if (channels.size() > 0) {
            final int total = channels.size();
            // The plural form is picked by the channel count and filled with it. For example, 12
            // channels picks the form for 12 and puts 12 into it; the text is later parsed as
            // HTML.
            final String totalText = String.format(getResources().getQuantityString(R.plurals.grid_channels_count, total), total);
            final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        mAllChannelsCounter.setText(Html.fromHtml(totalText));
                    } else {
                        // Adapter positions start at zero, so focusing the third tile of 12 shows
                        // current 3 with total 12. Losing focus puts back the plain total.
                        int current = mRecyclerView.getChildAdapterPosition(v) + 1;
                        String currentText = String.format(getResources().getQuantityString(R.plurals.current_grid_channels_count, total), current, total);
                        mAllChannelsCounter.setText(Html.fromHtml(currentText));
                    }
                }
            };

            final View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The view's adapter item id is narrowed to int and used as a channel id. The
                    // channel found by the provider is passed to the host without a null check.
                    final int channelId = (int) mRecyclerView.getChildItemId(v);
                    final Channel channel = ChannelProvider.getInstance().getById(channelId);
                    mChannelSelectedListener.onChannelSelected(channel);
                }
            };

            // Every tile shares the same two listener instances, so each one works out its tile
            // from the view it receives.
            for (Channel item : channels) {
                adapter.addItem(item, focusChangeListener, clickListener);
            }
            mAllChannelsCounter.setText(Html.fromHtml(totalText));
        } else {
            // With no channels the title is hidden and the message for the current mode is shown;
            // the empty adapter is still attached below.
            mAllChannelsTitle.setVisibility(View.GONE);
            if (mSocialBroadcasts) {
                mNoChannelsInfo.setText(R.string.no_social_broadcasts_available);
            } else {
                mNoChannelsInfo.setText(R.string.no_ott_channels_available);
            }
            mNoChannelsInfo.setVisibility(View.VISIBLE);
        }
        mRecyclerView.setAdapter(adapter);

        // Focus the first item once the grid has been laid out
        mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The holder is null when the grid is empty or position 0 has not been laid out.
                // The listener removes itself after the first layout either way, so focus is tried
                // only once.
                RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForAdapterPosition(0);
                if (holder != null) {
                    holder.itemView.requestFocus();
                }
                mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Playback on the host's player stops every time this list comes back into view, before
        // the history entry is written.
        final ChannelMediaPlayer channelMediaPlayer = mOnChannelMediaPlayerRequestedListener.getChannelMediaPlayer();
        channelMediaPlayer.stopPlayback();
        History.getInstance(getActivity()).setHistoryChannelList();
    }
}
