/*
 * Shows the DVR recordings from the shared DvrProvider as a grid split into status tabs, with a
 * sort spinner and a storage usage bar. onCreateView wires the tab views, spinner and
 * RecyclerView, then calls reloadCurrentTab, which each tab click and each sort change also call.
 * That method marks the chosen tab, records it in History, filters the provider's recordings by
 * that status, sorts them and refills the adapter. Grid items update an "n of total" counter on
 * focus and open DvrItemDetailsFragment on click with a back-stack entry. The fragment arguments
 * decide the first tab and whether the failed tab appears.
 */
package com.raltatia.ui.dvr;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.raltatia.ui.R;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.model.Dvr;
import com.raltatia.ui.model.DvrProvider;
import com.raltatia.ui.model.DvrStatus;
import com.raltatia.ui.video.GridLayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class DvrLibraryActivityFragment extends Fragment {

    /**
     * Argument keys written in newInstance and read back in onCreate.
     */
    private static final String ARG_HAS_FAILED_REQUESTS = "has_failed_requests";
    private static final String ARG_INITIAL_TAB = "initial_tab";
    private final DvrProvider mDvrProvider = DvrProvider.getInstance();
    private LinearLayout mTabRecorded;
    private LinearLayout mTabRecording;
    private LinearLayout mTabScheduled;
    private LinearLayout mTabFailed;
    private ImageView mTabRecordedImage;
    private ImageView mTabRecordingImage;
    private ImageView mTabScheduledImage;
    private ImageView mTabFailedImage;
    private RecyclerView mRecyclerView;
    private LinearLayout mOptions;
    private TextView mEmptyView;
    private TextView mItemsCounter;
    private boolean mHasFailedRequests;
    private DvrLibraryAdapter mAdapter;
    /**
     * Starts as READY so the fragment still has a tab when it is created without arguments.
     */
    private DvrStatus mSelectedTab = DvrStatus.READY;
    /**
     * Date order is the default and matches spinner position 0 in the listener below.
     */
    private int mSortingOrder = SORTING_ORDER_DATE;
    private static final int SORTING_ORDER_DATE = 0;
    private static final int SORTING_ORDER_TITLE = 1;


    public DvrLibraryActivityFragment() {
    }

    /**
     * Values travel as fragment arguments, which the framework keeps when it recreates the
     * fragment.
     */
    public static DvrLibraryActivityFragment newInstance(boolean hasFailedRequests, DvrStatus initialTab) {
        DvrLibraryActivityFragment fragment = new DvrLibraryActivityFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_HAS_FAILED_REQUESTS, hasFailedRequests);
        args.putSerializable(ARG_INITIAL_TAB, initialTab);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mHasFailedRequests = getArguments().getBoolean(ARG_HAS_FAILED_REQUESTS);
            mSelectedTab = (DvrStatus) getArguments().getSerializable(ARG_INITIAL_TAB);
            // A null tab in the arguments falls back to READY, the same default the activity uses.
            if (mSelectedTab == null) {
                mSelectedTab = DvrStatus.READY;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dvr_library, container, false);

        mRecyclerView =
                (RecyclerView) rootView.findViewById(R.id.recyclerview_dvr_library);
        // Created before reloadCurrentTab runs, since that method clears and refills it.
        mAdapter = new DvrLibraryAdapter(getActivity());

        GridLayoutManager manager = new GridLayoutManager(getActivity(), 3);
        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.addItemDecoration(new DvrLibrarySpaceItemDecoration(
                (int) getResources().getDimension(R.dimen.video_library_grid_spacing)));
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mAdapter);

        mOptions = (LinearLayout) rootView.findViewById(R.id.options);
        mEmptyView = (TextView) rootView.findViewById(R.id.empty_view);
        mItemsCounter = (TextView) rootView.findViewById(R.id.items_counter);
        mTabRecorded = (LinearLayout) rootView.findViewById(R.id.tab_recorded);
        mTabRecordedImage = (ImageView) rootView.findViewById(R.id.tab_recorded_image);
        mTabRecording = (LinearLayout) rootView.findViewById(R.id.tab_recording);
        mTabRecordingImage = (ImageView) rootView.findViewById(R.id.tab_recording_image);
        mTabScheduled = (LinearLayout) rootView.findViewById(R.id.tab_scheduled);
        mTabScheduledImage = (ImageView) rootView.findViewById(R.id.tab_scheduled_image);
        mTabFailed = (LinearLayout) rootView.findViewById(R.id.tab_failed);
        mTabFailedImage = (ImageView) rootView.findViewById(R.id.tab_failed_image);

        // Each tab click only changes mSelectedTab and rebuilds the grid from the provider.
        mTabRecorded.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedTab = DvrStatus.READY;
                reloadCurrentTab();
            }
        });
        mTabRecording.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedTab = DvrStatus.RECORDING;
                reloadCurrentTab();
            }
        });
        mTabScheduled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedTab = DvrStatus.PENDING;
                reloadCurrentTab();
            }
        });
        // Only when the activity saw a FAILED recording is the failed tab shown and given a click
        // listener.
        if (mHasFailedRequests) {
            mTabFailed.setVisibility(View.VISIBLE);
            mTabFailed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSelectedTab = DvrStatus.FAILED;
                    reloadCurrentTab();
                }
            });
        } else {
            mTabFailed.setVisibility(View.GONE);
        }


        Spinner spinner = (Spinner) rootView.findViewById(R.id.sorting);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                getActivity(), R.array.dvr_sort_options, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long itemId) {
                // Positions follow R.array.dvr_sort_options: 0 is date, 1 is title, and any other
                // position is ignored. The guard skips a rebuild when the picked order is already
                // active, for instance position 0 while the default date order is set.
                if (position == 0) {
                    if (mSortingOrder != SORTING_ORDER_DATE) {
                        mSortingOrder = SORTING_ORDER_DATE;
                        reloadCurrentTab();
                    }
                } else if (position == 1) {
                    if (mSortingOrder != SORTING_ORDER_TITLE) {
                        mSortingOrder = SORTING_ORDER_TITLE;
                        reloadCurrentTab();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // nothing
            }
        });

        // Set initial tab
        reloadCurrentTab();

        // Setup DVR usage bar
        TextView dvrUsageTitleTextView = (TextView) rootView.findViewById(R.id.dvr_library_usage_title);
        ProgressBar dvrUsageProgress = (ProgressBar) rootView.findViewById(R.id.dvr_library_usage_progress);

        DvrUsage dvrUsage = DvrUsage.getInstance(getActivity());
        // Used is set from the provider's request count here, while the total comes from the limit
        // the activity parsed from the reply.
        dvrUsage.setUsed(mDvrProvider.getRequestsCount());
        // An UNLIMITED total hides both the usage text and the bar.
        if (dvrUsage.getTotal() == DvrUsage.UNLIMITED) {
            dvrUsageTitleTextView.setVisibility(View.GONE);
            dvrUsageProgress.setVisibility(View.GONE);
        } else {
            String dvrLibraryUsageTitle = String.format(getString(R.string.dvr_library_usage), dvrUsage.getAvailable(), dvrUsage.getTotal());
            dvrUsageTitleTextView.setText(Html.fromHtml(dvrLibraryUsageTitle));
            dvrUsageTitleTextView.setVisibility(View.VISIBLE);

            // Integer percentage: with 15 used of 40, 15 * 100 / 40 = 1500 / 40 = 37 after
            // truncation. Multiplying first keeps the fraction, where 15 / 40 would give 0.
            dvrUsageProgress.setProgress(dvrUsage.getUsed() * 100 / dvrUsage.getTotal());
            dvrUsageProgress.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        // History is written again each time the fragment resumes, not only on tab changes.
        super.onResume();
        // Save opened tab to history
        History.getInstance(getActivity()).setHistoryDvrLibrary(mSelectedTab.toString());
    }

    /**
     * Rebuilds the grid for mSelectedTab and mSortingOrder from scratch; it uses the views looked
     * up in onCreateView, so it cannot run before them.
     */
    private void reloadCurrentTab() {

        History.getInstance(getActivity()).setHistoryDvrLibrary(mSelectedTab.toString());

        // Exactly one of the four tabs is activated, focused and shows its image; a status other
        // than these four leaves the tab views unchanged.
        if (mSelectedTab == DvrStatus.READY) {
            mTabRecorded.setActivated(true);
            mTabRecording.setActivated(false);
            mTabScheduled.setActivated(false);
            mTabFailed.setActivated(false);
            mTabRecorded.requestFocus();
            mTabRecordedImage.setVisibility(View.VISIBLE);
            mTabRecordingImage.setVisibility(View.GONE);
            mTabScheduledImage.setVisibility(View.GONE);
            mTabFailedImage.setVisibility(View.GONE);
        } else if (mSelectedTab == DvrStatus.RECORDING) {
            mTabRecorded.setActivated(false);
            mTabRecording.setActivated(true);
            mTabScheduled.setActivated(false);
            mTabFailed.setActivated(false);
            mTabRecording.requestFocus();
            mTabRecordedImage.setVisibility(View.GONE);
            mTabRecordingImage.setVisibility(View.VISIBLE);
            mTabScheduledImage.setVisibility(View.GONE);
            mTabFailedImage.setVisibility(View.GONE);
        } else if (mSelectedTab == DvrStatus.PENDING) {
            mTabRecorded.setActivated(false);
            mTabRecording.setActivated(false);
            mTabScheduled.setActivated(true);
            mTabFailed.setActivated(false);
            mTabScheduled.requestFocus();
            mTabRecordedImage.setVisibility(View.GONE);
            mTabRecordingImage.setVisibility(View.GONE);
            mTabScheduledImage.setVisibility(View.VISIBLE);
            mTabFailedImage.setVisibility(View.GONE);
        } else if (mSelectedTab == DvrStatus.FAILED) {
            mTabRecorded.setActivated(false);
            mTabRecording.setActivated(false);
            mTabScheduled.setActivated(false);
            mTabFailed.setActivated(true);
            mTabFailed.requestFocus();
            mTabRecordedImage.setVisibility(View.GONE);
            mTabRecordingImage.setVisibility(View.GONE);
            mTabScheduledImage.setVisibility(View.GONE);
            mTabFailedImage.setVisibility(View.VISIBLE);
        }

        // Emptied first, so switching tabs or sort order never mixes old and new items.
        mAdapter.clear();
        List<Dvr> requests = new ArrayList<Dvr>();
        // Keeps only recordings whose status equals the selected tab; the map's iteration order
        // does not matter because the list is sorted next.
        for (Map.Entry<Integer, Dvr> entry : mDvrProvider.getRequests().entrySet()) {
            Dvr current = entry.getValue();
            if (current.getStatus().equals(mSelectedTab)) {
                requests.add(entry.getValue());
            }
        }

        if (requests.size() > 0) {
            // String.compareTo is case-sensitive and compares character codes, so "Zoo" sorts
            // before "apple".
            if (mSortingOrder == SORTING_ORDER_TITLE) {
                Collections.sort(requests, new Comparator<Dvr>() {
                    @Override
                    public int compare(Dvr dvr1, Dvr dvr2) {
                        String title1 = dvr1.getEvent().getName();
                        String title2 = dvr2.getEvent().getName();
                        return title1.compareTo(title2);
                    }
                });
            } else if (mSortingOrder == SORTING_ORDER_DATE) {
                Collections.sort(requests, new Comparator<Dvr>() {
                    @Override
                    public int compare(Dvr dvr1, Dvr dvr2) {
                        int start1 = dvr1.getEvent().getStart();
                        int start2 = dvr2.getEvent().getStart();
                        // Ascending by start time. Explicit comparison is used because start1 - start2 can
                        // overflow when the values are far apart.
                        return start1 == start2 ? 0 : (start1 < start2 ? -1 : 1);
                    }
                });
            }
            final int total = requests.size();
            // Built once per rebuild from the plural resource with the filtered count, e.g. 7 when
            // seven recordings have this status.
            final String itemsCounter = String.format(getResources().getQuantityString(R.plurals.grid_items_count, total), total);
            View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (!hasFocus) {
                        // no item is selected in grid
                        mItemsCounter.setText(Html.fromHtml(itemsCounter));
                    } else {
                        // Adapter positions start at 0, so the third item (position 2) shows as 3
                        // of total.
                        int current = mRecyclerView.getChildAdapterPosition(view) + 1;
                        String itemsCounterCurrent = String.format(
                                getResources().getQuantityString(R.plurals.current_grid_items_count, total), current, total);
                        mItemsCounter.setText(Html.fromHtml(itemsCounterCurrent));
                    }
                }
            };
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The item's adapter id, narrowed to int, is used as the event id for the
                    // details fragment.
                    int eventId = (int) mRecyclerView.getChildItemId(view);
                    DvrItemDetailsFragment dvrItemDetailsFragment = DvrItemDetailsFragment.newInstance(eventId);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.container, dvrItemDetailsFragment);
                    // Added to the back stack so Back pops the details and returns to this grid.
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            };
            for (Dvr item : requests) {
                mAdapter.addItem(item, focusChangeListener, onClickListener);
            }
            mItemsCounter.setText(Html.fromHtml(itemsCounter));
        }

        // The empty state follows the adapter count: the options row becomes INVISIBLE, keeping
        // its space, and the empty view shows a message matching the tab.
        if (mAdapter.getItemCount() > 0) {
            mOptions.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        } else {
            mOptions.setVisibility(View.INVISIBLE);
            if (mSelectedTab.equals(DvrStatus.READY)) {
                mEmptyView.setText(R.string.dvr_empty_view_recorded);
            } else if (mSelectedTab.equals(DvrStatus.RECORDING)) {
                mEmptyView.setText(R.string.dvr_empty_view_recording);
            } else if (mSelectedTab.equals(DvrStatus.PENDING)) {
                mEmptyView.setText(R.string.dvr_empty_view_pending);
            } else if (mSelectedTab.equals(DvrStatus.FAILED)) {
                mEmptyView.setText(R.string.dvr_empty_view_failed);
            }
            mEmptyView.setVisibility(View.VISIBLE);
        }

        // focus first item
        mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The holder for position 0 exists only after RecyclerView has laid out its
                // children, which is why this runs in a layout callback; with no items it stays
                // null and focus stays on the tab.
                RecyclerView.ViewHolder vh = mRecyclerView.findViewHolderForAdapterPosition(0);
                if (vh != null) {
                    vh.itemView.requestFocus();
                }
                // Removed on the first call so later layout passes, such as during scrolling, do
                // not keep pulling focus back to the first item.
                mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }
}
