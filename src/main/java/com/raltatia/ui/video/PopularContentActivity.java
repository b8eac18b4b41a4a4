/*
 * Shows a "popular" page that fetches three lists from the backend one after another (categories,
 * then networks, then episodes), each fetch starting only from the previous one's success
 * callback. Parsed items are appended to three lists owned by the activity. Once all three have
 * arrived, a fragment replaces the container; it reads those lists through the public getters and
 * fills three four-column grids, capped at four, four and eight items. Any non-200 status, JSON
 * parse failure or network error shows an error fragment and ends the chain, so the content
 * fragment never appears. Pausing cancels all three request tags.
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
 * Activity half of the screen: owns the loaded data, runs the load chain and swaps in the content
 * fragment once every list is filled.
 */
public class PopularContentActivity extends VideoLibraryTabsActivity {
    private static final String TAG = PopularContentActivity.class.getName();

    /**
     * Filled by the category response callback and read by PopularContentFragment. Lists are only
     * appended to, never cleared; each activity instance starts them empty and loads only once,
     * from onCreate.
     */
    private List<VideoCategory> mCategories;
    private List<VideoCategory> mNetworks;
    private List<Video> mVideos;
    private Api mApi;

    /**
     * The lists are created here rather than in onCreate, so the getters return a non-null list
     * even before loading has finished.
     */
    public PopularContentActivity() {
        super();

        mCategories = new ArrayList<>();
        mNetworks = new ArrayList<>();
        mVideos = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before loadPopularContent and before onPause, since both call into mApi.
        mApi = Api.getInstance(getApplicationContext());

        // mTabPopular comes from the superclass; selecting it highlights this page's tab.
        mTabPopular.setSelected(true);

        setBreadcrumbsTitle(getString(R.string.tab_popular));

        loadPopularContent();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Records this page in History on every resume, not just on first creation.
        History.getInstance(this).setHistoryVideoLibraryPopularContent();

        // Passing 0 for both animations turns off the transition animation when the activity comes
        // back to the front.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancels any in-flight request under these tag names. If the chain is cancelled partway,
        // the content fragment is not shown; onResume does not restart the load, because only
        // onCreate calls loadPopularContent.
        mApi.cancelAll("Api:getPopularVideoCategories");
        mApi.cancelAll("Api:getPopularVideoNetworks");
        mApi.cancelAll("Api:getPopularVideoEpisodes");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Returns the live list itself, so the fragment sees exactly what the response callbacks
     * appended.
     */
    public List<VideoCategory> getCategories() {
        return mCategories;
    }

    public List<VideoCategory> getNetworks() {
        return mNetworks;
    }

    public List<Video> getVideos() {
        return mVideos;
    }

    /**
     * Nests three listeners so the requests run strictly in order, and the loading message changes
     * before each step. A failure at any step shows the error fragment, and its listener is never
     * called, so later steps never start.
     */
    private void loadPopularContent() {
        showLoadingFragment(R.string.loading_popular_categories);

        loadPopularCategories(new OnLoadCompleteListener() {
            @Override
            public void onLoaded() {
                showLoadingFragment(R.string.loading_popular_networks);

                loadPopularNetworks(new OnLoadCompleteListener() {
                    @Override
                    public void onLoaded() {
                        showLoadingFragment(R.string.loading_popular_episodes);

                        loadPopularEpisodes(new OnLoadCompleteListener() {
                            @Override
                            public void onLoaded() {
                                // Reached only after all three lists are filled, so the fragment
                                // can read the getters straight away in onCreateView.
                                PopularContentFragment popularContentFragment = PopularContentFragment.newInstance();

                                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                transaction.replace(R.id.container, popularContentFragment);
                                transaction.commit();

                                // Suppresses any animation for the fragment swap, matching
                                // onResume.
                                overridePendingTransition(0, 0);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Callback used to chain the load steps; each loader calls it exactly once, and only on a 200
     * response that parsed without a top-level JSONException.
     */
    public interface OnLoadCompleteListener {
        void onLoaded();
    }

    /**
     * Requests popular categories and appends them to mCategories. Cancelling the same tag first
     * means a repeated call leaves only one request pending.
     */
    private void loadPopularCategories(final OnLoadCompleteListener listener) {
        mApi.cancelAll("Api:getPopularVideoCategories");
        mApi.getPopularVideoCategories(new Response.Listener<JSONObject>() {
                                           @Override
                                           public void onResponse(JSONObject response) {
                                               try {
                                                   // On a non-200 status the else branch builds the
                                                   // error title from the response's own fields. For
                                                   // example, status 404 with title "Not Found" gives
                                                   // "404. Not Found", and the "reason" field becomes
                                                   // the message.
                                                   if (response.getInt("status") == 200) {
                                                       JSONArray jsonVideoCategories = response.getJSONArray("categories");
                                                       for (int i = 0; i < jsonVideoCategories.length(); i++) {
                                                           JSONObject jsonVideoCategory = jsonVideoCategories.getJSONObject(i);

                                                           // "id" and "name" are required: a missing one throws
                                                           // JSONException and aborts the whole response,
                                                           // leaving any categories already added in the list.
                                                           int categoryId = jsonVideoCategory.getInt("id");
                                                           String categoryName = jsonVideoCategory.getString("name");

                                                           VideoCategory videoCategory = new VideoCategory(categoryId, categoryName);

                                                           // "videos", "categories" and "img" are optional; a
                                                           // missing key simply leaves that property of
                                                           // VideoCategory unset.
                                                           if (jsonVideoCategory.has("videos")) {
                                                               videoCategory.setVideoCount(jsonVideoCategory.getInt("videos"));
                                                           }

                                                           if (jsonVideoCategory.has("categories")) {
                                                               videoCategory.setCategoryCount(jsonVideoCategory.getInt("categories"));
                                                           }

                                                           if (jsonVideoCategory.has("img")) {
                                                               // When "img" is present it must be an object holding
                                                               // a "medium" string; otherwise the whole response
                                                               // fails as a JSON error.
                                                               videoCategory.setImageUrl(jsonVideoCategory.getJSONObject("img").getString("medium"));
                                                           }

                                                           mCategories.add(videoCategory);
                                                       }

                                                       // Called only after the loop has added every
                                                       // category, so the next step sees the complete list.
                                                       listener.onLoaded();
                                                   }
                                                   else {
                                                       String title = response.getString("status") + ". " + response.getString("title");
                                                       String message = response.getString("reason");
                                                       showErrorFragment(title, message);
                                                   }
                                               }
                                               catch (JSONException e) {
                                                   // Logs the exception message, or toString() when the
                                                   // message is null or empty, so the log line is never
                                                   // blank.
                                                   Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());

                                                   String title = getResources().getString(R.string.json_error_title);
                                                   String message = getResources().getString(R.string.json_error_message);
                                                   showErrorFragment(title, message);
                                               }
                                           }
                                       },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Volley error: network, timeout or HTTP failure. The user gets the
                        // generic communication error text, and the details go only to the log.
                        Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());

                        String title = getResources().getString(R.string.communication_error_title);
                        String message = getResources().getString(R.string.communication_error_details);
                        showErrorFragment(title, message);
                    }
                }
        );
    }

    /**
     * Same parsing as loadPopularCategories, but it reads the "categories" array of the networks
     * response into mNetworks.
     */
    private void loadPopularNetworks(final OnLoadCompleteListener listener) {
        mApi.cancelAll("Api:getPopularVideoNetworks");
        mApi.getPopularVideoNetworks(new Response.Listener<JSONObject>() {
                                         @Override
                                         public void onResponse(JSONObject response) {
                                             try {
                                                 if (response.getInt("status") == 200) {
                                                     // Network entries arrive under the key "categories"
                                                     // and are parsed into VideoCategory objects just
                                                     // like categories.
                                                     JSONArray jsonVideoCategories = response.getJSONArray("categories");
                                                     for (int i = 0; i < jsonVideoCategories.length(); i++) {
                                                         JSONObject jsonVideoCategory = jsonVideoCategories.getJSONObject(i);

                                                         int categoryId = jsonVideoCategory.getInt("id");
                                                         String categoryName = jsonVideoCategory.getString("name");

                                                         VideoCategory videoCategory = new VideoCategory(categoryId, categoryName);

                                                         if (jsonVideoCategory.has("videos")) {
                                                             videoCategory.setVideoCount(jsonVideoCategory.getInt("videos"));
                                                         }

                                                         if (jsonVideoCategory.has("categories")) {
                                                             videoCategory.setCategoryCount(jsonVideoCategory.getInt("categories"));
                                                         }

                                                         if (jsonVideoCategory.has("img")) {
                                                             videoCategory.setImageUrl(jsonVideoCategory.getJSONObject("img").getString("medium"));
                                                         }

                                                         mNetworks.add(videoCategory);
                                                     }

                                                     // Signals the episodes step only after every network
                                                     // has been appended.
                                                     listener.onLoaded();
                                                 }
                                                 else {
                                                     String title = response.getString("status") + ". " + response.getString("title");
                                                     String message = response.getString("reason");
                                                     showErrorFragment(title, message);
                                                 }
                                             }
                                             catch (JSONException e) {
                                                 Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());

                                                 String title = getResources().getString(R.string.json_error_title);
                                                 String message = getResources().getString(R.string.json_error_message);
                                                 showErrorFragment(title, message);
                                             }
                                         }
                                     },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());

                        String title = getResources().getString(R.string.communication_error_title);
                        String message = getResources().getString(R.string.communication_error_details);
                        showErrorFragment(title, message);
                    }
                }
        );
    }

    /**
     * Loads popular episodes into mVideos. Unlike the other two loaders, it parses each item in
     * its own try block.
     */
    private void loadPopularEpisodes(final OnLoadCompleteListener listener) {
        mApi.cancelAll("Api:getPopularVideoEpisodes");
        mApi.getPopularVideoEpisodes(new Response.Listener<JSONObject>() {
                                         @Override
                                         public void onResponse(JSONObject response) {
                                             try {
                                                 if (response.getInt("status") == 200) {
                                                     JSONArray jsonVideos = response.getJSONArray("videos");
                                                     for (int i = 0; i < jsonVideos.length(); i++) {
                                                         try {
                                                             JSONObject jsonVideo = jsonVideos.getJSONObject(i);
                                                             // ApiHelper.getVideoFromJson builds the Video from
                                                             // one JSON item. A JSONException here skips only
                                                             // that video, so one bad entry cannot block the rest
                                                             // of the page.
                                                             Video video = ApiHelper.getVideoFromJson(jsonVideo);
                                                             mVideos.add(video);
                                                         }
                                                         catch (JSONException e) {
                                                             Log.e(TAG, "Skipped loading video: " + e.toString());
                                                         }
                                                     }

                                                     // Still called when some videos were skipped, or
                                                     // when the array is empty; the fragment then shows
                                                     // whatever was added.
                                                     listener.onLoaded();
                                                 }
                                                 else {
                                                     // A non-200 status, or a missing "videos" array,
                                                     // still fails the whole step, as in the other
                                                     // loaders.
                                                     String title = response.getString("status") + ". " + response.getString("title");
                                                     String message = response.getString("reason");
                                                     showErrorFragment(title, message);
                                                 }
                                             }
                                             catch (JSONException e) {
                                                 Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());

                                                 String title = getResources().getString(R.string.json_error_title);
                                                 String message = getResources().getString(R.string.json_error_message);
                                                 showErrorFragment(title, message);
                                             }
                                         }
                                     },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());

                        String title = getResources().getString(R.string.communication_error_title);
                        String message = getResources().getString(R.string.communication_error_details);
                        showErrorFragment(title, message);
                    }
                }
        );
    }

    /**
     * Fragment that renders the three lists already loaded by the host activity. It must be
     * attached to a PopularContentActivity, because it reads data through that activity's getters.
     */
    public static class PopularContentFragment extends Fragment {
        /**
         * Cap for the category and network grids; the episode grid allows twice this, 8.
         */
        public static final int MAX_ITEMS = 4;

        private List<VideoCategory> mPopularCategories;
        private List<VideoCategory> mPopularNetworks;
        private List<Video> mPopularEpisodes;
        private PopularContentActivity mPopularContentActivity;

        /**
         * Takes no arguments, because all data comes from the host activity, not from a Bundle.
         */
        public static PopularContentFragment newInstance() {
            PopularContentFragment fragment = new PopularContentFragment();
            return fragment;
        }

        public PopularContentFragment() {
            super();
        }

        /**
         * Older overload. The Context overload below also calls super, which may in turn call this
         * one, so both can run; each assigns the same reference.
         */
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);

            try {
                mPopularContentActivity = (PopularContentActivity) activity;
            }
            catch (ClassCastException e) {
                // Rethrows with a message naming the host, so a wrong host fails at attach time
                // instead of later in onCreateView.
                throw new ClassCastException(activity.toString() + " must be a subclass of PopularContentActivity");
            }
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);

            try {
                mPopularContentActivity = (PopularContentActivity) context;
            }
            catch (ClassCastException e) {
                throw new ClassCastException(context.toString() + " must be a subclass of PopularContentActivity");
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            View rootView = inflater.inflate(R.layout.fragment_popular_content, container, false);

            // Sets the breadcrumb title again, since the loading and error fragments may have
            // shown other content.
            mPopularContentActivity.setBreadcrumbsTitle(getString(R.string.tab_popular));

            // Each setup method fills one grid and its header counter from the activity's lists.
            setupPopularCategories(rootView);
            setupPopularNetworks(rootView);
            setupPopularEpisodes(rootView);

            return rootView;
        }

        /**
         * Builds the category grid. The header first shows the number of tiles, then "current of
         * total" while a tile has focus.
         */
        private void setupPopularCategories(View rootView) {
            mPopularCategories = mPopularContentActivity.getCategories();
            final RecyclerView recyclerViewPopularCategories = (RecyclerView)rootView.findViewById(R.id.recyclerview_popular_categories);

            //Adapter popular categories
            final VideoLibraryAdapter adapterPopularCategories = new VideoLibraryAdapter((AppCompatActivity)getActivity());
            boolean hasPopularCategories = (mPopularCategories != null && mPopularCategories.size() > 0);
            final TextView headerPopularCategoriesCounter = (TextView)rootView.findViewById(R.id.header_popular_categories_counter);
            // Clamps the count to MAX_ITEMS. For example, 7 categories give total = 4 and 2
            // categories give total = 2; only the first total items are added.
            int popularCategoriesMax = mPopularCategories.size();
            if (popularCategoriesMax > MAX_ITEMS) {
                popularCategoriesMax = MAX_ITEMS;
            }
            final int total = popularCategoriesMax;
            // Picks the plural form by total and formats total into it. The result is HTML, hence
            // Html.fromHtml.
            final String totalTextPopularCategories = String.format(getResources().getQuantityString(R.plurals.grid_subcategory_count, total), total);
            headerPopularCategoriesCounter.setText(Html.fromHtml(totalTextPopularCategories));
            if (hasPopularCategories) {
                // One listener is shared by every tile. Focus loss restores the total text, and
                // focus gain shows the 1-based position.
                View.OnFocusChangeListener focusChangePopularCategoriesListener = new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            headerPopularCategoriesCounter.setText(Html.fromHtml(totalTextPopularCategories));
                        }
                        else {
                            // Adapter positions start at 0, so focusing the third tile gives
                            // position 2, current = 3, and a header of "3 of 4".
                            final int current = recyclerViewPopularCategories.getChildAdapterPosition(v) + 1;
                            final String currentText = String.format(getResources().getQuantityString(R.plurals.current_grid_subcategory_count, total), current, total);
                            headerPopularCategoriesCounter.setText(Html.fromHtml(currentText));
                        }
                    }
                };

                for (int i = 0; i < popularCategoriesMax; i++) {
                    final VideoCategory category = mPopularCategories.get(i);
                    // category is final per iteration, so each click listener opens its own
                    // category's id.
                    adapterPopularCategories.addCategory(category, focusChangePopularCategoriesListener, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), CategoryListingActivity.class);
                            intent.putExtra(CategoryListingActivity.EXTRA_CATEGORY_ID, category.getId());
                            startActivity(intent);
                        }
                    });
                }
            }

            //Recycler View Popular Categories
            GridLayoutManager managerPopularCategories = new GridLayoutManager(getActivity(), 4);
            // The layout manager, built with 4 spans, gives a four-column grid, so capped
            // categories fit in one row.
            recyclerViewPopularCategories.setLayoutManager(managerPopularCategories);
            recyclerViewPopularCategories.addItemDecoration(new SpaceItemDecoration((int)getResources().getDimension(R.dimen.video_library_grid_spacing)));
            // setHasFixedSize is possible because the adapter is filled once, before it is
            // attached, and not changed afterwards.
            recyclerViewPopularCategories.setHasFixedSize(true);
            recyclerViewPopularCategories.setAdapter(adapterPopularCategories);
            // Waits for the first layout pass, because view holders do not exist before it. Then
            // it gives focus to the first category tile, making it the starting point for remote
            // or key navigation.
            recyclerViewPopularCategories.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    RecyclerView.ViewHolder holder = recyclerViewPopularCategories.findViewHolderForAdapterPosition(0);
                    // The holder is null when there are no categories, so focus is left where it
                    // is.
                    if (holder != null) {
                        holder.itemView.requestFocus();
                    }
                    // Removes itself so focus is forced only once, not on every later layout pass.
                    recyclerViewPopularCategories.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

        /**
         * Same pattern as setupPopularCategories, applied to networks, but it does not request
         * initial focus.
         */
        private void setupPopularNetworks(View rootView) {
            mPopularNetworks = mPopularContentActivity.getNetworks();
            final RecyclerView recyclerViewPopularNetworks = (RecyclerView)rootView.findViewById(R.id.recyclerview_popular_networks);

            //Adapter popular networks
            final VideoLibraryAdapter adapterPopularNetworks = new VideoLibraryAdapter((AppCompatActivity)getActivity());
            boolean hasPopularNetworks = (mPopularNetworks != null && mPopularNetworks.size() > 0);
            final TextView headerPopularNetworksCounter = (TextView)rootView.findViewById(R.id.header_popular_networks_counter);
            // Same clamp: at most MAX_ITEMS networks are shown and counted in the header.
            int popularNetworksMax = mPopularNetworks.size();
            if (popularNetworksMax > MAX_ITEMS) {
                popularNetworksMax = MAX_ITEMS;
            }
            final int total = popularNetworksMax;
            final String totalTextPopularNetworks = String.format(getResources().getQuantityString(R.plurals.grid_networks_count, total), total);
            headerPopularNetworksCounter.setText(Html.fromHtml(totalTextPopularNetworks));
            if (hasPopularNetworks) {
                View.OnFocusChangeListener focusChangePopularNetworksListener = new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            headerPopularNetworksCounter.setText(Html.fromHtml(totalTextPopularNetworks));
                        }
                        else {
                            // 1-based position of the focused network tile within the capped
                            // total.
                            int current = recyclerViewPopularNetworks.getChildAdapterPosition(v) + 1;
                            String currentText = String.format(getResources().getQuantityString(R.plurals.current_grid_networks_count, total), current, total);
                            headerPopularNetworksCounter.setText(Html.fromHtml(currentText));
                        }
                    }
                };

                for (int i = 0; i < popularNetworksMax; i++) {
                    final VideoCategory category = mPopularNetworks.get(i);
                    adapterPopularNetworks.addNetwork(category, focusChangePopularNetworksListener, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the network listing with the selected network's id.
                            Intent intent = new Intent(getActivity(), NetworkListingActivity.class);
                            intent.putExtra(NetworkListingActivity.EXTRA_CATEGORY_ID, category.getId());
                            startActivity(intent);
                        }
                    });
                }
            }

            //Recycler View Popular Networks
            GridLayoutManager managerPopularNetworks = new GridLayoutManager(getActivity(), 4);
            recyclerViewPopularNetworks.setLayoutManager(managerPopularNetworks);
            recyclerViewPopularNetworks.addItemDecoration(new SpaceItemDecoration((int)getResources().getDimension(R.dimen.video_library_grid_spacing)));
            recyclerViewPopularNetworks.setHasFixedSize(true);
            recyclerViewPopularNetworks.setAdapter(adapterPopularNetworks);
        }

        /**
         * Episode grid: same pattern, but it holds up to two rows of four.
         */
        private void setupPopularEpisodes(View rootView) {
            mPopularEpisodes = mPopularContentActivity.getVideos();
            final RecyclerView recyclerViewPopularEpisodes = (RecyclerView)rootView.findViewById(R.id.recyclerview_popular_episodes);

            //Adapter popular episodes
            final VideoLibraryAdapter adapterPopularEpisodes = new VideoLibraryAdapter((AppCompatActivity)getActivity());
            boolean hasPopularEpisodes = (mPopularEpisodes != null && mPopularEpisodes.size() > 0);
            final TextView headerPopularEpisodesCounter = (TextView)rootView.findViewById(R.id.header_popular_episodes_counter);
            // Clamps to MAX_ITEMS * 2 = 8. For example, 12 videos give total = 8, shown as two
            // full rows in the four-column grid.
            int popularEpisodesMax = mPopularEpisodes.size();
            if (popularEpisodesMax > MAX_ITEMS * 2) {
                popularEpisodesMax = MAX_ITEMS * 2;
            }
            final int total = popularEpisodesMax;
            final String totalTextPopularEpisodes = String.format(getResources().getQuantityString(R.plurals.grid_video_count, total), total);
            headerPopularEpisodesCounter.setText(Html.fromHtml(totalTextPopularEpisodes));
            if (hasPopularEpisodes) {
                View.OnFocusChangeListener focusChangePopularEpisodesListener = new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            headerPopularEpisodesCounter.setText(Html.fromHtml(totalTextPopularEpisodes));
                        }
                        else {
                            // A focused tile in the second row, such as adapter position 5, shows
                            // current = 6 of total 8.
                            final int current = recyclerViewPopularEpisodes.getChildAdapterPosition(v) + 1;
                            final String currentText = String.format(getResources().getQuantityString(R.plurals.current_grid_video_count, total), current, total);
                            headerPopularEpisodesCounter.setText(Html.fromHtml(currentText));
                        }
                    }
                };

                for (int i = 0; i < popularEpisodesMax; i++) {
                    final Video episode = mPopularEpisodes.get(i);
                    adapterPopularEpisodes.addVideo(episode, focusChangePopularEpisodesListener, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the video details page for this episode.
                            Intent intent = new Intent(getActivity(), VideoDetailsActivity.class);

                            intent.putExtra(VideoDetailsActivity.EXTRA_VIDEO_ID, episode.getId());
                            // Flags that the details page was opened from the popular episodes
                            // list.
                            intent.putExtra(VideoDetailsActivity.EXTRA_POPULAR_EPISODES, true);

                            startActivity(intent);
                        }
                    });
                }
            }

            //Recycler View Popular Episodes
            GridLayoutManager managerPopularEpisodes = new GridLayoutManager(getActivity(), 4);
            // Uses the same four-column layout and spacing as the other two grids.
            recyclerViewPopularEpisodes.setLayoutManager(managerPopularEpisodes);
            recyclerViewPopularEpisodes.addItemDecoration(new SpaceItemDecoration((int)getResources().getDimension(R.dimen.video_library_grid_spacing)));
            recyclerViewPopularEpisodes.setHasFixedSize(true);
            recyclerViewPopularEpisodes.setAdapter(adapterPopularEpisodes);
        }
    }
}
