/*
 * Shows one network category as a grid of its subnetworks followed by its videos, loaded from the
 * backend in three chained requests. The activity first fetches the category's parent chain to
 * build the breadcrumb title, then the child categories, then a first page of videos. Only after
 * all three succeed does it put the nested fragment in the container. The fragment reads the
 * activity's lists through the getters, fills the grid adapter, and pages in more videos through
 * loadSpecificNetworkVideos while the grid scrolls. A failed request, a non-200 status or an
 * unparsable reply at any step replaces the screen with an error fragment instead of going on.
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
 * Holds the data for one category between requests: the network callbacks fill the lists, and
 * NetworkListingFragment gets them by reference, so the fragment and the activity append to the
 * same video list.
 */
public class NetworkListingActivity extends VideoLibraryTabsActivity {

    private static final String TAG = NetworkListingActivity.class.getName();

    public final static String EXTRA_CATEGORY_ID = "category_id";
    /**
     * Zero means no category was passed; it is set once in onCreate and recorded in the history on
     * every resume.
     */
    int mCategoryId;
    private Api mApi;
    /**
     * Server-side total from the pager of the first video page (offset 0); stays 0 until that page
     * arrives and is used for the header counts and to stop paging.
     */
    private int mTotalVideos = 0;
    /**
     * Child categories appended by loadSpecificNetworkItems in reply order; nothing clears it, so
     * each call adds to what is there.
     */
    private List<VideoCategory> mNetworks = new ArrayList<>();
    private List<Video> mVideos = new ArrayList<>();
    /**
     * Parent chain in the order the server sends it; index 0 is left out of the title and the last
     * entry names this category in the fragment header.
     */
    private List<VideoCategory> mBreadcrumbs = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApi = Api.getInstance(getApplicationContext());
        Intent intent = getIntent();
        // A missing extra yields 0, which the check below treats as no category.
        mCategoryId = intent.getIntExtra(EXTRA_CATEGORY_ID, 0);

