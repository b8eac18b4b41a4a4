/*
 * Shows a TV programme guide beside a preview player inherited from ChannelPlayerFragment: one row
 * per channel, across a two-hour window of events. A cursor loader queries the guide content
 * provider for events overlapping [mFrom, mTo]. onLoadFinished groups them by channel, builds a
 * new adapter, restores the scroll and focus saved by reload, and restarts the once-a-minute time
 * marker. Cell focus drives a debounced details panel, clicks switch channel or open an event
 * popup, and edge keys or swipes move the window by 7200 seconds. Local broadcasts about guide
 * cache updates and radio songs trigger reloads while the fragment is resumed.
 */
package com.raltatia.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.raltatia.ui.R;
import com.raltatia.ui.activity.ChannelActivity;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.channel.ChannelPlayerSurfaceView;
import com.raltatia.ui.gcm.RadioSongUpdaterService;
import com.raltatia.ui.guide.ChannelGuideContentProvider;
import com.raltatia.ui.guide.ChannelGuideUpdaterReceiver;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.listener.OnChannelGuideSelectedEventListener;
import com.raltatia.ui.listener.OnChannelNumberRequestedListener;
import com.raltatia.ui.listener.OnChannelSelectedListener;
import com.raltatia.ui.listener.OnRecyclerViewSwipeTouchListener;
import com.raltatia.ui.listener.OnSwipeTouchListener;
import com.raltatia.ui.model.Channel;
import com.raltatia.ui.model.ChannelProvider;
import com.raltatia.ui.model.Event;
import com.raltatia.ui.model.EventDvrStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The host activity must implement OnChannelSelectedListener, which onAttach checks. The fragment
 * itself serves as the loader callbacks and as the listener that row cells notify when they gain
 * focus. The window is held in mFrom and mTo as Unix seconds, always exactly 7200 apart, and
 * mMinFromDate is the lower bound that loadPreviousInterval will not cross.
 */
public class ChannelGuideFragment extends ChannelPlayerFragment implements LoaderManager.LoaderCallbacks<Cursor>, OnChannelGuideSelectedEventListener {
    static final String TAG = ChannelGuideFragment.class.getName();

    // Layout Variables
    private LinearLayout mContainer;
    private FrameLayout mSubscrRequired;
    private TextView mSubscrRequiredTitle, mSubscrRequiredSubtitle;
    private TextView mPreviewPlayerChannelTitle;
    private LinearLayout mGrid;
    private ImageView mCurrentTimeMarker;
    /**
     * Pixel width of the first child of the grid's first row. It is measured on the first marker
     * update that falls inside the window and reused after that, and the marker sits this far
     * right before the time scale begins.
     */
    private int mCurrentTimeMarkerOffset;
    private RecyclerView mRecyclerView;
    private OnChannelSelectedListener mListener;
    private ChannelProvider mChannelProvider = ChannelProvider.getInstance();
    /**
     * Host activity, set in onAttach and cleared in onDetach; channelGuideSelected checks it, so
     * focus events that arrive after detach render nothing.
     */
    private Context mContext;
    /**
     * Both holders are bound once in onViewCreated to views of the fragment layout, and
     * doOnChannelGuideSelectedEvent fills them side by side with the same values.
     */
    PopupEventDetailsViewHolder mPopupEventDetailsViewHolder;
    private SelectedEventDetailsViewHolder mSelectedEventDetailsViewHolder;

    private Api mApi;

    // Util Variables
    private Handler mCurrentTimeMarkerHandler = new Handler();
    /**
     * Runs on the main-thread handler and reschedules itself every 60000 ms after repositioning
     * the marker. onStop removes it, and each onLoadFinished posts it again.
     */
    private Runnable mCurrentTimeMarkerUpdater = new Runnable() {
        @Override
        public void run() {
            updateCurrentTimeMarker();
            mCurrentTimeMarkerHandler.postDelayed(mCurrentTimeMarkerUpdater, 60000);
        }
    };
    /**
     * Scroll row, focus row and focus direction that reload saves for the next onLoadFinished. A
     * scroll row of -1 means no request, so the guide jumps to the current channel instead;
     * onLoadFinished reads all three and resets them to these defaults.
     */
    private int mRequestedScrollPosition = -1;
    private int mRequestedFocusPosition = -1;
    private boolean mRequestedFocusFirst = true;
    /**
     * Start of the half hour that contains the moment this fragment was created; windows that
     * start earlier are never loaded.
     */
    private Date mMinFromDate;
    /**
     * Pending 25 ms debounce for the details panel; each focus change cancels and replaces it.
     */
    private Timer mSelectedEventDetailsTimer;
    /**
     * Read from the social_broadcasts argument in onCreateView; it decides which tab shows as
     * selected and which tab switches activity.
     */
    private boolean mSocialBroadcasts = false;
    /**
     * True while the event popup replaces the guide content; closePopup only acts when it is set,
     * and onResume clears it.
     */
    private boolean mIsPopupOpened = false;
    /**
     * Adapter position of the row whose cell last reported focus through channelGuideSelected. It
     * is -1 after onPause and after every load until a cell is focused again, and the page up/down
     * methods step from it.
     */
    private int mCurrentPosition = -1;
    // Set an initial id for this view
    private int mInitialDynamicViewId = View.generateViewId();

    // Date Variables
    private int mFrom, mTo;


    /**
     * Use this factory method to create a new instance of this fragment
     *
     * @return A new instance of fragment ChannelGuideFragment.
     */
    public static ChannelGuideFragment newInstance(boolean socialBroadcasts) {
        // The flag travels in the arguments bundle and is read back in onCreateView; an instance
        // created any other way behaves as if false.
        ChannelGuideFragment fragment = new ChannelGuideFragment();
        Bundle args = new Bundle();
        args.putBoolean("social_broadcasts", socialBroadcasts);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Casts the host to OnChannelSelectedListener and rethrows with a clearer message when it does
     * not implement it. It also installs the inherited channel-number listener and takes the Api
     * singleton.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnChannelSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnChannelSelectedListener");
        }

