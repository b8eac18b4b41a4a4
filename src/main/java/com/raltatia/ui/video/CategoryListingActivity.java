/*
 * Shows one video category as a navigable grid of its subcategories and videos, loaded through
 * three chained requests. The activity first fetches the category's parent chain for the
 * breadcrumb title, then its subcategories, then a first page of videos sized to fill out the grid
 * page, and only then swaps in CategoryListingFragment. The fragment reads the activity's lists
 * through getters and appends later pages to the same video list, so both sides share that state.
 * Any non-200 status, JSON parse failure or network error replaces the content with an error
 * fragment instead.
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
 * Each instance shows one category; tapping a subcategory starts a new instance for that id, so
 * deeper levels stack as separate activities.
 */
public class CategoryListingActivity extends VideoLibraryTabsActivity {
    private static final String TAG = CategoryListingActivity.class.getName();

    public static final String EXTRA_CATEGORY_ID = "category_id";

    private Api mApi;

    /**
     * Category id from the launching intent; 0 means no id was supplied and the activity redirects
     * instead of loading.
     */
    int mCategoryId;

    /**
     * Total video count for the category as reported by the first page's pager; later pages do not
     * overwrite it.
     */
    private int mTotalVideos = 0;

    /**
     * Subcategories of the current category, filled by loadSpecificCategoryItems before the
     * fragment is created.
     */
    private List<VideoCategory> mCategories = new ArrayList<>();
    /**
     * Videos loaded so far; the fragment keeps this same list and appends further pages to it.
     */
    private List<Video> mVideos = new ArrayList<>();
    /**
     * Ancestor chain from the parents request, in response order; the fragment treats its last
     * entry as the current category.
     */
    private List<VideoCategory> mBreadcrumbs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApi = Api.getInstance(getApplicationContext());

        // A missing extra yields the default 0, which the next check treats as no category
        // selected.
        mCategoryId = getIntent().getIntExtra(CategoryListingActivity.EXTRA_CATEGORY_ID, 0);