        // finish() removes this instance, so going back from the networks list does not land on an
        // empty listing.
        if (mCategoryId == 0) {
            // no category given, show the list of all networks instead
            Intent newIntent = new Intent(this, NetworksActivity.class);
            startActivity(newIntent);
            finish();
        } else {
            // mTabNetworks comes from VideoLibraryTabsActivity; marking it selected highlights the
            // Networks tab for this screen.
            mTabNetworks.setSelected(true);
            // Plain section title until the breadcrumbs arrive and loadSpecificNetwork replaces
            // it.
            setBreadcrumbsTitle(getString(R.string.tab_networks));
            loadSpecificNetwork(mCategoryId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        History history = History.getInstance(this);
        // Stored on every resume, so the history follows whichever network is on screen, also
        // after returning from a subnetwork or a video.
        history.setHistoryVideoLibrarySpecificNetwork(mCategoryId);
        // prevent animated transition between activities
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A load still under way is cancelled, so no reply commits once the state is saved; the
        // screen loads again on resume. A later page goes on.
        if (isLoadCut()) {
            mApi.cancelAll("Api:getVideoCategoryParents");
            mApi.cancelAll("Api:getItemsPerCategory");
            mApi.cancelAll("Api:getVideosPerCategory");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * These getters return the activity's own list objects, so videos the fragment appends while
     * paging also show up here.
     */
    public List<VideoCategory> getNetworks() {
        return mNetworks;
    }

    public List<Video> getVideos() {
        return mVideos;
    }

    public List<VideoCategory> getBreadcrumbs() {
        return mBreadcrumbs;
    }

    /**
     * Reads 0 until the first video page has been parsed.
     */
    public int getTotalVideos() {
        return mTotalVideos;
    }


    /**
     * First link of the chain: loads the parent categories for the breadcrumbs and, only if that
     * succeeds, goes on to the child categories and videos.
     */
    public void loadSpecificNetwork(final int categoryId) {
        showLoadingFragment(R.string.loading_network_details);
        // Drops any earlier parent request with this tag before sending a new one.
        mApi.cancelAll("Api:getVideoCategoryParents");
        mApi.getVideoCategoryParents(categoryId, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int status = response.getInt("status");
                    // The status is read from the JSON body, apart from the HTTP result; for any
                    // other value the error title joins status and title, e.g. 404 and "Not Found"
                    // give "404. Not Found", and the reason becomes the message.
                    if (status == 200) {
                        JSONArray jsonVideoCategories = response.getJSONArray("categories");

                        for (int i = 0; i < jsonVideoCategories.length(); i++) {
                            JSONObject jsonVideoCategory = jsonVideoCategories.getJSONObject(i);
                            int parentId = jsonVideoCategory.getInt("id");
                            String name = jsonVideoCategory.getString("name");
                            VideoCategory videoCategory = new VideoCategory(parentId, name);
                            // Appended in array order with no clearing, so the breadcrumb list
                            // grows with each successful reply.
                            mBreadcrumbs.add(videoCategory);
                        }

                        setBreadcrumbsTitle(getBreadcrumbsTitle(getString(R.string.tab_networks)));
                        // The next request starts only from this success branch, so the items
                        // never load without breadcrumbs.
                        loadSpecificNetworkItems(categoryId);
                    } else {
                        String title = response.getString("status") + ". " + response.getString("title");
                        String message = response.getString("reason");
                        showErrorFragment(title, message);
                    }
                } catch (JSONException ex) {
                    // Logs the exception message, or toString() when the message is null or empty.
                    Log.e(TAG, !TextUtils.isEmpty(ex.getMessage()) ? ex.getMessage() : ex.toString());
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
     * Second link: loads the child categories with their optional counts and image, then requests
     * the first video page and shows the fragment once it arrives.
     */
    private void loadSpecificNetworkItems(final int categoryId) {
        showLoadingFragment(R.string.loading_subcategories);
        mApi.cancelAll("Api:getItemsPerCategory");
        mApi.getItemsPerCategory(categoryId, 0, 1, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int status = response.getInt("status");
                    if (status == 200) {
                        JSONArray jsonVideoCategories = response.getJSONArray("categories");

                        for (int i = 0; i < jsonVideoCategories.length(); i++) {
                            JSONObject jsonVideoCategory = jsonVideoCategories.getJSONObject(i);
                            int id = jsonVideoCategory.getInt("id");
                            String name = jsonVideoCategory.getString("name");
                            VideoCategory videoCategory = new VideoCategory(id, name);
                            // Video count, subcategory count and image are each optional; an
                            // absent key leaves that field as VideoCategory sets it by default.
                            if (jsonVideoCategory.has("videos")) {
                                videoCategory.setVideoCount(jsonVideoCategory.getInt("videos"));
                            }
                            if (jsonVideoCategory.has("categories")) {
                                videoCategory.setCategoryCount(jsonVideoCategory.getInt("categories"));
                            }
                            if (jsonVideoCategory.has("img")) {
                                // Only the medium size is taken from the img object.
                                videoCategory.setImageUrl(jsonVideoCategory.getJSONObject("img").getString("medium"));
                            }
                            mNetworks.add(videoCategory);
                        }

                        showLoadingFragment(R.string.loading_videos_list);
                        // The first page fills the grid up to the next multiple of 20 tiles: 5
                        // networks ask for 20 - 5 = 15 videos (20 tiles), 25 networks for 20 - 5 =
                        // 15 (40 tiles), and 0 or 20 networks for a full 20.
                        loadSpecificNetworkVideos(categoryId, 0, 20 - mNetworks.size() % 20, new OnLoadedVideosListener() {
                            @Override
                            public void onLoaded(List<Video> videos) {
                                for (Video video : videos) {
                                    mVideos.add(video);
                                }

                                // The fragment is created only now, so its onCreateView reads
                                // lists and a total that are already filled; replace also removes
                                // the loading fragment.
                                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                                Fragment fragment = NetworkListingFragment.newInstance(categoryId);
                                ft.replace(R.id.container, fragment);
                                ft.commit();
                            }
                        });
                    } else {
                        String title = response.getString("status") + ". " + response.getString("title");
                        String message = response.getString("reason");
                        showErrorFragment(title, message);
                    }
                } catch (JSONException ex) {
                    Log.e(TAG, !TextUtils.isEmpty(ex.getMessage()) ? ex.getMessage() : ex.toString());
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
     * Loads one page of videos and hands only that page to the listener; the caller decides where
     * to append it. Used both for the first page and by the fragment's endless scrolling.
     */
    public void loadSpecificNetworkVideos(final int categoryId, final int offset, final int limit, final OnLoadedVideosListener listener) {
        // Only the latest videos request with this tag is kept; an earlier one still pending is
        // cancelled.
        mApi.cancelAll("Api:getVideosPerCategory");
        mApi.getVideosPerCategory(categoryId, offset, limit, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int status = response.getInt("status");
                    if (status == 200) {
                        List<Video> loadedVideos = new ArrayList<>();
                        JSONArray jsonVideos = response.getJSONArray("videos");

                        for (int i = 0; i < jsonVideos.length(); i++) {
                            // Each video is parsed in its own try, so a malformed entry is logged
                            // and skipped while the rest of the page still loads.
                            try {
                                JSONObject jsonVideo = jsonVideos.getJSONObject(i);
                                Video video = ApiHelper.getVideoFromJson(jsonVideo);

                                loadedVideos.add(video);
                            } catch (JSONException ex) {
                                Log.e(TAG, "Skipped loading video: " + ex.toString());
                            }
                        }

                        // The total is read only with the first page; later pages leave
                        // mTotalVideos as it was.
                        if (offset == 0) {
                            JSONObject jsonPager = response.getJSONObject("pager");
                            mTotalVideos = jsonPager.getInt("total");
                        }

                        listener.onLoaded(loadedVideos);
                    } else {
                        String title = response.getString("status") + ". " + response.getString("title");
                        String message = response.getString("reason");
                        showErrorFragment(title, message);
                    }
                } catch (JSONException ex) {
                    Log.e(TAG, !TextUtils.isEmpty(ex.getMessage()) ? ex.getMessage() : ex.toString());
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
     * Prefixes the section name and appends every breadcrumb after the first, e.g. "Networks" with
     * crumbs [Root, Sports, Football] gives "Networks / Sports / Football"; with zero or one crumb
     * the result is the section alone.
     */
    public String getBreadcrumbsTitle(String section) {
        StringBuilder title = new StringBuilder();
        title.append(section);
        // skip root category
        if (mBreadcrumbs.size() > 0) {
            for (int i = 1; i < mBreadcrumbs.size(); i++) {
                VideoCategory category = mBreadcrumbs.get(i);

                title.append(" / ");
                title.append(category.getName());
            }
        }

        return title.toString();
    }


    /**
     * Grid shown inside the activity's container; it keeps no data of its own but works on the
     * lists the host activity loaded, so it must be attached to a NetworkListingActivity.
     */
    public static class NetworkListingFragment extends Fragment {
        private static final String ARG_SELECTED_CATEGORY_ID = "selected_category_id";
        private NetworkListingActivity mNetworkListingActivity;
        private int mSelectedCategoryId;
        private List<VideoCategory> mCategories;
        private List<Video> mVideos;
        private int mTotalVideos = 0;

        /**
         * The category id travels in the arguments bundle, which the framework keeps when it
         * recreates the fragment.
         */
        public static NetworkListingFragment newInstance(int selectedCategoryId) {
            NetworkListingFragment fragment = new NetworkListingFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SELECTED_CATEGORY_ID, selectedCategoryId);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Both onAttach overloads set the same field; a host of another type fails here with a
         * message naming the required class.
         */
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
                mNetworkListingActivity = (NetworkListingActivity) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must be a subclass of NetworkListingActivity");
            }
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            try {
                mNetworkListingActivity = (NetworkListingActivity) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString() + " must be a subclass of NetworkListingActivity");
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without arguments the id stays 0.
            if (getArguments() != null) {
                mSelectedCategoryId = getArguments().getInt(ARG_SELECTED_CATEGORY_ID);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_video_library_content, container, false);

            // The lists are the activity's own objects, but the total is copied as an int, so
            // later changes to the activity's total are not seen here.
            mCategories = mNetworkListingActivity.getNetworks();
            mVideos = mNetworkListingActivity.getVideos();
            mTotalVideos = mNetworkListingActivity.getTotalVideos();

            RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview_video_library);
            VideoLibraryAdapter adapter = new VideoLibraryAdapter((AppCompatActivity) getActivity());

            boolean hasCategories = mCategories != null && mCategories.size() > 0;
            boolean hasVideos = mVideos != null && mVideos.size() > 0;
            final TextView headerTitle = (TextView) rootView.findViewById(R.id.header_title);
            final TextView headerCounter = (TextView) rootView.findViewById(R.id.header_counter);
            // Tiles counted for the header: with 3 networks and a total of 47 videos the count is
            // 50; with no networks it is just the video total.
            final int count = (hasCategories ? mTotalVideos + mCategories.size() : mTotalVideos);
            // Picks the wording: networks only when there are categories but no videos, videos
            // when there are no categories, mixed items when both exist.
            final int messageId = (hasCategories && !hasVideos ? R.plurals.grid_networks_count
                    : (!hasCategories ? R.plurals.grid_video_count : R.plurals.grid_items_count));

            // With neither networks nor videos the header keeps what the layout gives it.
            if (hasCategories || hasVideos) {
                List<VideoCategory> breadcrumbs = mNetworkListingActivity.getBreadcrumbs();

                if (breadcrumbs.size() > 0) {
                    String name = breadcrumbs.get(breadcrumbs.size() - 1).getName();

                    // The last breadcrumb is the category being listed.
                    headerTitle.setText("All " + name);
                }

                // The plural form is chosen by count and then formatted with it; the result is
                // parsed as HTML before display.
                String text = String.format(getResources().getQuantityString(messageId, count), count);

                headerCounter.setText(Html.fromHtml(text));
            }

            // Built even when the grid is empty, so the focus listener can put the total back when
            // a tile loses focus.
            final String totalText = String.format(getResources().getQuantityString(messageId, count), count);

            View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        headerCounter.setText(Html.fromHtml(totalText));
                    } else {
                        // The adapter position is zero-based, so focusing the third tile of 50
                        // shows position 3 of 50; the count also picks the plural form.
                        int position = recyclerView.getChildAdapterPosition(v);
                        final int currentMessageId = (hasCategories && !hasVideos ? R.plurals.current_grid_networks_count
                                : (!hasCategories ? R.plurals.current_grid_video_count : R.plurals.current_grid_items_count));
                        String currentText = String.format(getResources().getQuantityString(currentMessageId, count), position + 1, count);

                        headerCounter.setText(Html.fromHtml(currentText));
                    }
                }
            };

            if (hasCategories) {
                // Networks are added before videos, so the network tiles take the first positions
                // in the grid.
                for (final VideoCategory category : mCategories) {
                    adapter.addNetwork(category,
                            onFocusChangeListener,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Opens a fresh listing for the chosen subcategory on top of
                                    // this one, so going back returns to this level.
                                    Intent intent = new Intent(getActivity(), NetworkListingActivity.class);
                                    intent.putExtra(EXTRA_CATEGORY_ID, category.getId());
                                    startActivity(intent);
                                    // prevent animated transition between activities
                                    mNetworkListingActivity.overridePendingTransition(0, 0);
                                }
                            });
                }
            }

            if (hasVideos) {
                for (final Video video : mVideos) {
                    adapter.addVideo(video,
                            onFocusChangeListener,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(mNetworkListingActivity, VideoDetailsActivity.class);
                                    intent.putExtra(VideoDetailsActivity.EXTRA_VIDEO_ID, video.getId());
                                    // The category shown here is passed to the details screen as
                                    // the video's network.
                                    intent.putExtra(VideoDetailsActivity.EXTRA_NETWORK_ID, mSelectedCategoryId);
                                    mNetworkListingActivity.startActivity(intent);
                                    // prevent animated transition between activities
                                    mNetworkListingActivity.overridePendingTransition(0, 0);
                                }
                            });
                }
            }

            // Grid of four columns.
            final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 4);

            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addItemDecoration(new SpaceItemDecoration((int) getResources().getDimension(R.dimen.video_library_grid_spacing)));
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adapter);
            // After the first layout pass, focus goes to the first tile if it is bound, so the
            // counter shows a position straight away.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(0);
                    if (viewHolder != null) {
                        viewHolder.itemView.requestFocus();
                    }

                    // Removes itself so later layout passes do not move focus back to the first
                    // tile.
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(layoutManager) {
                @Override
                public void onLoadMore() {
                    // The offset counts only loaded videos, not network tiles, and each further
                    // page asks for 20.
                    mNetworkListingActivity.loadSpecificNetworkVideos(mSelectedCategoryId, mVideos.size(), 20, new OnLoadedVideosListener() {
                        @Override
                        public void onLoaded(List<Video> videos) {
                            // Checked against the total copied in onCreateView; once that many
                            // videos are held, the page that was fetched is dropped.
                            if (mVideos.size() >= mTotalVideos) {
                                Log.e(TAG, "onLoadMore was called, but stopped because all data was loaded");

                                return;
                            }

                            Log.e(TAG, "onLoadMore was called, loading 20 more items");

                            for (final Video video : videos) {
                                // Adding to the shared list moves the next offset forward and
                                // keeps the activity's list in step with the adapter.
                                mVideos.add(video);
                                adapter.addVideo(video,
                                        onFocusChangeListener,
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent(mNetworkListingActivity, VideoDetailsActivity.class);
                                                intent.putExtra(VideoDetailsActivity.EXTRA_VIDEO_ID, video.getId());
                                                intent.putExtra(VideoDetailsActivity.EXTRA_NETWORK_ID, mSelectedCategoryId);
                                                mNetworkListingActivity.startActivity(intent);
                                                // prevent animated transition between activities
                                                mNetworkListingActivity.overridePendingTransition(0, 0);
                                            }
                                        });
                            }
                        }
                    });
                }
            });

            return rootView;
        }
    }
}