        mContext = activity;
        // A typed channel number moves the guide to that channel's row. The number overlay is
        // hidden 500 ms later on the UI thread, because Timer runs on its own thread, unless the
        // fragment has lost its activity by then.
        mChannelNumberRequestedListener = new OnChannelNumberRequestedListener() {
            @Override
            public void onChannelNumberRequested(int channelNumber) {
                moveToChannelNumber(channelNumber);
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mRequestedChannel.setVisibility(View.GONE);
                            }
                        });
                    }
                }, 500);
            }
        };

        mApi = Api.getInstance(getActivity());
    }

    /**
     * Fixes the first window from mMinFromDate: mFrom is that instant in whole seconds and mTo is
     * 7200 s later. Example: created at 14:47 gives a window from 14:30 to 16:30.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the minimum time
        initMinFromDate();

        mFrom = (int) Math.floor(mMinFromDate.getTime() / 1000);
        mTo = mFrom + 7200; // Two hours after from
    }

    /**
     * Reads the tab flag, clears the translucent bar flags on API 19 and above, and wires the
     * header controls. Tapping the title or the preview player, or swiping down on the guide
     * container, hands the provider's current channel to the host listener.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            mSocialBroadcasts = getArguments().getBoolean("social_broadcasts", false);
        }
        // Clearing FLAG_LAYOUT_NO_LIMITS along with both translucent flags stops the content from
        // being laid out under the status and navigation bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // Clear the translucent status and navigation bars
            Window w = getActivity().getWindow();
            WindowManager.LayoutParams attrs = w.getAttributes();
            attrs.flags &= ~(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            attrs.flags &= ~(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            w.setAttributes(attrs);
            w.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        View root = inflater.inflate(R.layout.fragment_channel_guide, container, false);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onChannelSelected(mChannelProvider.getCurrent());
            }
        };

        TextView channelGuideTitle = (TextView) root.findViewById(R.id.channel_guide_title);
        channelGuideTitle.setOnClickListener(onClickListener);
        ChannelPlayerSurfaceView channelPlayerSurfaceView = (ChannelPlayerSurfaceView) root.findViewById(R.id.channel_player);
        channelPlayerSurfaceView.setOnClickListener(onClickListener);

        RelativeLayout channelGuideContainer = (RelativeLayout) root.findViewById(R.id.channel_guide_container);
        channelGuideContainer.setOnTouchListener(new OnSwipeTouchListener(getActivity()) {
            @Override
            public boolean onSwipeBottom() {
                mListener.onChannelSelected(mChannelProvider.getCurrent());
                return true;
            }
        });

        mContainer = (LinearLayout) root.findViewById(R.id.channel_guide_content_container);
        TextView breadcrumbs = (TextView) root.findViewById(R.id.breadcrumbs);
        TextView ottChannelsTab = (TextView) root.findViewById(R.id.tab_ott_channels);
        TextView socialBroadcastsTab = (TextView) root.findViewById(R.id.tab_social_broadcasts);

        // Only the tab that is not selected gets a click listener. It starts ChannelActivity on
        // the guide with the other channel type, and CLEAR_TOP removes any activities above an
        // existing ChannelActivity in the task.
        if (mSocialBroadcasts) {
            breadcrumbs.setText(" / " + getString(R.string.social_broadcasts));
            socialBroadcastsTab.setSelected(true);
            ottChannelsTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Start ChannelActivity and close this one
                    Intent launchIntent = new Intent(getActivity(), ChannelActivity.class);
                    launchIntent.putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_GUIDE);
                    launchIntent.putExtra(ChannelActivity.EXTRA_CHANNEL_TYPE, ChannelActivity.EXTRA_CHANNEL_TYPE_OTT); // mSocialBroadcasts == false
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(launchIntent);
                }
            });
        } else {
            breadcrumbs.setText(" / " + getString(R.string.ott_channels));
            ottChannelsTab.setSelected(true);
            socialBroadcastsTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Start ChannelActivity and close this one
                    Intent launchIntent = new Intent(getActivity(), ChannelActivity.class);
                    launchIntent.putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_GUIDE);
                    launchIntent.putExtra(ChannelActivity.EXTRA_CHANNEL_TYPE, ChannelActivity.EXTRA_CHANNEL_TYPE_SOCIAL_BROADCASTS); // mSocialBroadcasts == true
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(launchIntent);
                }
            });
        }
        return root;
    }

    /**
     * Runs the inherited channel switch first, then refreshes the radio artwork for whatever
     * channel the provider reports as current.
     */
    @Override
    public void changeChannel() {
        super.changeChannel();
        updateCurrentChannelImage();
    }

    /**
     * Leaves mRadioPlayer untouched for channels that are not radio. For radio, the artwork is the
     * current event's image, falling back to the channel image. Glide loads it asynchronously into
     * a SimpleTarget, so the view keeps its old image until the new drawable is ready.
     */
    private void updateCurrentChannelImage() {
        // Update the radio channel image if the channel is radio and switch was made
        Channel channel = mChannelProvider.getCurrent();
        if (channel.isRadio()) {
            mRadioPlayer.setVisibility(View.VISIBLE);
            Event event = channel.getCurrentEvent();
            String url;
            if (event != null) {
                url = event.getImageUrl();
            } else {
                url = channel.getImageUrl();
            }
            // An event without an image URL, or with an empty one, also falls back to the
            // channel image.
            if (url == null || url.isEmpty()) {
                url = channel.getImageUrl();
            }
            Glide.with(getActivity())
                    .load(url)
                    .into(new SimpleTarget<GlideDrawable>() {
                        @Override
                        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                            mRadioPlayer.setImageDrawable(resource);
                        }
                    });
        }
    }

    /**
     * Binds views after the inherited setup, builds the vertical row list and starts the event
     * loader. A swipe right across rows loads the previous window and a swipe left the next one.
     * When the list itself gains focus, moveToPosition passes that focus on to the first visible
     * row.
     */
    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        mSubscrRequired = (FrameLayout) root.findViewById(R.id.subscription_required);
        mSubscrRequiredTitle = (TextView) root.findViewById(R.id.subscription_required_title);
        mSubscrRequiredSubtitle = (TextView) root.findViewById(R.id.subscription_required_subtitle);

        mGrid = (LinearLayout) root.findViewById(R.id.grid);
        mPreviewPlayerChannelTitle = (TextView) root.findViewById(R.id.preview_player_channel_title);
        mCurrentTimeMarker = (ImageView) root.findViewById(R.id.current_time_marker);

        // Details Box
        mSelectedEventDetailsViewHolder = new SelectedEventDetailsViewHolder(root);
        // Events Popup
        mPopupEventDetailsViewHolder = new PopupEventDetailsViewHolder(root);

        // Set up the recycler view
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView = (RecyclerView) root.findViewById(R.id.guide_container);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(layoutManager);

        mRecyclerView.addOnItemTouchListener(new OnRecyclerViewSwipeTouchListener(getActivity()) {
            @Override
            public boolean onSwipeRight() {
                loadPreviousInterval();
                return true;
            }

            @Override
            public boolean onSwipeLeft() {
                loadNextInterval();
                return true;
            }
        });

        mRecyclerView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    int position = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                    moveToPosition(position, position);
                }
            }
        });

        // restartLoader, rather than initLoader, makes onCreateLoader run again with the current
        // mFrom and mTo. An existing loader would otherwise keep delivering the query for its old
        // window; reload depends on the same call.
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Receivers are registered here and unregistered in onPause, so guide and radio broadcasts
     * only reload the guide while the fragment is resumed. The title over the preview shows the
     * provider's current channel.
     */
    @Override
    public void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mChannelGuideUpdatedReceiver, new IntentFilter(ChannelGuideUpdaterReceiver.ACTION_CHANNEL_GUIDE_UPDATED));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRadioSongChanged, new IntentFilter(RadioSongUpdaterService.ACTION_RADIO_SONG_CHANGED));

        mPreviewPlayerChannelTitle.setText(mChannelProvider.getCurrent().getName());

        History.getInstance(getActivity()).setHistoryChannelGuide();

        // Reset the flag in case it has not been reseted
        mIsPopupOpened = false;
    }

    /**
     * Clearing mCurrentPosition makes paging after resume start from -1, which becomes row 0 going
     * up or row 4 going down, until a cell reports focus.
     */
    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mChannelGuideUpdatedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRadioSongChanged);

        mCurrentPosition = -1;
    }

    /**
     * Stops the marker chain while the fragment is not visible; the next onLoadFinished posts it
     * again.
     */
    @Override
    public void onStop() {
        super.onStop();
        mCurrentTimeMarkerHandler.removeCallbacks(mCurrentTimeMarkerUpdater);
    }

    /**
     * With mContext null, channelGuideSelected ignores later focus callbacks from cells that are
     * still attached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        mContext = null;
    }

    /**
     * Inside the window, the marker's x is the label-column offset plus the elapsed share of the
     * remaining grid width. Example: a 1000 px grid with a 200 px offset leaves 800 px; 1800 s
     * into the 7200 s window gives 1800*800/7200 = 200 px, so translationX is 400. Outside the
     * window the marker is hidden, and once now has passed mTo the window moves forward.
     */
    private void updateCurrentTimeMarker() {
        Date now = new Date();
        int nowTimestamp = (int) Math.floor(now.getTime() / 1000);

        if (mFrom <= nowTimestamp && nowTimestamp <= mTo) {
            if (mCurrentTimeMarkerOffset == 0) {
                // The grid's first row must already be laid out. A width of 0 leaves the offset at
                // 0, so it is measured again on the next run.
                mCurrentTimeMarkerOffset = ((LinearLayout) mGrid.getChildAt(0)).getChildAt(0).getWidth();
            }
            int totalLength = mGrid.getWidth() - mCurrentTimeMarkerOffset;
            int margin = (int) Math.floor(((nowTimestamp - mFrom) * totalLength) / (mTo - mFrom));
            mCurrentTimeMarker.setVisibility(View.VISIBLE);
            mCurrentTimeMarker.setTranslationX(mCurrentTimeMarkerOffset + margin);
        } else {
            mCurrentTimeMarkerHandler.removeCallbacks(mCurrentTimeMarkerUpdater);
            mCurrentTimeMarker.setVisibility(View.GONE);

            if (nowTimestamp > mTo) {
                loadNextInterval();
            }
        }
    }

    /**
     * Moves focus five rows up from mCurrentPosition and stops at row 0, so current row 3, or -1,
     * both give 0. The null check ignores calls made before onViewCreated.
     */
    public void moveChannelPageUp() {
        if (mRecyclerView != null) {
            final int rowLimit = 5;
            int newPosition = mCurrentPosition - rowLimit;
            if (newPosition < 0) {
                newPosition = 0;
            }
            moveToPosition(newPosition, newPosition);
        }
    }

    /**
     * Moves five rows down and stops at the last row. With 12 rows (max 11) and current row 9 the
     * target is 11; from -1 it is 4. An adapter must already be set, which the first
     * onLoadFinished does.
     */
    public void moveChannelPageDown() {
        if (mRecyclerView != null) {
            final int rowLimit = 5;
            int max = mRecyclerView.getAdapter().getItemCount() - 1;
            int newPosition = mCurrentPosition + rowLimit;
            if (newPosition > max) {
                newPosition = max;
            }
            moveToPosition(newPosition, newPosition);
        }
    }

    /**
     * Moves the window forward by two hours, with no upper bound, and reloads. The first fully
     * visible row is kept and the focused row gets its first cell focused.
     */
    public void loadNextInterval() {
        mFrom += 7200;
        mTo = mFrom + 7200;
        reload();
    }

    /**
     * Moves back by two hours only when the new start is not before mMinFromDate. Otherwise
     * nothing changes and the method returns false. Example: window 14:30–16:30 with minimum 14:30
     * would give 12:30, so it stays. focusFirst is false, so the focused row ends on its last
     * cell, the one nearest the window just left, when moveToPosition has to wait for the row to
     * be laid out.
     */
    public boolean loadPreviousInterval() {
        boolean intervalUpdated = false;
        int from = mFrom - 7200;
        if (from >= Math.floor(mMinFromDate.getTime() / 1000)) {
            mFrom = from;
            mTo = mFrom + 7200;
            reload(false);
            intervalUpdated = true;
        }
        return intervalUpdated;
    }

    /**
     * Saves the first fully visible row and the focused row before restarting the loader.
     * onLoadFinished sets a new adapter, which drops both, and then uses these saved values to
     * restore them.
     */
    public void reload(boolean focusFirst) {
        mRequestedScrollPosition = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        mRequestedFocusPosition = mCurrentPosition;
        mRequestedFocusFirst = focusFirst;
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Reload that asks for the first cell of the focused row.
     */
    public void reload() {
        reload(true);
    }

    /**
     * The extras give the refreshed range in Unix seconds, and missing or zero values are ignored.
     * The guide reloads when that range overlaps the window: its start lies in [mFrom, mTo), its
     * end lies in (mFrom, mTo), or it spans mFrom. Example with window [t, t+7200): from t+3600
     * with duration 3600 reloads, while from t-7200 with duration 7200 ends exactly at t and does
     * not.
     */
    private BroadcastReceiver mChannelGuideUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int from = intent.getIntExtra("from", 0);
            int duration = intent.getIntExtra("duration", 0);
            int to = from + duration;

            if (from > 0 && duration > 0) {
                Log.d(TAG, "Channel guide cache updated: " + new Date(from * 1000L).toString() + " => " + new Date(to * 1000L).toString());
                if (
                    // Check if the current interval is in the updated one
                    (mFrom <= from && from < mTo) ||
                    (mFrom < to && to < mTo) ||
                    // In case the guide cache service updated more than displayed
                    (from < mFrom && mFrom < to)
                ) {
                    Log.d(TAG, " ==> refreshing displayed interval");
                    reload();
                } else {
                    Log.d(TAG, " ==> no need to refresh, the display interval is outside the updated interval");
                }
            }
        }
    };

    /**
     * Reloads only when the changed channel's row is among the rows currently laid out, but
     * refreshes the radio artwork either way. Non-positive ids, including the -1 default when the
     * extra is absent, are rejected first, and getById's IndexOutOfBoundsException marks an
     * unknown id.
     */
    private BroadcastReceiver mRadioSongChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int channelId = intent.getIntExtra(RadioSongUpdaterService.EXTRA_CHANNEL_ID, -1);
            Log.d(TAG, "received Push Notification broadcast for channel " + channelId);
            if (channelId <= 0) {
                Log.e(TAG, "==> invalid channel ID");
            } else {
                Channel channel;
                try {
                    channel = mChannelProvider.getById(channelId);
                } catch (IndexOutOfBoundsException e) {
                    Log.e(TAG, "==> no such channel ID could be found in channel provider");
                    return;
                }
                // Reload the guide if the channel row is visible
                int channelPosition = ((ChannelGuideAdapter) mRecyclerView.getAdapter()).getPositionForChannel(channel);
                int first = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                int last = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findLastVisibleItemPosition();
                if (first <= channelPosition && channelPosition <= last) {
                    Log.d(TAG, " ==> refreshing channel guide ");
                    reload();
                } else {
                    Log.d(TAG, " ==> no need to refresh, the radio channel is not visible");
                }
                updateCurrentChannelImage();
            }
        }
    };

    private void moveToCurrentChannel() {
        moveToChannelNumber(mChannelProvider.getCurrent().getNumber());
    }

    /**
     * Scrolls the row of the channel with that number to the top and focuses it. A channel that
     * getPositionForChannel cannot match lands on row 0.
     */
    private void moveToChannelNumber(int channelNumber) {
        int channelPosition = ((ChannelGuideAdapter) mRecyclerView.getAdapter()).getPositionForChannel(mChannelProvider.getByNumber(channelNumber));
        moveToPosition(channelPosition, channelPosition);
    }

    /**
     * Puts scrollPosition at the top of the list, then focuses a row. If the holder at
     * scrollPosition already exists, its events list takes focus at once. Otherwise a one-shot
     * scroll listener waits for the holder at focusPosition to be laid out, then focuses its first
     * cell, or its last cell when focusFirst is false. focusFirst applies only on this deferred
     * path.
     */
    private void moveToPosition(final int scrollPosition, final int focusPosition, final boolean focusFirst) {
        ((LinearLayoutManager) mRecyclerView.getLayoutManager()).scrollToPositionWithOffset(scrollPosition, 0);

        // Check if the new channel is not rendered
        ChannelGuideAdapter.ChannelGuideRowViewHolder newViewHolder = (ChannelGuideAdapter.ChannelGuideRowViewHolder) mRecyclerView.findViewHolderForAdapterPosition(scrollPosition);

        if (newViewHolder != null) {
            // Focus the selected event
            newViewHolder.mEventsList.requestFocus(); // Focus the first event of channel
        } else {
            // If the new channel is not rendered, add a scroll listener
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    ChannelGuideAdapter.ChannelGuideRowViewHolder newViewHolder = (ChannelGuideAdapter.ChannelGuideRowViewHolder) mRecyclerView.findViewHolderForLayoutPosition(focusPosition);
                    if (newViewHolder != null) {
                        // When the new channel is found, focus the selected event
                        if (focusFirst) {
                            newViewHolder.mEventsList.requestFocus();
                        } else {
                            int count = newViewHolder.mEventsList.getChildCount();
                            // getChildAt(count - 1) is the row's last cell. Every bound row has at
                            // least one cell, because bindItem renders an empty cell when a
                            // channel has no events.
                            newViewHolder.mEventsList.getChildAt(count - 1).requestFocus();
                        }
                        // Removing the listener after the first match stops later scrolls from
                        // moving focus again.
                        mRecyclerView.removeOnScrollListener(this);
                    }
                    super.onScrolled(recyclerView, dx, dy);
                }
            });
        }
    }

    private void moveToPosition(final int scrollPosition, final int focusPosition) {
        moveToPosition(scrollPosition, focusPosition, true);
    }

    /**
     * Rounds the current time down to the half hour. The hour is kept with minutes and seconds set
     * to zero, 30 minutes are added, and they are taken back if the result is after now. Example:
     * 14:47 gives 14:30; at 14:10 the result 14:30 is after now, so it becomes 14:00. The value is
     * computed once per instance, and later calls return the stored date.
     */
    private Date initMinFromDate() {
        if (mMinFromDate == null) {
            Calendar calendar = GregorianCalendar.getInstance();
            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), calendar.get(Calendar.HOUR_OF_DAY), 0, 0);
            calendar.add(Calendar.MINUTE, 30);
            Date newDate = calendar.getTime();
            Date now = new Date();

            if (newDate.getTime() > now.getTime()) {
                calendar.add(Calendar.MINUTE, -30);
            }
            mMinFromDate = calendar.getTime();
        }
        return mMinFromDate;
    }

    /**
     * Queries the guide provider for events overlapping the window, sorted by start. cursorToEvent
     * and onLoadFinished read columns by index in projection order (0 id, 1 channel_id, through 9
     * status), so reordering the projection breaks both.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Init projection and filters
        String[] projection = new String[]{
            "id",
            "channel_id",
            "name",
            "description",
            "start",
            "end",
            "img",
            "ppv",
            "ticket",
            "status",
        };

        // Three overlap cases, with arguments filled in order: start in [mFrom, mTo); end in
        // (mFrom, mTo); or start before mFrom with end after it. Example with a 14:00–16:00
        // window: 13:30–14:30 matches the second and third cases, 15:00–17:00 matches the first,
        // and 13:00–14:00 matches none.
        String selection =
            "((? <= start AND start < ?) OR (? < end AND end < ?) OR (start < ? AND ? < end))" // Get events displayed for current interval.
        ;
        String[] selectionArgs = new String[]{
            String.valueOf(mFrom),
            String.valueOf(mTo),
            String.valueOf(mFrom),
            String.valueOf(mTo),
            String.valueOf(mFrom),
            String.valueOf(mFrom),
        };
        String sortOrder = "start ASC";

        // Create the loader
        CursorLoader cursorLoader = new CursorLoader(getActivity(), ChannelGuideContentProvider.CONTENT_URI_EVENTS, projection, selection, selectionArgs, sortOrder);

        return cursorLoader;
    }

    /**
     * Turns the cursor into an ordered channel-to-events map, renders the header labels, installs
     * a new adapter, restores the requested position and restarts the marker. Every provider
     * channel gets a row, even with no events, in getChannels order, because the LinkedHashMap is
     * seeded with empty lists first.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Init data object
        Map<Channel, ArrayList<Event>> transformedData = new LinkedHashMap<Channel, ArrayList<Event>>();

        // Loop through channels (even the ones without events)
        List<Channel> channels = mChannelProvider.getChannels();
        // Seeding here fixes row order before any event is read, so adapter positions follow
        // getChannels and not the order in which events arrive.
        for (Channel channel : channels) {
            transformedData.put(channel, new ArrayList<Event>());
        }

        // Fill channel objects with events
        cursor.moveToFirst();
        Date now = new Date();
        // Read once, so every event in this load is tested against the same instant.
        int nowTimestamp = (int) Math.floor(now.getTime() / 1000);

        while (!cursor.isAfterLast()) {
            int channelId = cursor.getInt(1);
            // Ignore events that do not have channels
            if (mChannelProvider.hasById(channelId)) {
                Channel channel = mChannelProvider.getById(channelId);
                Event event = cursorToEvent(cursor);

                // A stretched radio event fills the whole window as one cell, and it counts as
                // current whenever now falls inside the window.
                if (channel.isRadio()) {
                    // Change the event duration and start for radio channels
                    event.setStart(mFrom);
                    event.setDuration(mTo - mFrom);
                }

                // Make event the current one in the channel
                if (event.getStart() <= nowTimestamp && nowTimestamp <= (event.getStart() + event.getDuration())) {
                    // When several events of a channel contain now, the last one in start order
                    // becomes current. A channel with no matching event keeps the current event it
                    // already had.
                    channel.setCurrentEvent(event);
                }

                ArrayList<Event> currentEvents = transformedData.get(channel);
                // Null only for a channel that getById returns but getChannels did not list; that
                // channel is appended as an extra row.
                if (currentEvents == null) {
                    ArrayList<Event> newEvents = new ArrayList<Event>();
                    newEvents.add(event);
                    transformedData.put(channel, newEvents);
                } else {
                    currentEvents.add(event);
                }
            }

            cursor.moveToNext();
        }

        // Render the header date
        Date fromDate = new Date(mFrom * 1000L);
        // The header date uses the pattern E L/d, a weekday abbreviation followed by the month
        // number and day separated by a slash, all taken from mFrom.
        TextView headerDate = (TextView) getView().findViewById(R.id.guide_header_date);
        headerDate.setText(new SimpleDateFormat("E L/d").format(fromDate));
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(fromDate);

        // Render the header times
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(getActivity().getApplicationContext());
        // Four labels found by the resource names guide_header_time1 to guide_header_time4 show
        // mFrom and each following half hour in the device's time format, for example 14:30,
        // 15:00, 15:30 and 16:00.
        for (int i = 1; i <= 4; i++) {
            int headerTimeId = getResources().getIdentifier("guide_header_time" + i, "id", getActivity().getPackageName());
            TextView headerTime = (TextView) getView().findViewById(headerTimeId);
            headerTime.setText(dateFormat.format(calendar.getTime()));
            calendar.add(Calendar.MINUTE, 30);
        }

        // Set the data
        ChannelGuideAdapter adapter = new ChannelGuideAdapter(transformedData, mFrom, mTo, mListener, this);
        // Each load replaces all rows with a new adapter, which is why the scroll and focus saved
        // by reload must be restored below.
        mRecyclerView.setAdapter(adapter);

        // Clear requests and move to requested position
        int requestedScrollPosition = mRequestedScrollPosition;
        // The request is copied and the fields reset before moving, so each request is applied
        // once and the next load starts from the defaults.
        int requestedFocusPosition = mRequestedFocusPosition;
        boolean requestedFocusFirst = mRequestedFocusFirst;
        mRequestedScrollPosition = -1;
        mRequestedFocusPosition = -1;
        mRequestedFocusFirst = true;
        mCurrentPosition = -1;

        // -1 covers the first load and any reload made while no row was fully visible; both jump
        // to the current channel's row.
        if (requestedScrollPosition == -1) {
            moveToCurrentChannel();
        } else {
            moveToPosition(requestedScrollPosition, requestedFocusPosition, requestedFocusFirst);
        }
        // Posting right away draws the marker for this window at once, and the runnable then
        // repeats every minute.
        mGrid.setVisibility(View.VISIBLE);

        // Set up the current time marker updater
        mCurrentTimeMarkerHandler.post(mCurrentTimeMarkerUpdater);
    }

    /**
     * Reads columns by the projection's indices. The end column becomes a duration (end - start),
     * and ppv and ticket are integer flags where any non-zero value is true. Known status strings
     * map to EventDvrStatus and any other string maps to NONE, while a null status leaves the
     * event's status as Event initialises it.
     */
    private Event cursorToEvent(Cursor cursor) {
        Event event = new Event(cursor.getInt(0), cursor.getString(2));
        event.setDescription(cursor.getString(3));
        event.setStart(cursor.getInt(4));
        event.setDuration(cursor.getInt(5) - cursor.getInt(4));
        event.setImageUrl(cursor.getString(6));
        event.setPpv(cursor.getInt(7) != 0);
        event.setTicket(cursor.getInt(8) != 0);

        String dvr = cursor.getString(9);
        if(dvr != null) {
            switch (dvr) {
                case "pending":
                    event.setDvrStatus(EventDvrStatus.PENDING);
                    break;
                case "recording":
                    event.setDvrStatus(EventDvrStatus.RECORDING);
                    break;
                case "finished":
                    event.setDvrStatus(EventDvrStatus.READY);
                    break;
                case "failed":
                    event.setDvrStatus(EventDvrStatus.FAILED);
                    break;
                default:
                    event.setDvrStatus(EventDvrStatus.NONE);
            }
        }

        return event;
    }

    /**
     * The adapter keeps its own lists built in onLoadFinished and holds no cursor, so nothing here
     * refers to the old data.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Callback method from {@link OnChannelGuideSelectedEventListener}
     */
    @Override
    public void channelGuideSelected(final Channel channel, final Event event, final int start, final int end, final int position, final RelativeLayout eventContainer) {
        // Debounces focus. Each call cancels the pending Timer and schedules rendering 25 ms later
        // on the UI thread, so holding a D-pad key renders only the last cell reached.
        // mCurrentPosition changes at once, and its old value travels as previousPosition so that
        // row can be un-highlighted.
        if (mContext != null) {
            if (mSelectedEventDetailsTimer != null) {
                mSelectedEventDetailsTimer.cancel();
                mSelectedEventDetailsTimer = null;
            }

            final int previousPosition = mCurrentPosition;
            mCurrentPosition = position;

            mSelectedEventDetailsTimer = new Timer();
            mSelectedEventDetailsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            doOnChannelGuideSelectedEvent(channel, event, start, end, previousPosition, eventContainer);
                        }
                    });
                }
            }, 25); // Wait for a little before rendering, to avoid changes for every key press
        }
    }

    /**
     * Fills the side panel and the popup from the same channel and event, so the popup already
     * shows the last focused event when a click opens it. When focus has moved to another row, the
     * old row's header is un-highlighted and the new one highlighted, each only if its holder is
     * laid out.
     */
    private void doOnChannelGuideSelectedEvent(Channel channel, Event event, int start, int end, int previousPosition, RelativeLayout eventContainer) {

        // The recording icon follows the event's recording, also one just scheduled or cancelled
        TextView recordingIcon = (TextView) eventContainer.findViewById(R.id.recording_icon);
        recordingIcon.setVisibility(getRecordingIconVisibility(event));


        // Change background on row for previous channel if event is in another row
        if (mCurrentPosition != previousPosition) { // Previous channel view different from new channel view
            // Check if the previous channel is rendered
            ChannelGuideAdapter.ChannelGuideRowViewHolder previousViewHolder = (ChannelGuideAdapter.ChannelGuideRowViewHolder) mRecyclerView.findViewHolderForAdapterPosition(previousPosition);

            if (previousViewHolder != null) {
                // Change the background for the previous row
                Channel previousChannel = ((ChannelGuideAdapter) mRecyclerView.getAdapter()).getChannelAtPosition(previousPosition);
                if (previousChannel != null) {
                    previousViewHolder.markChannelSelected(false, previousChannel.isPremium() || previousChannel.isTvEverywhere() || previousChannel.isSling());
                }
            }

            ChannelGuideAdapter.ChannelGuideRowViewHolder currentViewHolder = (ChannelGuideAdapter.ChannelGuideRowViewHolder) mRecyclerView.findViewHolderForAdapterPosition(mCurrentPosition);

            if (currentViewHolder != null) {
                currentViewHolder.markChannelSelected(true, channel.isPremium() || channel.isTvEverywhere() || channel.isSling());
            }
        }

        mSelectedEventDetailsViewHolder.mSelectedEventContainer.setVisibility(View.VISIBLE);

        // Set values
        String fallbackEventName;
        // For a radio cell, the fallback title is the channel genre, or the no-information text
        // when the genre is null or empty; renderEventCell uses the same rule.
        if (channel.isRadio()) {
            String radioFallback = channel.getGenre();
            if (radioFallback == null || radioFallback.isEmpty()) {
                radioFallback = mContext.getText(R.string.no_information_available).toString();
            }
            fallbackEventName = radioFallback;
        } else {
            fallbackEventName = mContext.getText(R.string.no_information_available).toString();
        }

        mSelectedEventDetailsViewHolder.mSelectedEventTitle.setText(event != null ? event.getName() : fallbackEventName);
        mPopupEventDetailsViewHolder.mPopupEventTitle.setText(event != null ? event.getName() : fallbackEventName);
        mSelectedEventDetailsViewHolder.mSelectedEventChannelTitle.setText(channel.getFormattedNumber() + " " + channel.getName());
        mPopupEventDetailsViewHolder.mPopupEventChannelTitle.setText(channel.getFormattedNumber() + " " + channel.getName());
        Glide.with(mContext)
            .load(channel.getImageUrl())
            .into(mPopupEventDetailsViewHolder.mPopupEventChannelThumb);

        // Exactly one type label is shown on both panels, checked in this order: radio,
        // isTvEverywhere, isSling, catch-up, then live for everything else.
        if (channel.isRadio()) {
            // Labels for radio
            mSelectedEventDetailsViewHolder.mSelectedLabelLive.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedLabelRadio.setVisibility(View.VISIBLE);
            mSelectedEventDetailsViewHolder.mSelectedLabelTve.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedLabelCatchupTv.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedLabelSling.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelLive.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelRadio.setVisibility(View.VISIBLE);
            mPopupEventDetailsViewHolder.mPopupLabelTve.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelCatchupTv.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelSling.setVisibility(View.GONE);

        } else if (channel.isTvEverywhere()) {
            // Labels for TVE
            mSelectedEventDetailsViewHolder.mSelectedLabelLive.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedLabelRadio.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedLabelTve.setVisibility(View.VISIBLE);
            mSelectedEventDetailsViewHolder.mSelectedLabelCatchupTv.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedLabelSling.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelLive.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelRadio.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelTve.setVisibility(View.VISIBLE);
            mPopupEventDetailsViewHolder.mPopupLabelCatchupTv.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelSling.setVisibility(View.GONE);

        } else if (channel.isSling()) {
            // Labels for Sling TV
            mSelectedEventDetailsViewHolder.mSelectedLabelLive.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedLabelRadio.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedLabelTve.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedLabelCatchupTv.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedLabelSling.setVisibility(View.VISIBLE);
            mPopupEventDetailsViewHolder.mPopupLabelLive.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelRadio.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelTve.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelCatchupTv.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelSling.setVisibility(View.VISIBLE);

        } else if (channel.isCatchUpTv()) {
            // Labels for Catch Up TV
            mSelectedEventDetailsViewHolder.mSelectedLabelLive.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedLabelRadio.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedLabelTve.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedLabelCatchupTv.setVisibility(View.VISIBLE);
            mSelectedEventDetailsViewHolder.mSelectedLabelSling.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelLive.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelRadio.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelTve.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelCatchupTv.setVisibility(View.VISIBLE);
            mPopupEventDetailsViewHolder.mPopupLabelSling.setVisibility(View.GONE);

        } else {
            // Labels for OTT
            mSelectedEventDetailsViewHolder.mSelectedLabelLive.setVisibility(View.VISIBLE);
            mSelectedEventDetailsViewHolder.mSelectedLabelRadio.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedLabelTve.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedLabelCatchupTv.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedLabelSling.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelLive.setVisibility(View.VISIBLE);
            mPopupEventDetailsViewHolder.mPopupLabelRadio.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelTve.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelCatchupTv.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelSling.setVisibility(View.GONE);
        }

        // Adult and HD are shown independently here, whereas in the row header adult hides HD.
        if (channel.isAdult()) {
            mSelectedEventDetailsViewHolder.mSelectedLabelAdult.setVisibility(View.VISIBLE);
            mPopupEventDetailsViewHolder.mPopupLabelAdult.setVisibility(View.VISIBLE);
        } else {
            mSelectedEventDetailsViewHolder.mSelectedLabelAdult.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelAdult.setVisibility(View.GONE);
        }

        if (channel.isHd()) {
            mSelectedEventDetailsViewHolder.mSelectedLabelHd.setVisibility(View.VISIBLE);
            mPopupEventDetailsViewHolder.mPopupLabelHd.setVisibility(View.VISIBLE);
        } else {
            mSelectedEventDetailsViewHolder.mSelectedLabelHd.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupLabelHd.setVisibility(View.GONE);
        }

        // Radio hides the side panel's timeline and progress because its event was stretched to
        // the whole window in onLoadFinished; the popup action button is hidden too.
        if (channel.isRadio()) {
            mSelectedEventDetailsViewHolder.mSelectedEventTimelineStart.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedEventTimelineEnd.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedEventTimelineDelimiter.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedEventTimelineMiddle.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedEventProgress.setVisibility(View.GONE);
            mSelectedEventDetailsViewHolder.mSelectedEventProgressDelimiter.setVisibility(View.GONE);
            mPopupEventDetailsViewHolder.mPopupEventActionButton.setVisibility(View.GONE);

        } else {
            mSelectedEventDetailsViewHolder.mSelectedEventTimelineStart.setVisibility(View.VISIBLE);
            mSelectedEventDetailsViewHolder.mSelectedEventTimelineEnd.setVisibility(View.VISIBLE);
            mSelectedEventDetailsViewHolder.mSelectedEventTimelineDelimiter.setVisibility(View.VISIBLE);
            mSelectedEventDetailsViewHolder.mSelectedEventTimelineMiddle.setVisibility(View.VISIBLE);
            mPopupEventDetailsViewHolder.mPopupEventTimelineStart.setVisibility(View.VISIBLE);
            mPopupEventDetailsViewHolder.mPopupEventTimelineEnd.setVisibility(View.VISIBLE);
            mPopupEventDetailsViewHolder.mPopupEventTimelineDelimiter.setVisibility(View.VISIBLE);
            mPopupEventDetailsViewHolder.mPopupEventTimelineMiddle.setVisibility(View.VISIBLE);

            java.text.DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(mContext);
            Date startTime, endTime;
            // A gap cell has no event, so its times come from the cell's own start and end in
            // seconds. The (long) casts keep the conversion to milliseconds from overflowing int.
            if (event != null) {
                startTime = new Date((long) event.getStart() * 1000);
                endTime = new Date((long) (event.getStart() + event.getDuration()) * 1000);
            } else {
                startTime = new Date((long) start * 1000);
                endTime = new Date((long) end * 1000);
            }
            mSelectedEventDetailsViewHolder.mSelectedEventTimelineStart.setText(dateFormat.format(startTime.getTime()));
            mPopupEventDetailsViewHolder.mPopupEventTimelineStart.setText(dateFormat.format(startTime.getTime()));
            mSelectedEventDetailsViewHolder.mSelectedEventTimelineEnd.setText(dateFormat.format(endTime.getTime()));
            mPopupEventDetailsViewHolder.mPopupEventTimelineEnd.setText(dateFormat.format(endTime.getTime()));

            Date currentTime = new Date();
            // Progress is the elapsed share of the cell as a percentage, rounded down. Example:
            // 14:00–15:00 at 14:15 gives 900000 * 100 / 3600000 = 25.
            if (startTime.getTime() <= currentTime.getTime() && currentTime.getTime() <= endTime.getTime()) {
                mSelectedEventDetailsViewHolder.mSelectedEventProgressDelimiter.setVisibility(View.VISIBLE);
                mSelectedEventDetailsViewHolder.mSelectedEventProgress.setVisibility(View.VISIBLE);
                int progressPercentage = (int) Math.floor((currentTime.getTime() - startTime.getTime()) * 100 / (endTime.getTime() - startTime.getTime()));
                mSelectedEventDetailsViewHolder.mSelectedEventProgress.setProgress(progressPercentage);

            } else {
                // Cells that are over or not yet started get an empty, hidden bar in both panels,
                // and the popup action button is hidden here. A click on the cell then decides
                // whether to show the action button again.
                mSelectedEventDetailsViewHolder.mSelectedEventProgress.setProgress(0);
                mSelectedEventDetailsViewHolder.mSelectedEventProgress.setVisibility(View.GONE);
                mSelectedEventDetailsViewHolder.mSelectedEventProgressDelimiter.setVisibility(View.GONE);

                mPopupEventDetailsViewHolder.mPopupEventProgress.setProgress(0);
                mPopupEventDetailsViewHolder.mPopupEventProgress.setVisibility(View.GONE);
                mPopupEventDetailsViewHolder.mPopupEventProgressDelimiter.setVisibility(View.GONE);
                mPopupEventDetailsViewHolder.mPopupEventActionButton.setVisibility(View.GONE);
            }
        }

        // A missing event and an empty or null description both fall back to the no-description
        // text.
        String desc = "";
        if (event != null) {
            desc = event.getDescription();
        }

        if (desc == null || desc.isEmpty()) {
            desc = mContext.getString(R.string.no_event_description);
        }

        mSelectedEventDetailsViewHolder.mSelectedEventDescription.setText(desc);
        mPopupEventDetailsViewHolder.mPopupEventDescription.setText(desc);
    }

    /**
     * An event whose recording is pending, running or finished shows the recording icon.
     */
    private static int getRecordingIconVisibility(Event event) {
        return event != null && event.getDvrStatus() != EventDvrStatus.NONE && event.getDvrStatus() != EventDvrStatus.FAILED
                ? View.VISIBLE : View.GONE;
    }

    /**
     * Closes through the close button's own listener, so the guide is restored and the clicked
     * cell refocused exactly as a tap would do. It returns false when no popup is open, so the
     * caller can handle the input some other way.
     */
    public boolean closePopup() {
        boolean popupClosed = false;
        if (mIsPopupOpened) {
            mPopupEventDetailsViewHolder.mPopupEventCloseButton.performClick();
            popupClosed = true;
        }
        return popupClosed;
    }

    /**
     * An inner class, so rows can reach the fragment's mRecyclerView, mContext, popup holder and
     * id base. It copies the map into DataRow entries in iteration order, which fixes each
     * channel's position, and keeps the window it was built for. onLoadFinished creates a new one
     * on every load.
     */
    class ChannelGuideAdapter extends RecyclerView.Adapter<ChannelGuideAdapter.ChannelGuideRowViewHolder> {
        private final ArrayList<DataRow> mDataRows = new ArrayList<>();
        private OnChannelSelectedListener mChannelSelectedListener;
        OnChannelGuideSelectedEventListener mChannelGuideSelectedEventListener;
        final ChannelGuideFragment fragment = ChannelGuideFragment.this;
        /**
         * The window of the load that built this adapter; rows keep using it even if the
         * fragment's own window moves before the next load completes.
         */
        private int mFrom, mTo;

        public ChannelGuideAdapter(Map<Channel, ArrayList<Event>> data, int from, int to, OnChannelSelectedListener channelSelectedListener, OnChannelGuideSelectedEventListener channelGuideSelectedEventListener) {
            for (Map.Entry<Channel, ArrayList<Event>> entry : data.entrySet()) {
                Channel channel = entry.getKey();
                ArrayList<Event> currentEvents = entry.getValue();
                mDataRows.add(new DataRow(channel, currentEvents));
            }
            mFrom = from;
            mTo = to;
            mChannelSelectedListener = channelSelectedListener;
            mChannelGuideSelectedEventListener = channelGuideSelectedEventListener;
        }

        @Override
        public ChannelGuideRowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.guide_channel_row, parent, false);
            return new ChannelGuideRowViewHolder(view, mFrom, mTo, this);
        }

        @Override
        public void onBindViewHolder(ChannelGuideRowViewHolder holder, int position) {
            DataRow item = mDataRows.get(position);
            holder.bindItem(item, position);
        }

        @Override
        public int getItemCount() {
            return mDataRows.size();
        }

        /**
         * Tells whether a neighbouring row exists for focus links, and keeps getChannelAtPosition
         * from indexing -1 or past the end.
         */
        public boolean hasItemAtPosition(int position) {
            return position >= 0 && position < mDataRows.size();
        }

        /**
         * Linear search by object identity. It returns 0 when no row holds the channel, including
         * for null, so callers cannot tell a miss from row 0.
         */
        public int getPositionForChannel(Channel channel) {
            int position = 0;
            for (int i = 0; i < mDataRows.size(); i++) {
                DataRow dataRow = mDataRows.get(i);
                if (dataRow.channel == channel) {
                    position = i;
                    break;
                }
            }
            return position;
        }

        public Channel getChannelAtPosition(int position) {
            return hasItemAtPosition(position) ? mDataRows.get(position).channel : null;
        }

        public OnChannelSelectedListener getOnChannelSelectedListener() {
            return mChannelSelectedListener;
        }

        public OnChannelGuideSelectedEventListener getOnChannelGuideSelectedEventListener() {
            return mChannelGuideSelectedEventListener;
        }

        // Extend RecyclerView.ViewHolder object
        class ChannelGuideRowViewHolder extends RecyclerView.ViewHolder {
            /**
             * One channel row: a header with name, number, logo and labels, and mEventsList
             * holding one cell per event or gap. mCount counts the cells rendered since the last
             * bind and is the index the next cell receives; mFrom and mTo are the adapter's
             * window.
             */
            private int mCount = 0, mFrom, mTo;
            private ChannelProvider mChannelProvider;
            private LayoutInflater mInflater;
            private TextView mChannelName, mChannelNumber,
                             mLabelLive, mLabelRadio, mLabelTVE, mLabelSling, mLabelCatchupTv, mLabelAdult, mLabelHD;
            private ImageView mChannelImage;
            private LinearLayout mChannelContainer, mEventsList;
            private ChannelGuideAdapter mAdapter;
            final ChannelGuideAdapter adapter = ChannelGuideAdapter.this;
            int mPosition;

            ChannelGuideRowViewHolder(View view, int from, int to, ChannelGuideAdapter adapter) {
                super(view);

                mFrom = from;
                mTo = to;
                mAdapter = adapter;

                mChannelProvider = ChannelProvider.getInstance();
                mInflater = LayoutInflater.from(mContext);

                // Find views
                mChannelContainer = (LinearLayout) view.findViewById(R.id.channel_container);
                mChannelName = (TextView) view.findViewById(R.id.channel_name);
                mChannelNumber = (TextView) view.findViewById(R.id.channel_number);
                mChannelImage = (ImageView) view.findViewById(R.id.channel_image);
                mEventsList = (LinearLayout) view.findViewById(R.id.events);

                mLabelLive = (TextView) view.findViewById(R.id.label_live);
                mLabelRadio = (TextView) view.findViewById(R.id.label_radio);
                mLabelCatchupTv = (TextView) view.findViewById(R.id.label_catchup_tv);
                mLabelTVE = (TextView) view.findViewById(R.id.label_tve);
                mLabelSling = (TextView) view.findViewById(R.id.label_sling);
                mLabelHD = (TextView) view.findViewById(R.id.label_hd);
                mLabelAdult = (TextView) view.findViewById(R.id.label_adult);
            }

            /**
             * Picks one of four header backgrounds from the selected and premium flags. Every
             * caller passes isPremium() || isTvEverywhere() || isSling() as the premium flag.
             */
            public void markChannelSelected(boolean selected, boolean isPremium) {
                if (isPremium) {
                    if (selected) {
                        mChannelContainer.setBackgroundResource(R.drawable.guide_item_header_focused_premium);
                    } else {
                        mChannelContainer.setBackgroundResource(R.drawable.guide_item_header_normal_premium);
                    }
                } else {
                    if (selected) {
                        mChannelContainer.setBackgroundResource(R.drawable.guide_item_header_focused);
                    } else {
                        mChannelContainer.setBackgroundResource(R.drawable.guide_item_header_normal);
                    }
                }
            }

            /**
             * Rebinds a recycled row: it resets the position and cell count, header and labels,
             * then removes the old cells and lays out new ones across the window. requestFocus is
             * set on the provider's current channel, whose row asks one of its cells for focus
             * while rendering.
             */
            public void bindItem(DataRow item, int position) {
                mPosition = position;
                mCount = 0;

                final Channel channel = item.channel;
                markChannelSelected(false, channel.isPremium() || channel.isTvEverywhere() || channel.isSling());

                mChannelName.setText(channel.getName());
                mChannelNumber.setText(channel.getFormattedNumber());

                Glide.with(mContext)
                    .load(channel.getImageUrl())
                    .into(mChannelImage);

                boolean requestFocus = false;
                Channel currentChannel = mChannelProvider.getCurrent();
                if (channel == currentChannel) {
                    requestFocus = true;
                }

                // Register click on channel
                mChannelContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changeChannel(channel);
                    }
                });

                if (channel.isRadio()) {
                    mLabelLive.setVisibility(View.GONE);
                    mLabelRadio.setVisibility(View.VISIBLE);
                    mLabelCatchupTv.setVisibility(View.GONE);
                    mLabelTVE.setVisibility(View.GONE);
                    mLabelSling.setVisibility(View.GONE);
                } else if (channel.isTvEverywhere()) {
                    mLabelLive.setVisibility(View.GONE);
                    mLabelRadio.setVisibility(View.GONE);
                    mLabelCatchupTv.setVisibility(View.GONE);
                    mLabelTVE.setVisibility(View.VISIBLE);
                    mLabelSling.setVisibility(View.GONE);
                } else if (channel.isSling()) {
                    mLabelLive.setVisibility(View.GONE);
                    mLabelRadio.setVisibility(View.GONE);
                    mLabelCatchupTv.setVisibility(View.GONE);
                    mLabelTVE.setVisibility(View.GONE);
                    mLabelSling.setVisibility(View.VISIBLE);
                } else if (channel.isCatchUpTv()) {
                    mLabelLive.setVisibility(View.GONE);
                    mLabelRadio.setVisibility(View.GONE);
                    mLabelCatchupTv.setVisibility(View.VISIBLE);
                    mLabelTVE.setVisibility(View.GONE);
                    mLabelSling.setVisibility(View.GONE);
                } else {
                    mLabelLive.setVisibility(View.VISIBLE);
                    mLabelRadio.setVisibility(View.GONE);
                    mLabelCatchupTv.setVisibility(View.GONE);
                    mLabelTVE.setVisibility(View.GONE);
                    mLabelSling.setVisibility(View.GONE);
                }

                // Adult takes precedence, so an adult HD channel shows only the adult label in its
                // row.
                if (channel.isAdult()) {
                    mLabelAdult.setVisibility(View.VISIBLE);
                    mLabelHD.setVisibility(View.GONE);
                } else if (channel.isHd()) {
                    mLabelAdult.setVisibility(View.GONE);
                    mLabelHD.setVisibility(View.VISIBLE);
                } else {
                    mLabelAdult.setVisibility(View.GONE);
                    mLabelHD.setVisibility(View.GONE);
                }

                // Remove previous views
                mEventsList.removeAllViews();

                // Calculate row views elements
                boolean containsCurrentEvent = false;
                // Cells are laid out left to right using currentTimestamp as the cursor. Each
                // event is clipped to the window, and a gap of more than 60 s before it becomes an
                // empty cell. Example, window t..t+7200: A at t-1800..t+1800 and B at
                // t+2700..t+9000 give A t..t+1800, a gap t+1800..t+2700, then B t+2700..t+7200,
                // and no trailing gap. Gaps of 60 s or less get no cell.
                ArrayList<Event> currentEvents = item.events;
                if (currentEvents != null && currentEvents.size() > 0) {
                    int startTimestamp = mFrom;
                    int endTimestamp = startTimestamp + 7200;
                    int currentTimestamp = startTimestamp;
                    for (Event event : currentEvents) {
                        int timestamp = event.getStart();
                        if (timestamp < startTimestamp) {
                            timestamp = startTimestamp;
                        }

                        int eventEndTimestamp = event.getStart() + event.getDuration();
                        if (eventEndTimestamp > endTimestamp) { // Crop the event at the end of the interval
                            eventEndTimestamp = endTimestamp;
                        }

                        // Add a blank space before the event if needed
                        if (timestamp - currentTimestamp > 60) {
                            // On the current channel's row, a gap cell asks for focus if no
                            // earlier cell has set the flag, and the flag is then set.
                            renderEventCell(channel, null, currentTimestamp, timestamp, requestFocus && !containsCurrentEvent);
                            containsCurrentEvent = true;
                        }

                        // Add the cell for current event
                        currentTimestamp = eventEndTimestamp;

                        // For an event cell the flag is recomputed. It is true only on the current
                        // channel's row, for a current event, when the flag was not already set,
                        // and false otherwise. That value is both the cell's focus request and the
                        // flag carried into the next iteration.
                        if (requestFocus && !containsCurrentEvent && event.isCurrent()) {
                            containsCurrentEvent = true;
                        } else {
                            containsCurrentEvent = false;
                        }

                        renderEventCell(channel, event, timestamp, eventEndTimestamp, containsCurrentEvent);
                    }

                    // A trailing gap of more than 60 s fills the rest of the window up to
                    // endTimestamp.
                    if (endTimestamp - currentTimestamp > 60) {
                        renderEventCell(channel, null, currentTimestamp, endTimestamp, requestFocus && !containsCurrentEvent);
                    }

                } else { // No events for this channel
                    // A channel without events gets one empty cell spanning the whole window,
                    // which asks for focus on the current channel's row.
                    renderEventCell(channel, null, mFrom, mTo, requestFocus && !containsCurrentEvent);
                }
            }

            /**
             * Inflates one cell and sets its weight, text, background, id and focus links, then
             * attaches focus, click and key listeners and adds it to the row. The cell's index
             * within the row is mCount, which is incremented last.
             */
            private void renderEventCell(final Channel channel, final Event event, final int start, final int end, boolean requestFocus) {
                // Render the event cell view
                final RelativeLayout eventContainer = (RelativeLayout) mInflater.inflate(R.layout.guide_event_details, mEventsList, false);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) eventContainer.getLayoutParams();
                // The weight is the cell's length in seconds, so the row divides its width in
                // proportion: cells of 1800 s, 900 s and 4500 s take 25%, 12.5% and 62.5%.
                layoutParams.weight = end - start;

                final TextView eventDetails = (TextView) eventContainer.findViewById(R.id.guide_event_details);
                String fallbackEventName;
                if (channel.isRadio()) {
                    String radioFallback = channel.getGenre();
                    if (radioFallback == null || radioFallback.isEmpty()) {
                        radioFallback = mContext.getText(R.string.no_information_available).toString();
                    }
                    fallbackEventName = radioFallback;
                } else {
                    fallbackEventName = mContext.getText(R.string.no_information_available).toString();
                }
                eventDetails.setText(event != null ? event.getName() : fallbackEventName);

                if (channel.isPremium() || channel.isTvEverywhere() || channel.isSling()) {
                    eventDetails.setBackgroundResource(R.drawable.guide_item_premium);
                } else {
                    eventDetails.setBackgroundResource(R.drawable.guide_item);
                }

                Date currentTime = new Date();
                Date startTime = new Date((long) start * 1000);
                Date endTime = new Date((long) end * 1000);

                Date now = new Date();
                int nowTimestamp = (int) Math.floor(now.getTime() / 1000);

                // While now is inside this row's window, the cell containing now gets column 9999
                // and up/down links to column 9999 in the rows above and below, so vertical D-pad
                // moves go between current programmes. Otherwise only the first cell of each row
                // is linked to its neighbours' first cells. Example with base B: row 3, cell 2
                // gets B + 30002 and its current cell B + 39999.
                if (mFrom <= nowTimestamp && nowTimestamp <= mTo) {
                    if (startTime.getTime() <= currentTime.getTime() && currentTime.getTime() <= endTime.getTime()) {
                        // Use a fixed id for the current event
                        eventDetails.setId(getDynamicId(mPosition, 9999)); // Set a fake view position

                        // Set the neighbour rows
                        int previousPosition = mPosition - 1;
                        if (mAdapter.hasItemAtPosition(previousPosition)) {
                            eventDetails.setNextFocusUpId(getDynamicId(previousPosition, 9999));
                        }

                        int nextPosition = mPosition + 1;
                        if (mAdapter.hasItemAtPosition(nextPosition)) {
                            eventDetails.setNextFocusDownId(getDynamicId(nextPosition, 9999));
                        }

                    } else {
                        // Set position for other events
                        eventDetails.setId(getDynamicId(mPosition, mCount)); // Set an id to this view
                    }
                } else {
                    // Set position for all events
                    eventDetails.setId(getDynamicId(mPosition, mCount)); // Set an id to this view

                    if (mCount == 0) {
                        // Set the neighbour rows
                        int previousPosition = mPosition - 1;
                        if (mAdapter.hasItemAtPosition(previousPosition)) {
                            eventDetails.setNextFocusUpId(getDynamicId(previousPosition, 0));
                        }

                        int nextPosition = mPosition + 1;
                        if (mAdapter.hasItemAtPosition(nextPosition)) {
                            eventDetails.setNextFocusDownId(getDynamicId(nextPosition, 0));
                        }
                    }
                }

                // Change background to the selected on current event
                if (startTime.getTime() <= currentTime.getTime() && currentTime.getTime() <= endTime.getTime()) {
                    // Only the current channel's live cell is drawn as selected; every cell that
                    // does not contain now gets faded text.
                    if (channel == mChannelProvider.getCurrent()) {
                        if (channel.isPremium() || channel.isTvEverywhere() || channel.isSling()) {
                            eventDetails.setBackgroundResource(R.drawable.guide_item_selected_premium);
                        } else {
                            eventDetails.setBackgroundResource(R.drawable.guide_item_selected);
                        }
                    }
                } else {
                    eventDetails.setTextColor(ContextCompat.getColor(mContext, R.color.channel_guide_text_color_faded));
                }

                // Change background on focus
                eventDetails.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    // Gaining focus highlights this row's header and reports the cell to the
                    // adapter's listener, which is the fragment's channelGuideSelected; losing
                    // focus un-highlights the header. The holder is looked up by mPosition, and a
                    // row that is not laid out is skipped.
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            ChannelGuideRowViewHolder previousViewHolder = (ChannelGuideRowViewHolder) mRecyclerView.findViewHolderForAdapterPosition(mPosition);
                            if (previousViewHolder != null) {
                                previousViewHolder.markChannelSelected(false, channel.isPremium() || channel.isTvEverywhere() || channel.isSling());
                            }

                        } else {
                            ChannelGuideRowViewHolder currentViewHolder = (ChannelGuideRowViewHolder) mRecyclerView.findViewHolderForAdapterPosition(mPosition);
                            if (currentViewHolder != null) {
                                currentViewHolder.markChannelSelected(true, channel.isPremium() || channel.isTvEverywhere() || channel.isSling());
                            }
                            OnChannelGuideSelectedEventListener channelGuideSelectedEventListener = mAdapter.getOnChannelGuideSelectedEventListener();
                            channelGuideSelectedEventListener.channelGuideSelected(channel, event, start, end, mPosition, eventContainer);
                        }
                    }
                });

                // A click either switches channel or opens the popup. The popup hides mContainer,
                // gives focus to its close button, and rebinds its launch, close and action
                // buttons to this cell each time it opens.
                eventDetails.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Change channel if the user clicked an empty, a live or a radio event
                        if (event == null || event.isCurrent() || channel.isRadio()) {
                            changeChannel(channel);

                        } else {
                            mIsPopupOpened = true;

                            // Open the popup
                            mContainer.setVisibility(View.GONE);

                            mPopupEventDetailsViewHolder.mPopupEventContainer.setVisibility(View.VISIBLE);
                            mPopupEventDetailsViewHolder.mPopupEventCloseButton.requestFocus();

                            // Set onclick for launch button
                            mPopupEventDetailsViewHolder.mPopupEventLaunchButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    changeChannel(channel);
                                }
                            });

                            // Set onclick for close button
                            mPopupEventDetailsViewHolder.mPopupEventCloseButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Closing shows the guide again, hides the popup and returns
                                    // focus to this cell, whose focus listener reports it to
                                    // channelGuideSelected again.
                                    mContainer.setVisibility(View.VISIBLE);
                                    mPopupEventDetailsViewHolder.mPopupEventContainer.setVisibility(View.GONE);

                                    // Focus on the clicked event again
                                    eventDetails.requestFocus();

                                    mIsPopupOpened = false;
                                }
                            });

                            // The action button records a programme that has not started yet
                            // on a channel that can record, or cancels its pending recording.
                            mPopupEventDetailsViewHolder.mPopupEventActionButton.setVisibility(View.GONE);
                            // The action button offers recording only for channels that are not
                            // isTvEverywhere or isSling, that pass canDvr, and whose event has not
                            // started. event.getStart() is in seconds, so it is scaled by 1000L to
                            // compare with currentTimeMillis without int overflow. A pending
                            // recording gets the cancel text; any other status gets the record
                            // text.
                            if (!channel.isTvEverywhere() && !channel.isSling()) {
                                if (channel.canDvr() && event.getStart() * 1000L > System.currentTimeMillis()) {
                                    mPopupEventDetailsViewHolder.mPopupEventActionButton.setText(event.getDvrStatus() == EventDvrStatus.PENDING
                                            ? R.string.dvr_library_delete_pending_button : R.string.guide_record);
                                    mPopupEventDetailsViewHolder.mPopupEventActionButton.setOnClickListener(new EventDvrToggleClickListener(
                                            new ChannelGuideRowListener(channel, event, start, end, eventContainer, ChannelGuideRowViewHolder.this)));
                                    mPopupEventDetailsViewHolder.mPopupEventActionButton.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                });

                // Add custom actions
                eventDetails.setOnKeyListener(new View.OnKeyListener() {
                    // Stores this cell's index at render time. At key time mCount holds the row's
                    // cell count, so cellIndex == mCount - 1 identifies the last cell; with three
                    // cells, RIGHT on index 2 loads the next window.
                    private int cellIndex = mCount;

                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Vertical scroll if on last row
                        if (event.getAction() == KeyEvent.ACTION_DOWN &&
                            keyCode == KeyEvent.KEYCODE_DPAD_DOWN &&
                            mPosition == ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findLastVisibleItemPosition()) {

                            // On the last visible row, DOWN scrolls the list by one 80 dp row (160
                            // px at density 2, rounded up). It returns false, so the default focus
                            // search still runs.
                            float density = Utils.getLogicalDensity(getActivity());
                            float rowHeightDp = 80; // Row height in dp
                            int offsetYpx = (int) Math.ceil(density * rowHeightDp);
                            mRecyclerView.scrollBy(0, offsetYpx);

                            return false;
                        }

                        // Vertical scroll if on first row
                        if (event.getAction() == KeyEvent.ACTION_DOWN &&
                            keyCode == KeyEvent.KEYCODE_DPAD_UP &&
                            mPosition == ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition()) {

                            // Mirror of the DOWN case: on the first visible row, UP scrolls back
                            // one row height, and default focus handling still runs.
                            float density = Utils.getLogicalDensity(getActivity());
                            float rowHeightDp = 80; // Row height in dp
                            int offsetYpx = (int) Math.ceil(density * rowHeightDp);
                            mRecyclerView.scrollBy(0, -offsetYpx);

                            return false;
                        }

                        // Change interval forward
                        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && cellIndex == (mCount - 1)) {
                            loadNextInterval();
                            return true;
                        }

                        // Change interval backward
                        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT && cellIndex == 0) {
                            // Returning loadPreviousInterval's result lets LEFT fall through to
                            // default handling when the window is already at mMinFromDate.
                            return loadPreviousInterval();
                        }

                        return false;
                    }
                });

                // Add the event details to channel list
                mEventsList.addView(eventContainer);

                // The recording icon marks an event that is recorded.
                TextView recordingIcon = (TextView) eventContainer.findViewById(R.id.recording_icon);
                recordingIcon.setVisibility(getRecordingIconVisibility(event));

                // Focus is requested only after the cell is added to the row, because a view
                // outside the hierarchy cannot take focus.
                if (requestFocus) {
                    eventDetails.requestFocus();
                }

                // Incremented last, so the key listener created above stored this cell's index and
                // not the next one.
                mCount++;
            }

            /**
             * A row stride of 10000 leaves columns 0 to 9998 for ordinary cells plus slot 9999 for
             * the current cell. The base comes from View.generateViewId once per fragment.
             */
            private int getDynamicId(int rowPosition, int eventPosition) {
                return mInitialDynamicViewId + rowPosition * 10000 + eventPosition;
            }

            /**
             * Goes through the adapter's listener, which onLoadFinished set from the fragment's
             * host listener; when that listener is null the click does nothing.
             */
            final void changeChannel(Channel channel) {
                OnChannelSelectedListener listener = mAdapter.getOnChannelSelectedListener();
                if (listener != null) {
                    listener.onChannelSelected(channel);
                }
            }
        }

        /**
         * A channel with its events for the window in start order. For rows built from
         * onLoadFinished the list is never null, though it may be empty.
         */
        private class DataRow {
            public Channel channel;
            public ArrayList<Event> events;

            public DataRow(Channel channel, ArrayList<Event> events) {
                this.channel = channel;
                this.events = events;
            }
        }
    }

    /**
     * Plain holder of the popup's views, looked up once from the fragment root. It is static, so
     * it keeps no reference to the fragment.
     */
    static class PopupEventDetailsViewHolder {
        LinearLayout mPopupEventContainer;
        ImageView mPopupEventChannelThumb;
        TextView mPopupEventTitle;
        TextView mPopupEventChannelTitle;
        TextView mPopupEventTimelineStart;
        TextView mPopupEventTimelineEnd;
        TextView mPopupEventTimelineMiddle;
        TextView mPopupEventTimelineDelimiter;
        ProgressBar mPopupEventProgress;
        TextView mPopupEventProgressDelimiter;
        TextView mPopupEventDescription;
        Button mPopupEventLaunchButton;
        Button mPopupEventActionButton;
        Button mPopupEventCloseButton;
        TextView mPopupLabelLive;
        TextView mPopupLabelRadio;
        TextView mPopupLabelTve;
        TextView mPopupLabelSling;
        TextView mPopupLabelCatchupTv;
        TextView mPopupLabelAdult;
        TextView mPopupLabelHd;

        PopupEventDetailsViewHolder(View view) {
            mPopupEventContainer = (LinearLayout) view.findViewById(R.id.popup_event_container);
            mPopupEventChannelThumb = (ImageView) view.findViewById(R.id.popup_event_channel_thumb);
            mPopupEventTitle = (TextView) view.findViewById(R.id.popup_event_title);
            mPopupEventChannelTitle = (TextView) view.findViewById(R.id.popup_event_channel_title);
            mPopupEventTimelineStart = (TextView) view.findViewById(R.id.popup_event_timeline_start);
            mPopupEventTimelineEnd = (TextView) view.findViewById(R.id.popup_event_timeline_end);
            mPopupEventTimelineMiddle = (TextView) view.findViewById(R.id.popup_event_timeline_middle);
            mPopupEventTimelineDelimiter = (TextView) view.findViewById(R.id.popup_event_timeline_delimiter);
            mPopupEventProgress = (ProgressBar) view.findViewById(R.id.popup_event_progress);
            mPopupEventProgressDelimiter = (TextView) view.findViewById(R.id.popup_event_progress_delimiter);
            mPopupEventDescription = (TextView) view.findViewById(R.id.popup_event_description);
            mPopupEventLaunchButton = (Button) view.findViewById(R.id.popup_event_launch_button);
            mPopupEventActionButton = (Button) view.findViewById(R.id.popup_event_action_button);
            mPopupEventCloseButton = (Button) view.findViewById(R.id.popup_event_close_button);
            mPopupLabelLive = (TextView) view.findViewById(R.id.popup_label_live);
            mPopupLabelRadio = (TextView) view.findViewById(R.id.popup_label_radio);
            mPopupLabelTve = (TextView) view.findViewById(R.id.popup_label_tve);
            mPopupLabelSling = (TextView) view.findViewById(R.id.popup_label_sling);
            mPopupLabelCatchupTv = (TextView) view.findViewById(R.id.popup_label_catchup_tv);
            mPopupLabelAdult = (TextView) view.findViewById(R.id.popup_label_adult);
            mPopupLabelHd = (TextView) view.findViewById(R.id.popup_label_hd);
        }
    }

    /**
     * Plain holder of the side panel's views, bound once in onViewCreated and filled by
     * doOnChannelGuideSelectedEvent.
     */
    private static class SelectedEventDetailsViewHolder {
        public LinearLayout mSelectedEventContainer;
        public TextView mSelectedEventTitle;
        public TextView mSelectedEventChannelTitle;
        public TextView mSelectedEventTimelineStart;
        public TextView mSelectedEventTimelineEnd;
        public TextView mSelectedEventTimelineMiddle;
        public TextView mSelectedEventTimelineDelimiter;
        public ProgressBar mSelectedEventProgress;
        public TextView mSelectedEventProgressDelimiter;
        public TextView mSelectedEventDescription;
        public TextView mSelectedLabelLive;
        public TextView mSelectedLabelRadio;
        public TextView mSelectedLabelTve;
        public TextView mSelectedLabelSling;
        public TextView mSelectedLabelCatchupTv;
        public TextView mSelectedLabelAdult;
        public TextView mSelectedLabelHd;

        public SelectedEventDetailsViewHolder(View view) {
            mSelectedEventContainer = (LinearLayout) view.findViewById(R.id.selected_event_container);
            mSelectedEventTitle = (TextView) view.findViewById(R.id.selected_event_title);
            mSelectedEventChannelTitle = (TextView) view.findViewById(R.id.selected_event_channel_title);
            mSelectedEventTimelineStart = (TextView) view.findViewById(R.id.selected_event_timeline_start);
            mSelectedEventTimelineEnd = (TextView) view.findViewById(R.id.selected_event_timeline_end);
            mSelectedEventTimelineMiddle = (TextView) view.findViewById(R.id.selected_event_timeline_middle);
            mSelectedEventTimelineDelimiter = (TextView) view.findViewById(R.id.selected_event_timeline_delimiter);
            mSelectedEventProgress = (ProgressBar) view.findViewById(R.id.selected_event_progress);
            mSelectedEventProgressDelimiter = (TextView) view.findViewById(R.id.selected_event_progress_delimiter);
            mSelectedEventDescription = (TextView) view.findViewById(R.id.selected_event_description);
            mSelectedLabelLive = (TextView) view.findViewById(R.id.selected_label_live);
            mSelectedLabelRadio = (TextView) view.findViewById(R.id.selected_label_radio);
            mSelectedLabelTve = (TextView) view.findViewById(R.id.selected_label_tve);
            mSelectedLabelSling = (TextView) view.findViewById(R.id.selected_label_sling);
            mSelectedLabelCatchupTv = (TextView) view.findViewById(R.id.selected_label_catchup_tv);
            mSelectedLabelAdult = (TextView) view.findViewById(R.id.selected_label_adult);
            mSelectedLabelHd = (TextView) view.findViewById(R.id.selected_label_hd);
        }
    }

    /**
     * Also hides the subscription overlay and shows the channel title over the preview again.
     */
    @Override
    protected void hideErrorLayoutElements() {
        super.hideErrorLayoutElements();
        // Subscription required screen
        mSubscrRequired.setVisibility(View.GONE);
        mPreviewPlayerChannelTitle.setVisibility(View.VISIBLE);
    }

    /**
     * Delegates unchanged to the inherited error screen.
     */
    @Override
    protected void showErrorScreen(String msg) {
        super.showErrorScreen(msg);
    }

    /**
     * Clears the other error layouts first, then shows the subscription message with a purchase
     * link and plays previewUrl behind it. The preview channel title stays hidden while the
     * overlay is up.
     */
    @Override
    protected void showSubscriptionErrorScreen(String message, int packages, final String previewUrl) {
        hideErrorLayoutElements();

        mPreviewPlayerChannelTitle.setVisibility(View.GONE);
        // Load the subscription required screen
        mSubscrRequiredTitle.setText(message);
        String visitPurchasePackageLink = "http://www.tv-portal.example".replace("http://", "") + "/offers";
        mSubscrRequiredSubtitle.setText(
            Html.fromHtml(
                String.format(
                    getString(R.string.visit_purchase_package),
                    visitPurchasePackageLink
                )
            )
        );

        mSubscrRequired.setVisibility(View.VISIBLE);

        playPreviewStream(previewUrl);
    }

    /**
     * Uses the same overlay with a caller-supplied title and subtitle but starts no preview
     * stream; it only makes the player view visible.
     */
    @Override
    protected void showRequiredMembershipScreen(String title, String subtitle) {
        // Load the membership required screen
        mPreviewPlayerChannelTitle.setVisibility(View.GONE);
        mSubscrRequiredTitle.setText(title);
        mSubscrRequiredSubtitle.setText(subtitle);

        mSubscrRequired.setVisibility(View.VISIBLE);
        mChannelPlayer.setVisibility(View.VISIBLE); // Don't play preview for membership required
    }
}