        // Without a category there is nothing to list, so the user is sent to the top-level
        // categories screen and this activity finishes.
        if (mCategoryId == 0) {
            Intent launchIntent = new Intent(this, TopLevelCategoriesActivity.class);
            startActivity(launchIntent);
            finish();
        } else {
            mTabCategories.setSelected(true);

            // The plain section title shows until the parents response replaces it with the full
            // breadcrumb path.
            setBreadcrumbsTitle(getString(R.string.tab_categories));

            showLoadingFragment(R.string.loading_category_details);

            // Starts the chain parents, then items, then videos; each step is triggered from the
            // previous step's success callback.
            loadSpecificCategory(mCategoryId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Records this category in history on every resume, including when returning from a child
        // category or a video.
        History.getInstance(CategoryListingActivity.this).setHistoryVideoLibrarySpecificCategory(mCategoryId);

        // Passing 0 for both animations removes the transition animation.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling all three request tags stops their callbacks from showing fragments after the
        // activity has left the foreground.
        mApi.cancelAll("Api:getVideoCategoryParents");
        mApi.cancelAll("Api:getItemsPerCategory");
        mApi.cancelAll("Api:getVideosPerCategory");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public List<VideoCategory> getCategories() {
        return mCategories;
    }

    public List<Video> getVideos() {
        return mVideos;
    }

    public List<VideoCategory> getBreadcrumbs() {
        return mBreadcrumbs;
    }

    public int getTotalVideos() {
        return mTotalVideos;
    }

    /**
     * On success fills mBreadcrumbs, updates the title and continues with
     * loadSpecificCategoryItems; on failure shows an error fragment and the chain stops.
     */
    public void loadSpecificCategory(final int categoryId) {

        // Cancelling the pending request with this tag first keeps at most one parents request in
        // flight.
        mApi.cancelAll("Api:getVideoCategoryParents");

        mApi.getVideoCategoryParents(categoryId, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int status = response.getInt("status");

                    // The body carries its own status; only 200 is parsed, any other value is
                    // shown using the body's status, title and reason fields.
                    if (status == 200) {
                        JSONArray jsonVideoCategories = response.getJSONArray("categories");
                        for (int i = 0; i < jsonVideoCategories.length(); i++) {
                            JSONObject jsonVideoCategory = jsonVideoCategories.getJSONObject(i);
                            int jsonCategoryId = jsonVideoCategory.getInt("id");
                            String categoryName = jsonVideoCategory.getString("name");

                            VideoCategory videoCategory = new VideoCategory(jsonCategoryId, categoryName);

                            // Add category to be shown in breadcrumbs.
                            mBreadcrumbs.add(videoCategory);
                        }

                        // The title becomes the section name followed by every breadcrumb, built
                        // by getBreadcrumbsTitle.
                        setBreadcrumbsTitle(getBreadcrumbsTitle(getString(R.string.tab_categories)));

                        showLoadingFragment(R.string.loading_subcategories);

                        // Loading items is delayed until breadcrumbs exist so the fragment can
                        // read the current category's name from them.
                        loadSpecificCategoryItems(categoryId);

                    } else {
                        String title = response.getString("status") + ". " + response.getString("title");
                        String message = response.getString("reason");
                        showErrorFragment(title, message);
                    }
                } catch (JSONException e) {
                    // Falls back to toString when the exception has no message, so the log line is
                    // never empty.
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
     * Parses subcategories into mCategories, then requests the first video page and builds the
     * fragment once that page arrives.
     */
    private void loadSpecificCategoryItems(final int categoryId) {

        mApi.cancelAll("Api:getItemsPerCategory");

        mApi.getItemsPerCategory(categoryId, 0, 1, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int status = response.getInt("status");

                    // The count, subcategory count and image fields are optional per category and
                    // set only when present in the JSON.
                    if (status == 200) {
                        JSONArray jsonVideoCategories = response.getJSONArray("categories");
                        for (int i = 0; i < jsonVideoCategories.length(); i++) {
                            JSONObject jsonVideoCategory = jsonVideoCategories.getJSONObject(i);
                            int jsonCategoryId = jsonVideoCategory.getInt("id");
                            String categoryName = jsonVideoCategory.getString("name");

                            VideoCategory videoCategory = new VideoCategory(jsonCategoryId, categoryName);

                            if (jsonVideoCategory.has("videos")) {
                                videoCategory.setVideoCount(jsonVideoCategory.getInt("videos"));
                            }
                            if (jsonVideoCategory.has("categories")) {
                                videoCategory.setCategoryCount(jsonVideoCategory.getInt("categories"));
                            }
                            if (jsonVideoCategory.has("img")) {
                                // Only the medium-size image URL is kept from the img object.
                                videoCategory.setImageUrl(jsonVideoCategory.getJSONObject("img").getString("medium"));
                            }

                            mCategories.add(videoCategory);
                        }

                        showLoadingFragment(R.string.loading_videos_list);

                        // Fill the remainder of the first grid page with videos
                        loadSpecificCategoryVideos(categoryId, 0, 20 - mCategories.size() % 20, new OnLoadedVideosListener() {
                            @Override
                            public void onLoaded(List<Video> videos) {
                                // Videos are appended before the fragment is built because its
                                // onCreateView reads the list straight from the activity.
                                for (Video video: videos) {
                                    mVideos.add(video);
                                }

                                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                                // Replace whatever is in the fragment container view with this fragment
                                CategoryListingFragment categoryListingFragment = CategoryListingFragment.newInstance(categoryId);
                                // The fragment receives only the category id; all loaded data
                                // reaches it through the activity's getters.
                                transaction.replace(R.id.container, categoryListingFragment);

                                // Commit the transaction
                                transaction.commit();
                            }
                        });

                    } else {
                        String title = response.getString("status") + ". " + response.getString("title");
                        String message = response.getString("reason");
                        showErrorFragment(title, message);
                    }
                } catch (JSONException e) {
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
     * Fetches count videos starting at offset and passes only that page to listener; callers
     * decide where to store them, and failures go to an error fragment without calling the
     * listener.
     */
    public void loadSpecificCategoryVideos(final int categoryId, int offset, int count, final OnLoadedVideosListener listener) {

        // A newer page request cancels any older one still pending, so only the latest reaches its
        // listener.
        mApi.cancelAll("Api:getVideosPerCategory");

        mApi.getVideosPerCategory(categoryId, offset, count, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {

                    int status = response.getInt("status");

                    if (status == 200) {

                        List<Video> loadedVideos = new ArrayList<>();

                        JSONArray jsonVideos = response.getJSONArray("videos");
                        for (int i = 0; i < jsonVideos.length(); i++) {
                            // A malformed video is logged and skipped on its own, so one bad entry
                            // does not fail the whole page.
                            try {
                                JSONObject jsonVideo = jsonVideos.getJSONObject(i);

                                Video video = ApiHelper.getVideoFromJson(jsonVideo);

                                loadedVideos.add(video);
                            } catch (JSONException e) {
                                Log.e(TAG, "Skipped loading video: " + e.toString());
                            }
                        }

                        // The total is taken only from the first page, so a later page request
                        // never changes it.
                        if (offset == 0) {
                            mTotalVideos = response.getJSONObject("pager").getInt("total");
                        }

                        listener.onLoaded(loadedVideos);

                    } else {
                        String title = response.getString("status") + ". " + response.getString("title");
                        String message = response.getString("reason");
                        showErrorFragment(title, message);
                    }
                } catch (JSONException e) {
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
     * Joins section and each breadcrumb name with " / "; for section Categories and breadcrumbs A
     * then B the result is Categories / A / B, and with no breadcrumbs it is just the section.
     */
    public String getBreadcrumbsTitle(String section) {
        StringBuilder brTitle = new StringBuilder();
        brTitle.append(section);

        if (mBreadcrumbs.size() > 0) {

            for (int i = 0; i < mBreadcrumbs.size(); i++) {
                VideoCategory category = mBreadcrumbs.get(i);

                brTitle.append(" / ");
                brTitle.append(category.getName());
            }
        }

        return brTitle.toString();
    }

    /**
     * A fragment containing the video library.
     */
    public static class CategoryListingFragment extends Fragment {

        /**
         * The fragment argument representing the selected category Id.
         */
        private static final String ARG_SELECTED_CATEGORY_ID = "selected_category_id";

        /**
         * Host activity cast in onAttach; the fragment reads the category lists and total from it
         * and asks it to load more videos.
         */
        private CategoryListingActivity mCategoryListingActivity;

        private int mSelectedCategoryId;

        private List<VideoCategory> mCategories;
        private List<Video> mVideos;

        private int mTotalVideos = 0;

        /**
         * Kept empty because the framework recreates fragments through the no-argument
         * constructor; the category id travels in the arguments instead.
         */
        public CategoryListingFragment(){

        }

        /**
         * Storing the id in the arguments bundle lets it be read again in onCreate after the
         * fragment is recreated.
         */
        public static CategoryListingFragment newInstance(int selectedCategoryId) {
            CategoryListingFragment fragment = new CategoryListingFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SELECTED_CATEGORY_ID, selectedCategoryId);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onAttach(Activity activity) {
            // Older platform versions call this overload and newer ones call the Context overload,
            // so the host is captured in both.
            super.onAttach(activity);

            try {
                mCategoryListingActivity = (CategoryListingActivity)activity;
            }
            catch (ClassCastException e) {
                // Fails fast when attached to any other activity, since every later call relies on
                // the activity's getters.
                throw new ClassCastException(activity.toString()
                        + " must be a subclass of CategoryListingActivity");
            }
        }

        @Override
        public void onAttach(Context activityContext) {
            super.onAttach(activityContext);

            try {
                mCategoryListingActivity = (CategoryListingActivity)activityContext;
            }
            catch (ClassCastException e) {
                throw new ClassCastException(activityContext.toString()
                        + " must be a subclass of CategoryListingActivity");
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // If arguments are absent the selected id stays 0.
            if (getArguments() != null) {
                mSelectedCategoryId = getArguments().getInt(ARG_SELECTED_CATEGORY_ID);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Reads the lists from the activity here, so the fragment must only be created after
            // the videos callback has filled them.
            final View rootView = inflater.inflate(R.layout.fragment_video_library_content, container, false);

            mCategories = mCategoryListingActivity.getCategories();
            mVideos = mCategoryListingActivity.getVideos();

            mTotalVideos = mCategoryListingActivity.getTotalVideos();

            // Find the recycler view
            final RecyclerView recyclerView = (RecyclerView)rootView.findViewById(R.id.recyclerview_video_library);

            // Create adapter
            final VideoLibraryAdapter adapter = new VideoLibraryAdapter((AppCompatActivity)getActivity());

            // The present flags decide the header wording, the focus message and which items are
            // added to the adapter.
            boolean categoriesPresent = mCategories != null && mCategories.size() > 0;
            boolean videosPresent = mVideos != null && mVideos.size() > 0;

            TextView headerTitle = (TextView)rootView.findViewById(R.id.header_title);
            TextView headerCounter = (TextView)rootView.findViewById(R.id.header_counter);

            // With 5 subcategories and a reported total of 42 videos the counter shows 47; without
            // subcategories it shows only the video total.
            int totalCount = categoriesPresent ? mTotalVideos + mCategories.size() : mTotalVideos;
            int gridTxtStringId = 0;

            // Subcategories only use the subcategory plural, no subcategories use the video
            // plural, and both together use the items plural.
            if (categoriesPresent && !videosPresent) {
                gridTxtStringId = R.plurals.grid_subcategory_count;
            } else if (!categoriesPresent) {
                gridTxtStringId = R.plurals.grid_video_count;
            } else {
                gridTxtStringId = R.plurals.grid_items_count;
            }

            // The header is filled only when there is at least one item; the title uses the last
            // breadcrumb's name.
            if (categoriesPresent || videosPresent) {
                List<VideoCategory> breadcrumbs = mCategoryListingActivity.getBreadcrumbs();
                if (breadcrumbs.size() > 0) {
                    VideoCategory currentCategory = breadcrumbs.get(breadcrumbs.size()-1);
                    String currentCategoryName = currentCategory.getName();
                    headerTitle.setText("All " + currentCategoryName);
                }

                String numberText = String.format(getResources().getQuantityString(gridTxtStringId, totalCount), totalCount);
                headerCounter.setText(Html.fromHtml(numberText));
            }

            // Kept as a final string so the focus listener can restore the total counter when an
            // item loses focus.
            final String totalText = String.format(getResources().getQuantityString(gridTxtStringId, totalCount), totalCount);

            View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // On focus loss the counter reverts to the total; on gain it shows the focused
                    // position out of the total.
                    if (!hasFocus) {
                        headerCounter.setText(Html.fromHtml(totalText));
                    } else {
                        // Adapter positions start at 0, so the third tile gives position 3, shown
                        // as 3 of 47 in the example above.
                        int currentPosition = recyclerView.getChildAdapterPosition(v) + 1;
                        int currentMessageId = 0;

                        if (categoriesPresent && !videosPresent) {
                            currentMessageId = R.plurals.current_grid_subcategory_count;
                        } else if (!categoriesPresent) {
                            currentMessageId = R.plurals.current_grid_video_count;
                        } else {
                            currentMessageId = R.plurals.current_grid_items_count;
                        }

                        String currentPositionText = String.format(getResources().getQuantityString(currentMessageId, totalCount), currentPosition, totalCount);
                        headerCounter.setText(Html.fromHtml(currentPositionText));
                    }
                }
            };

            // Subcategories are added before videos, so the grid lists them first.
            if (categoriesPresent) {
                for (final VideoCategory category: mCategories) {
                    adapter.addCategory(category, focusChangeListener, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens another instance of this activity for the subcategory, which
                            // loads its own breadcrumbs and items.
                            Intent intent = new Intent(getActivity(), CategoryListingActivity.class);
                            intent.putExtra(CategoryListingActivity.EXTRA_CATEGORY_ID, category.getId());
                            startActivity(intent);
                            mCategoryListingActivity.overridePendingTransition(0,0);
                        }
                    });
                }
            }

            if (videosPresent) {
                for (final Video video: mVideos) {
                    adapter.addVideo(video, focusChangeListener, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(mCategoryListingActivity, VideoDetailsActivity.class);
                            intent.putExtra(VideoDetailsActivity.EXTRA_VIDEO_ID, video.getId());
                            // The current category id goes along with the video id to the details
                            // screen.
                            intent.putExtra(VideoDetailsActivity.EXTRA_CATEGORY_ID, mSelectedCategoryId);
                            mCategoryListingActivity.startActivity(intent);
                            mCategoryListingActivity.overridePendingTransition(0, 0);
                        }
                    });
                }
            }

            // Set a GridLayoutManager to the RecyclerView
            final GridLayoutManager manager = new GridLayoutManager(getActivity(), 4);

            recyclerView.setLayoutManager(manager);
            recyclerView.addItemDecoration(new SpaceItemDecoration((int)getResources().getDimension(R.dimen.video_library_grid_spacing)));
            // Set optional fixed size (helps performance).
            recyclerView.setHasFixedSize(true);
            // Set the adapter
            recyclerView.setAdapter(adapter);

            // Once the first layout is done, focus moves to the first grid item; the listener
            // removes itself so later layouts do not pull focus back.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override public void onGlobalLayout() {
                    RecyclerView.ViewHolder firstHolder = recyclerView.findViewHolderForAdapterPosition(0);
                    if (firstHolder != null) {
                        firstHolder.itemView.requestFocus();
                    }
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            // More videos are requested as the grid scrolls; subcategories are never paged, they
            // all arrive with the first load.
            recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(manager) {
                @Override
                public void onLoadMore() {

                    // The offset is the number of videos already held; because mVideos is the
                    // activity's list it includes the first page, e.g. 13 loaded means the next
                    // request starts at 13.
                    mCategoryListingActivity.loadSpecificCategoryVideos(mSelectedCategoryId, mVideos.size(), 20, new OnLoadedVideosListener() {
                        @Override
                        public void onLoaded(List<Video> videos) {
                            // Once the held count reaches the total, the returned page is
                            // discarded; otherwise each video is appended to the shared list and
                            // the adapter with the same listeners as the first page.
                            if (mVideos.size() >= mTotalVideos) {
                                Log.e(TAG, "onLoadMore was called, but stopped because all data was loaded");
                            } else {
                                Log.e(TAG, "onLoadMore was called, loading 20 more items");
                                for (final Video video: videos) {
                                    mVideos.add(video);
                                    adapter.addVideo(video, focusChangeListener, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(mCategoryListingActivity, VideoDetailsActivity.class);
                                            intent.putExtra(VideoDetailsActivity.EXTRA_VIDEO_ID, video.getId());
                                            intent.putExtra(VideoDetailsActivity.EXTRA_CATEGORY_ID, mSelectedCategoryId);
                                            mCategoryListingActivity.startActivity(intent);
                                            mCategoryListingActivity.overridePendingTransition(0, 0);
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            });

            // The view is returned before any more-page request completes; later pages are added
            // to the adapter as they arrive.
            return rootView;
        }

    }

}
