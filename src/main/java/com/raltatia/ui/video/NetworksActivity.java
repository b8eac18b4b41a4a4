/*
 * Builds the networks screen of the video library. The activity makes three requests in turn: the
 * networks root, then that root's subcategories (the networks), then a first page of the root
 * category's videos. Each request starts from the success callback of the one before. Once all
 * three succeed it swaps in NetworkFragment; a bad status, unreadable JSON or a transport error
 * shows an error fragment instead. The fragment reads the activity's lists and total, shows
 * networks then videos in a four-column grid, and loads further video pages through the activity
 * as the user scrolls. Both hold the same list objects, so videos the fragment appends also appear
 * in the activity's list.
 */
package com.raltatia.ui.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.raltatia.ui.model.VideoCategory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the results of the loading chain so the fragment, created only at the end, can read them
 * through the getters rather than through its arguments.
 */
public class NetworksActivity extends VideoLibraryTabsActivity {
    private static final String TAG = NetworksActivity.class.getName();
    private Api mApi;
    /**
     * Total video count from the server's pager; it is set only from the reply to a request with
     * offset 0.
     */
    private int mTotalVideos = 0;
    /**
     * Networks found under the root category, appended by loadSpecificNetworkItems and read by
     * reference by the fragment.
     */
    private List<VideoCategory> mNetworks = new ArrayList<>();
    private List<Video> mVideos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Api instance is obtained with the application context, so it is not bound to this
        // activity instance.
        mApi = Api.getInstance(this.getApplicationContext());
        mTabNetworks.setSelected(true);
        setBreadcrumbsTitle(getString(R.string.tab_networks));
        loadNetworksRoot();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not just the first, so this screen is recorded each time it
        // returns to the front.
        History.getInstance(this).setHistoryVideoLibraryNetworks();
        // Zero for both animations turns off the transition as this screen comes to the front.
        NetworksActivity.this.overridePendingTransition(0, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A load still under way is cancelled, so no reply commits once the state is saved; the
        // screen loads again on resume. A later page goes on.
        if (isLoadCut()) {
            mApi.cancelAll("Api:getVideoNetworksRoot");
            mApi.cancelAll("Api:getItemsPerCategory");
            mApi.cancelAll("Api:getVideosPerCategory");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Returns the field itself rather than a copy, so anything the fragment adds is visible here
     * too.
     */
    public List<VideoCategory> getNetworks() {
        return mNetworks;
    }

    public List<Video> getVideos() {
        return mVideos;
    }

    public int getTotalVideos() {
        return mTotalVideos;
    }

    /**
     * First step of the chain: shows a loading screen, asks for the networks root and, when the
     * body reports status 200, passes the root category's id on to loadSpecificNetworkItems.
     */
    public void loadNetworksRoot() {
        showLoadingFragment(R.string.loading_networks);
        // Drops any earlier root request with this tag, so a restarted load cannot be driven by a
        // stale reply.
        mApi.cancelAll("Api:getVideoNetworksRoot");
        mApi.getVideoNetworksRoot(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A successful HTTP reply is not enough; the body's own "status" must be 200.
                    // Otherwise status and title are joined into the error heading, e.g. 404 and
                    // "Not Found" give "404. Not Found", with "reason" as the message.
                    if (response.getInt("status") == 200) {
                        int categoryId = response.getJSONObject("category").getInt("id");
                        loadSpecificNetworkItems(categoryId);
                    } else {
                        String title = response.getString("status") + ". " + response.getString("title");
                        String message = response.getString("reason");
                        showErrorFragment(title, message);
                    }
                } catch (JSONException e) {
                    // Falls back to toString when the message is null or empty, so the log line is
                    // never blank.
                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                    String title = getResources().getString(R.string.json_error_title);
                    String message = getResources().getString(R.string.json_error_message);
                    showErrorFragment(title, message);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
                String title = getResources().getString(R.string.communication_error_title);
                String message = getResources().getString(R.string.communication_error_details);
                showErrorFragment(title, message);
            }
        });
    }

