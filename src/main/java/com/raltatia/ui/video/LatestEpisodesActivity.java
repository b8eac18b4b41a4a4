/*
 * Shows the latest video episodes as a four-column grid, loading them 20 at a time from the
 * backend. onCreate shows a loading fragment and requests the first page; when it arrives the
 * videos go into the activity's list and LatestEpisodesFragment replaces the loading view. The
 * fragment builds its grid from that same list and the total count, then asks the activity for
 * further pages as the user scrolls, using the list size as the offset. Each request first cancels
 * any outstanding one under the same tag. A bad status, malformed JSON or a network failure
 * replaces the content with an error fragment.
 */
package com.raltatia.ui.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltatia.ui.R;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.backend.ApiHelper;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.model.Video;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LatestEpisodesActivity extends VideoLibraryTabsActivity {
    private static final String TAG = LatestEpisodesActivity.class.getName();

    private Api mApi;

    /**
     * Read from pager.total only when the first page (skip 0) arrives, and stays 0 until then. The
     * fragment uses it both as the upper bound for paging and as the count shown in the grid
     * header.
     */
    private int mTotalVideos = 0;

    /**
     * Holds every loaded video in arrival order. The fragment keeps a reference to this same list
     * object, so videos appended on either side are visible to both.
     */
    private List<Video> mVideos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApi = Api.getInstance(this.getApplicationContext());

        mTabLatestEpisodes.setSelected(true);

        setBreadcrumbsTitle(getString(R.string.tab_latest_episodes));

        showLoadingFragment(R.string.loading_latest_episodes);

        // The listener only runs on a status-200 reply. The fragment is created after the videos
        // are appended because its onCreateView reads the list and total once. Committing the
        // replace swaps out the loading fragment.
        loadLatestEpisodes(0, 20, new OnLoadedVideosListener() {
            @Override
            public void onLoaded(List<Video> videos) {
                for (Video video : videos) {
                    mVideos.add(video);
                }

                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                LatestEpisodesFragment latestEpisodesFragment = LatestEpisodesFragment.newInstance();
                fragmentTransaction.replace(R.id.container, latestEpisodesFragment);
                fragmentTransaction.commit();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Records this tab in History each time the screen comes to the front, not only on first
        // creation.
        History.getInstance(this).setHistoryVideoLibraryLatestEpisodes();

        // Disable activity opening animations
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A first page still loading is cancelled, so no reply commits once the state is saved;
        // the screen loads again on resume. A later page goes on.
        if (isLoadCut()) {
            mApi.cancelAll("Api:getLatestVideoEpisodes");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Returns the live list rather than a copy. Later pages appended by the fragment therefore
     * land here too.
     */
    public List<Video> getVideos() {
        return mVideos;
    }

    public int getTotalVideos() {
        return mTotalVideos;
    }

    /**
     * Requests up to limit videos starting at offset skip and parses the reply on the response
     * thread Volley delivers to. The listener only gets the videos of this page, never the whole
     * list, so the caller is in charge of appending them.
     */
    public void loadLatestEpisodes(final int skip, final int limit, final OnLoadedVideosListener listener) {
        // Only the newest request can reach its listener. For example, a scroll-triggered page
        // request drops a still-pending earlier one, whose listener then never fires.
        mApi.cancelAll("Api:getLatestVideoEpisodes");

        mApi.getLatestVideoEpisodes(
                skip, limit,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            int status = response.getInt("status");

                            // The status comes from the JSON body and is checked in addition to
                            // Volley's own HTTP handling. Any value other than 200 is treated as
                            // an error.
                            if (status == 200) {
                                List<Video> loadedVideos = new ArrayList<>();

                                JSONArray jsonVideos = response.getJSONArray("videos");

                                // A malformed entry is logged and skipped rather than failing the
                                // page, so loadedVideos can be shorter than the JSON array.
                                for (int i = 0; i < jsonVideos.length(); i++) {
                                    try {
                                        JSONObject jsonVideo = jsonVideos.getJSONObject(i);
                                        Video video = ApiHelper.getVideoFromJson(jsonVideo);
                                        loadedVideos.add(video);
                                    } catch (JSONException e) {
                                        Log.e(TAG, "Skipped loading video: " + e.toString());
                                    }
                                }

                                // A first page without a pager object throws here. The outer catch
                                // then shows the JSON error, and the listener is not called.
                                if (skip == 0) {
                                    mTotalVideos = response.getJSONObject("pager").getInt("total");
                                }

                                listener.onLoaded(loadedVideos);
                            } else {
                                // Builds a title such as "404. Not Found" from the status and
                                // title fields. A missing title or reason field also ends in the
                                // JSON error below.
                                String errorTitle = response.getString("status") + ". " +
                                        response.getString("title");
                                String errorDetails = response.getString("reason");

                                showErrorFragment(errorTitle, errorDetails);
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, (!TextUtils.isEmpty(e.getMessage())) ?
                                    e.getMessage() : e.toString());
                            String errorTitle = getResources().getString(R.string.json_error_title);
                            String errorDetails = getResources().getString(R.string.json_error_message);

                            showErrorFragment(errorTitle, errorDetails);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, (!TextUtils.isEmpty(error.getMessage())) ?
                                error.getMessage() : error.toString());
                        String errorTitle = getResources().getString(R.string.communication_error_title);
                        String errorDetails = getResources().getString(R.string.communication_error_details);

                        showErrorFragment(errorTitle, errorDetails);
                    }
                }
        );
    }

    /**
     * Renders the activity's videos as a focusable grid and asks the activity for more pages as
     * scrolling nears the end.
     */
    public static class LatestEpisodesFragment extends Fragment {
        private LatestEpisodesActivity mLatestEpisodesActivity;

        private List<Video> mVideos;

        private int mTotalVideos = 0;

        public static LatestEpisodesFragment newInstance() {
            return new LatestEpisodesFragment();
        }

        @Override
        public void onAttach(Activity activity) {
            // Both onAttach overloads cast the host the same way. Which one runs depends on the
            // platform level, and either way mLatestEpisodesActivity is set before onCreateView
            // reads it.
            super.onAttach(activity);

            try {
                mLatestEpisodesActivity = (LatestEpisodesActivity) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must be a subclass of LatestEpisodesActivity");
            }
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);

            try {
                mLatestEpisodesActivity = (LatestEpisodesActivity) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString()
                        + " must be a subclass of LatestEpisodesActivity");
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_video_library_content, container, false);

            // Read once per view creation. Later pages change mVideos through the shared list, but
            // mTotalVideos keeps the value captured here.
            mVideos = mLatestEpisodesActivity.getVideos();
            mTotalVideos = mLatestEpisodesActivity.getTotalVideos();

            final RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview_video_library);

            final VideoLibraryAdapter adapter = new VideoLibraryAdapter((AppCompatActivity) getActivity());

            // Without videos the header keeps its layout defaults and the grid starts empty.
            boolean hasVideos = ((mVideos != null) && (mVideos.size() > 0));

            // Update grid header
            TextView headerTitle = (TextView) rootView.findViewById(R.id.header_title);
            final TextView headerCounter = (TextView) rootView.findViewById(R.id.header_counter);

            if (hasVideos) {
                headerTitle.setText(getString(R.string.tab_latest_episodes));

                // The plural form is chosen by the total. For example, a total of 1 picks the
                // singular string, and the total is then formatted into it.
                String gridCountPlurals = getResources().getQuantityString(
                        R.plurals.grid_video_count, mTotalVideos);
                String gridCountTotal = String.format(gridCountPlurals, mTotalVideos);

                headerCounter.setText(Html.fromHtml(gridCountTotal));
            }

            // Computed outside the hasVideos branch so the focus listener can always restore the
            // total count when a card loses focus.
            final String gridCountPlurals = getResources().getQuantityString(
                    R.plurals.grid_video_count, mTotalVideos);
            final String gridCountTotal = String.format(gridCountPlurals, mTotalVideos);

            final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        headerCounter.setText(Html.fromHtml(gridCountTotal));
                    } else {
                        // Adapter positions are zero-based, so the third card gives 2+1 = 3. With
                        // a total of 45 this is formatted as the current position, 3, out of 45.
                        int gridCurrentPosition = recyclerView.getChildAdapterPosition(v)+1;

                        String gridCountCurrentPlurals = mLatestEpisodesActivity.getResources().getQuantityString(
                                R.plurals.current_grid_video_count, mTotalVideos);
                        String gridCountCurrent = String.format(gridCountCurrentPlurals,
                                gridCurrentPosition, mTotalVideos);

                        headerCounter.setText(Html.fromHtml(gridCountCurrent));
                    }
                }
            };

            if (hasVideos) {
                for (final Video video : mVideos) {
                    adapter.addVideo(video, focusChangeListener, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(mLatestEpisodesActivity, VideoDetailsActivity.class);
                            intent.putExtra(VideoDetailsActivity.EXTRA_VIDEO_ID, video.getId());
                            intent.putExtra(VideoDetailsActivity.EXTRA_LATEST_EPISODES, true);
                            startActivity(intent);
                            mLatestEpisodesActivity.overridePendingTransition(0, 0);
                        }
                    });
                }
            }

            // Lays the grid out in four columns, and the same manager is handed to the scroll
            // listener below.
            final GridLayoutManager manager = new GridLayoutManager(getActivity(), 4);

            recyclerView.setLayoutManager(manager);

            int spacing = (int) getResources().getDimension(R.dimen.video_library_grid_spacing);

            recyclerView.addItemDecoration(new SpaceItemDecoration(spacing));

            recyclerView.setHasFixedSize(true);

            recyclerView.setAdapter(adapter);

            // Focuses the first card after the first layout pass, which is when view holders
            // exist. The listener removes itself, so this happens once. If position 0 has no
            // holder, nothing is focused.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(0);
                            if (holder != null) {
                                holder.itemView.requestFocus();
                            }

                            recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });

            recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(manager) {
                @Override
                public void onLoadMore() {
                    // Paging stops once the list reaches the total. With a total of 45 the offsets
                    // go 20, 40 and then stop at 45; with a total of 0 nothing more is requested.
                    if (mVideos.size() < mTotalVideos) {
                        mLatestEpisodesActivity.loadLatestEpisodes(mVideos.size(), 20, new OnLoadedVideosListener() {
                            @Override
                            public void onLoaded(List<Video> videos) {
                                for (final Video video : videos) {
                                    // Appending to the shared list moves the next request's offset
                                    // forward. Each new card gets the same focus and click
                                    // handling as the first page.
                                    mVideos.add(video);

                                    adapter.addVideo(video, focusChangeListener, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent intent = new Intent(mLatestEpisodesActivity, VideoDetailsActivity.class);
                                            intent.putExtra(VideoDetailsActivity.EXTRA_VIDEO_ID, video.getId());
                                            intent.putExtra(VideoDetailsActivity.EXTRA_LATEST_EPISODES, true);
                                            startActivity(intent);
                                            mLatestEpisodesActivity.overridePendingTransition(0, 0);
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            });

            return rootView;
        }
    }
}