    /**
     * Fetches one page of a category's videos, with offset and limit counted in videos, and passes
     * the parsed list to the listener. On any error the error screen is shown and the listener is
     * not called. A video that fails to parse is logged and skipped, so a page can hold fewer
     * videos than requested.
     */
    public void loadSpecificCategoryVideos(final int categoryId, final int offset, final int limit, final OnLoadedVideosListener listener) {
        // Starting a page request cancels any earlier one with the same tag, and a cancelled
        // request's listener does not run.
        mApi.cancelAll("Api:getVideosPerCategory");
        mApi.getVideosPerCategory(categoryId, offset, limit, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getInt("status") == 200) {
                        List<Video> loadedVideos = new ArrayList<>();
                        JSONArray jsonVideos = response.getJSONArray("videos");
                        for (int i = 0; i < jsonVideos.length(); i++) {
                            try {
                                JSONObject jsonVideo = jsonVideos.getJSONObject(i);
                                Video video = ApiHelper.getVideoFromJson(jsonVideo);
                                loadedVideos.add(video);
                            } catch (JSONException e) {
                                Log.e(TAG, "Skipped loading video: " + e.toString());
                            }
                        }
                        // Only the first page records the pager total; later pages leave the count
                        // that the fragment compares against unchanged.
                        if (offset == 0)
                            mTotalVideos = response.getJSONObject("pager").getInt("total");
                        // Also called when the page is empty, so callers must handle a list of
                        // zero videos.
                        listener.onLoaded(loadedVideos);
                    } else {
                        // update with error fragment
                        String title = response.getString("status") + ". " + response.getString("title");
                        String message = response.getString("reason");
                        showErrorFragment(title, message);
                    }
                } catch (JSONException e) {
                    // update with error fragment
                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                    String title = getResources().getString(R.string.json_error_title);
                    String message = getResources().getString(R.string.json_error_message);
                    showErrorFragment(title, message);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // update with error fragment
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
                String title = getResources().getString(R.string.communication_error_title);
                String message = getResources().getString(R.string.communication_error_details);
                showErrorFragment(title, message);
            }
        });
    }

    /**
     * Second step: reads the root's subcategories into mNetworks, then requests the first page of
     * the root category's own videos and shows NetworkFragment when that page arrives.
     */
    private void loadSpecificNetworkItems(final int categoryId) {
        showLoadingFragment(R.string.loading_subcategories);
        mApi.cancelAll("Api:getItemsPerCategory");
        mApi.getItemsPerCategory(categoryId, 0, 1, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getInt("status") == 200) {
                        JSONArray jsonVideoCategories = response.getJSONArray("categories");
                        for (int i = 0; i < jsonVideoCategories.length(); i++) {
                            JSONObject jsonVideoCategory = jsonVideoCategories.getJSONObject(i);
                            int subcategoryId = jsonVideoCategory.getInt("id");
                            String categoryName = jsonVideoCategory.getString("name");
                            VideoCategory videoCategory = new VideoCategory(subcategoryId, categoryName);
                            // "videos", "categories" and "img" are optional, and a missing one
                            // leaves that VideoCategory setting untouched. A missing "id" or
                            // "name" throws, and the JSON error screen replaces the whole list.
                            if (jsonVideoCategory.has("videos"))
                                videoCategory.setVideoCount(jsonVideoCategory.getInt("videos"));
                            if (jsonVideoCategory.has("categories"))
                                videoCategory.setCategoryCount(jsonVideoCategory.getInt("categories"));
                            if (jsonVideoCategory.has("img"))
                                videoCategory.setImageUrl(jsonVideoCategory.getJSONObject("img").getString("medium"));
                            mNetworks.add(videoCategory);
                        }
                        // load videos
                        showLoadingFragment(R.string.loading_videos_list);
                        // The first page is sized so that networks plus videos fill a multiple of
                        // 20 cells. With 7 networks it asks for 20 - 7 = 13 videos, 20 cells in
                        // all. With 25 networks it asks for 20 - 5 = 15, making 40. With exactly
                        // 20 networks it asks for a full 20.
                        loadSpecificCategoryVideos(categoryId, 0, 20 - (mNetworks.size() % 20), new OnLoadedVideosListener() {
                            @Override
                            public void onLoaded(List<Video> videos) {
                                for (Video v : videos)
                                    mVideos.add(v);
                                // The fragment is created only after the videos are in mVideos,
                                // because onCreateView builds the whole grid from the lists as
                                // they are at that moment.
                                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                NetworkFragment networkFragment = NetworkFragment.newInstance(categoryId);
                                transaction.replace(R.id.container, networkFragment);
                                transaction.commit();
                            }
                        });
                    } else {
                        // update with error fragment
                        String title = response.getString("status") + ". " + response.getString("title");
                        String message = response.getString("reason");
                        showErrorFragment(title, message);
                    }
                } catch (JSONException e) {
                    // update with error fragment
                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                    String title = getResources().getString(R.string.json_error_title);
                    String message = getResources().getString(R.string.json_error_message);
                    showErrorFragment(title, message);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // update with error fragment
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
                String title = getResources().getString(R.string.communication_error_title);
                String message = getResources().getString(R.string.communication_error_details);
                showErrorFragment(title, message);
            }
        });
    }

    /**
     * Shows the grid. Apart from the selected category id it keeps no data of its own and reads
     * everything from the hosting NetworksActivity, so it works only inside that activity.
     */
    public static class NetworkFragment extends Fragment {
        /**
         * Key under which newInstance stores the category id; onCreate reads it back.
         */
        private static final String ARG_SELECTED_CATEGORY_ID = "selected_category_id";
        private int mSelectedCategoryId;
        private NetworksActivity mNetworksActivity;
        private List<VideoCategory> mCategories;
        private List<Video> mVideos;
        /**
         * Copy of the activity's total, taken once in onCreateView; paging stops once the held
         * videos reach it.
         */
        private int mTotalVideos = 0;

        /**
         * The id travels in the arguments bundle, so it survives the system recreating the
         * fragment.
         */
        public static NetworkFragment newInstance(int selectedCategoryId) {
            NetworkFragment fragment = new NetworkFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SELECTED_CATEGORY_ID, selectedCategoryId);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Both onAttach overloads keep the host; if the host is not a NetworksActivity, the cast
         * fails with a message naming it.
         */
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
                mNetworksActivity = (NetworksActivity) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must be a subclass of NetworksActivity");
            }
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            try {
                mNetworksActivity = (NetworksActivity) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString() + " must be a subclass of NetworksActivity");
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without arguments the id stays 0, and that 0 is what paging and the detail screen
            // then receive.
            if (getArguments() != null)
                mSelectedCategoryId = getArguments().getInt(ARG_SELECTED_CATEGORY_ID);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_video_library_content, container, false);
            // These are the activity's own list objects, so appending in onLoadMore changes the
            // activity's lists as well.
            mCategories = mNetworksActivity.getNetworks();
            mVideos = mNetworksActivity.getVideos();
            mTotalVideos = mNetworksActivity.getTotalVideos();
            final RecyclerView recyclerView = rootView.findViewById(R.id.recyclerview_video_library);
            VideoLibraryAdapter adapter = new VideoLibraryAdapter((AppCompatActivity) getActivity());
            // A null list counts the same as an empty one. The two flags choose the counter
            // wording and which items go into the grid.
            boolean hasCategories = mCategories != null && mCategories.size() > 0;
            boolean hasVideos     = mVideos != null && mVideos.size() > 0;
            final TextView headerTitle   = rootView.findViewById(R.id.header_title);
            final TextView headerCounter = rootView.findViewById(R.id.header_counter);
            // Networks count as items only when there are any: 12 networks and 150 videos give
            // 162; no networks and 150 videos give 150.
            int total = (hasCategories) ? (mTotalVideos + mCategories.size()) : mTotalVideos;
            // Only networks picks the networks wording, no networks picks the video wording, and
            // both pick the items wording. With neither, the video wording is chosen, but the
            // header is then left unset by the check below.
            int messageId = (hasCategories && !hasVideos)   ? R.plurals.grid_networks_count :
                            (!hasCategories)                ? R.plurals.grid_video_count :
                                                              R.plurals.grid_items_count;
            if (hasCategories || hasVideos) {
                headerTitle.setText(getString(R.string.all_networks_title));
                String text = String.format(getResources().getQuantityString(messageId, total), total);
                headerCounter.setText(Html.fromHtml(text));
            }
            // Formatted once so that losing focus can restore the total text; the total is fixed
            // when the view is built.
            final String totalText = String.format(getResources().getQuantityString(messageId, total), total);
            final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        headerCounter.setText(Html.fromHtml(totalText));
                    } else {
                        // Adapter positions start at 0, so focusing the fourth cell (position 3)
                        // shows 4 against the total.
                        int current = recyclerView.getChildAdapterPosition(v) + 1;
                        int id = (hasCategories && !hasVideos)              ? R.plurals.current_grid_networks_count :
                                 (!hasCategories)                           ? R.plurals.current_grid_video_count :
                                                                              R.plurals.current_grid_items_count;
                        String currentText = String.format(getResources().getQuantityString(id, total), current, total);
                        headerCounter.setText(Html.fromHtml(currentText));
                    }
                }
            };
            // Networks are added before videos, so they take the first grid positions and are
            // numbered first in the counter.
            if (hasCategories) {
                for (final VideoCategory category : mCategories) {
                    adapter.addNetwork(category, focusChangeListener, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the listing for the tapped network's own id, with the
                            // transition animation turned off.
                            Intent intent = new Intent(getActivity(), NetworkListingActivity.class);
                            intent.putExtra(NetworkListingActivity.EXTRA_CATEGORY_ID, category.getId());
                            NetworkFragment.this.startActivity(intent);
                            mNetworksActivity.overridePendingTransition(0, 0);
                        }
                    });
                }
            }
            if (hasVideos) {
                for (final Video video : mVideos) {
                    adapter.addVideo(video, focusChangeListener, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(mNetworksActivity, VideoDetailsActivity.class);
                            intent.putExtra(VideoDetailsActivity.EXTRA_VIDEO_ID, video.getId());
                            // The detail screen also receives the category whose videos this grid
                            // lists.
                            intent.putExtra(VideoDetailsActivity.EXTRA_NETWORK_ID, mSelectedCategoryId);
                            mNetworksActivity.startActivity(intent);
                            mNetworksActivity.overridePendingTransition(0, 0);
                        }
                    });
                }
            }
            // Four columns, so each block of 20 cells from the first page fills five rows.
            GridLayoutManager manager = new GridLayoutManager(getActivity(), 4);
            recyclerView.setLayoutManager(manager);
            recyclerView.addItemDecoration(new SpaceItemDecoration((int) getResources().getDimension(R.dimen.video_library_grid_spacing)));
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adapter);
            // After the first layout, the first cell takes focus so that focus-driven navigation
            // starts at the top left. The listener then removes itself, so later layouts, such as
            // appending a page, do not pull focus back.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(0);
                    if (holder != null)
                        holder.itemView.requestFocus();
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
            recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(manager) {
                @Override
                public void onLoadMore() {
                    // The next page starts after the videos already held, so the offset is
                    // mVideos.size(); networks are not counted. With 13 videos held it asks for 20
                    // videos starting at offset 13.
                    mNetworksActivity.loadSpecificCategoryVideos(mSelectedCategoryId, mVideos.size(), 20, new OnLoadedVideosListener() {
                        @Override
                        public void onLoaded(List<Video> videos) {
                            // The check runs after the reply arrives and uses the count from
                            // before this page is added. Once the held videos reach the pager
                            // total, the reply is dropped. Otherwise each returned video is
                            // appended to the shared list and to the adapter, with the same focus
                            // and click handling as the first page.
                            if (mVideos.size() >= mTotalVideos) {
                                Log.e(TAG, "onLoadMore was called, but stopped because all data was loaded");
                            } else {
                                Log.e(TAG, "onLoadMore was called, loading 20 more items");
                                for (final Video video : videos) {
                                    mVideos.add(video);
                                    adapter.addVideo(video, focusChangeListener, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(mNetworksActivity, VideoDetailsActivity.class);
                                            intent.putExtra(VideoDetailsActivity.EXTRA_VIDEO_ID, video.getId());
                                            intent.putExtra(VideoDetailsActivity.EXTRA_NETWORK_ID, mSelectedCategoryId);
                                            mNetworksActivity.startActivity(intent);
                                            mNetworksActivity.overridePendingTransition(0, 0);
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            });
            return rootView;
        }
    }
}
