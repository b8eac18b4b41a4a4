/*
 * Shows one video's details above a grid of related videos, choosing the grid's source from the
 * launching intent: a category, a network, a search query, the latest episodes or the popular
 * episodes, tried in that order. onCreate reads the extras and marks the matching tab, then chains
 * asynchronous Api requests: first the video, then breadcrumbs where a category or network is set,
 * then the list, each step starting the next from its success callback. The loaded data lands in
 * activity fields (mSelectedVideo, mBreadcrumbs, mVideos, mTotalVideos), which the nested
 * fragments read back through getters when they build their views, so a fragment can only be shown
 * after its load has finished. A failed step replaces the content with an ErrorFragment and stops
 * the chain. onPause cancels the requests by tag, and onResume rebuilds the screen if a load was
 * cut short, then records the current view in History.
 */
package com.raltatia.ui.video;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.raltatia.ui.R;
import com.raltatia.ui.activity.NetworkDisconnectedActivity;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.backend.ApiHelper;
import com.raltatia.ui.fragment.ErrorFragment;
import com.raltatia.ui.fragment.LoadingFragment;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.model.Video;
import com.raltatia.ui.model.VideoCategory;
import com.raltatia.ui.upgrade.ChoosePackageActivity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The nested fragments cast their host to this class in onAttach and call its getters and load
 * methods, so they can only be attached to this activity.
 */
public class VideoDetailsActivity extends NetworkDisconnectedActivity {
    private static final String TAG = VideoDetailsActivity.class.getName();

    /**
     * Intent extras read in onCreate. A missing or zero video id sends the user back to the
     * top-level categories. A positive category id wins over a network id, and either one causes
     * the search, latest and popular-episode extras to be ignored.
     */
    public static final String EXTRA_VIDEO_ID = "video_id";
    public static final String EXTRA_CATEGORY_ID = "category_id";
    public static final String EXTRA_NETWORK_ID = "network_id";
    /**
     * Read only when a category or network id is positive; it selects the popular tab instead of
     * the all-videos or all-episodes tab, and it decides which of the two list requests the load
     * chain sends.
     */
    public static final String EXTRA_POPULAR_TAB = "popular_tab";
    public static final String EXTRA_SEARCH_QUERY = "search_query";
    public static final String EXTRA_POPULAR_EPISODES = "popular_episodes";
    public static final String EXTRA_LATEST_EPISODES = "latest_episodes";

    /**
     * Each load method first cancels pending requests under its own tag, and onPause cancels the
     * same tags, so at most one request per kind is in flight.
     */
    private Api mApi;

    private TextView mTabAllVideos;
    private TextView mTabAllEpisodes;
    private TextView mTabPopularContent;
    private TextView mTabSearchResults;
    private TextView mTabLatestEpisodes;
    private TextView mTabPopularEpisodes;
    private FrameLayout mTabSearch;

    private TextView mBreadcrumbsTitle;

    /**
     * Filled by loadVideoDetails; VideoDetailsFragment reads it through getSelectedVideoDetails,
     * and the load chain shows that fragment only after this field is set.
     */
    private Video mSelectedVideo;

    /**
     * Read from the extras only when neither a category nor a network id is set. If both flags are
     * true, latest episodes is checked first and wins in onCreate and onResume.
     */
    private boolean mPopularEpisodes = false;
    private boolean mLatestEpisodes = false;
    private int mSelectedVideoId;
    private int mSelectedCategoryId;
    private int mSelectedNetworkId;
    private String mSearchQuery;
    private boolean mPopularTabRequested;
    /**
     * Total item count from the response's pager, read only for the first page (offset 0). The
     * paged fragments compare the loaded count against it to decide whether to fetch another page.
     */
    private int mTotalVideos = 0;
    /**
     * A single list passed by reference to whichever list fragment is shown. Initial loads append
     * to it here, and paging fragments append later pages to the same list, so its size is also
     * the offset of the next page.
     */
    private List<Video> mVideos = new ArrayList<>();
    /**
     * Parent chain of the selected category or network, in the order the API returns it;
     * getBreadcrumbsTitle joins it into the header text.
     */
    private List<VideoCategory> mBreadcrumbs = new ArrayList<>();

    /**
     * One reused instance. showLoadingFragment changes its message while it stays in the
     * container, and onPause checks whether it is still added to decide on a rebuild.
     */
    private LoadingFragment mLoadingFragment;
    /**
     * Whether the loading fragment still showed when the screen paused: the load was cancelled
     * then, so the screen is built again on resume.
     */
    private boolean mLoadCut;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_details);
        mApi = Api.getInstance(getApplicationContext());

        // Every tab view is looked up, including the hidden ones, because the click listeners
        // below are attached whether or not their tab is made visible.
        mTabAllVideos = (TextView) findViewById(R.id.tab_all_videos);
        mTabAllEpisodes = (TextView) findViewById(R.id.tab_all_episodes);
        mTabPopularContent = (TextView) findViewById(R.id.tab_popular_content);
        mTabSearchResults = (TextView) findViewById(R.id.tab_search_results);
        mTabSearch = (FrameLayout) findViewById(R.id.tab_search);
        mTabLatestEpisodes = (TextView) findViewById(R.id.tab_latest_episodes);
        mTabPopularEpisodes = (TextView) findViewById(R.id.tab_popular_episodes);

        // Zero is both the default and the no-video marker. Without an id there is nothing to
        // show, so the user is sent to the top-level categories and this instance finishes; the
        // return skips all later view and request setup.
        mSelectedVideoId = getIntent().getIntExtra(EXTRA_VIDEO_ID, 0);
        if (mSelectedVideoId == 0) {
            Intent resetIntent = new Intent(this, TopLevelCategoriesActivity.class);
            startActivity(resetIntent);
            finish();
            return;
        }

        mSelectedCategoryId = getIntent().getIntExtra(EXTRA_CATEGORY_ID, 0);
        mSelectedNetworkId = getIntent().getIntExtra(EXTRA_NETWORK_ID, 0);
        // Category and network contexts take precedence. For example, an intent with category 5
        // and a search query ignores the query: mSearchQuery stays null, so the search branches
        // below and in onResume are never taken.
        if ((mSelectedCategoryId > 0) || (mSelectedNetworkId > 0)) {
            mPopularTabRequested = getIntent().getBooleanExtra(EXTRA_POPULAR_TAB, false);
        } else {
            mSearchQuery = getIntent().getStringExtra(EXTRA_SEARCH_QUERY);
            mPopularEpisodes = getIntent().getBooleanExtra(EXTRA_POPULAR_EPISODES, false);
            mLatestEpisodes = getIntent().getBooleanExtra(EXTRA_LATEST_EPISODES, false);
        }

        // At most one tab group is made visible and selected, in the same precedence order used by
        // the load chain and by History in onResume. With no context at all, no tab is shown.
        if (mSelectedCategoryId > 0) {
            mTabAllVideos.setVisibility(View.VISIBLE);
            mTabPopularContent.setVisibility(View.VISIBLE);
            if (mPopularTabRequested) {
                mTabPopularContent.setSelected(true);
            } else {
                mTabAllVideos.setSelected(true);
            }
        } else if (mSelectedNetworkId > 0) {
            mTabAllEpisodes.setVisibility(View.VISIBLE);
            mTabPopularContent.setVisibility(View.VISIBLE);
            if (mPopularTabRequested) {
                mTabPopularContent.setSelected(true);
            } else {
                mTabAllEpisodes.setSelected(true);
            }
        } else if ((mSearchQuery != null) && !(mSearchQuery.isEmpty())) {
            mTabSearchResults.setVisibility(View.VISIBLE);
            mTabSearchResults.setSelected(true);
        } else if (mLatestEpisodes) {
            mTabLatestEpisodes.setVisibility(View.VISIBLE);
            mTabLatestEpisodes.setSelected(true);
        } else if (mPopularEpisodes) {
            mTabPopularEpisodes.setVisibility(View.VISIBLE);
            mTabPopularEpisodes.setSelected(true);
        }

        // Filled later by setBreadcrumbsTitle, either from the loaded breadcrumbs or from a fixed
        // section name.
        mBreadcrumbsTitle = (TextView) findViewById(R.id.breadcrumbs);

        // Switching tabs starts a new instance of this activity that carries only the extras that
        // tab needs, so the new screen reloads the video and its list from scratch; the zero
        // transition disables the switch animation.
        mTabAllVideos.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent launchIntent = new Intent(VideoDetailsActivity.this, VideoDetailsActivity.class);
                launchIntent.putExtra(EXTRA_VIDEO_ID, mSelectedVideoId);
                launchIntent.putExtra(EXTRA_CATEGORY_ID, mSelectedCategoryId);
                startActivity(launchIntent);
                overridePendingTransition(0, 0);
            }
        });

        // Same pattern as the all-videos tab, keyed by the network id instead of the category id.
        mTabAllEpisodes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent launchIntent = new Intent(VideoDetailsActivity.this, VideoDetailsActivity.class);
                launchIntent.putExtra(EXTRA_VIDEO_ID, mSelectedVideoId);
                launchIntent.putExtra(EXTRA_NETWORK_ID, mSelectedNetworkId);
                startActivity(launchIntent);
                overridePendingTransition(0, 0);
            }
        });

        // Carries whichever context id is positive, plus EXTRA_POPULAR_TAB, so the new instance
        // takes the popular branch of its load chain and records the popular tab in History.
        mTabPopularContent.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent launchIntent = new Intent(VideoDetailsActivity.this, VideoDetailsActivity.class);
                launchIntent.putExtra(EXTRA_VIDEO_ID, mSelectedVideoId);
                if (mSelectedCategoryId > 0) {
                    launchIntent.putExtra(EXTRA_CATEGORY_ID, mSelectedCategoryId);
                }
                if (mSelectedNetworkId > 0) {
                    launchIntent.putExtra(EXTRA_NETWORK_ID, mSelectedNetworkId);
                }
                launchIntent.putExtra(EXTRA_POPULAR_TAB, true);
                startActivity(launchIntent);
                overridePendingTransition(0, 0);
            }
        });

        // The breadcrumb on this screen changes to the search label as SearchActivity starts; no
        // extras are passed, so SearchActivity begins with no query from here.
        mTabSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setBreadcrumbsTitle(getString(R.string.tab_search));
                Intent launchIntent = new Intent(VideoDetailsActivity.this, SearchActivity.class);
                startActivity(launchIntent);
                overridePendingTransition(0, 0);
            }
        });

        // The load chain. Each step shows its own loading message and starts the next step from
        // its success callback; on a failure the ErrorFragment takes over the container and the
        // remaining steps never run.
        showLoadingFragment(R.string.loading_video_details);
        loadVideoDetails(new OnLoadCompleteListener() {
            @Override
            public void onLoaded() {
                // Breadcrumbs load before the list, so the header text is set before the list
                // fragment replaces the loading message.
                if (mSelectedCategoryId > 0) {
                    showLoadingFragment(getString(R.string.loading_breadcrumbs));
                    // False selects the categories label with offset 0, so every parent category
                    // appears in the trail.
                    loadBreadcrumbs(mSelectedCategoryId, false, new OnLoadCompleteListener() {
                        @Override
                        public void onLoaded() {
                            if (mPopularTabRequested) {
                                showLoadingFragment(R.string.loading_popular_videos);
                                // The popular request takes the category id and appends its
                                // results straight to mVideos, so this callback needs no list
                                // argument.
                                loadPopularVideos(mSelectedCategoryId, new OnLoadCompleteListener() {
                                    @Override
                                    public void onLoaded() {
                                        showVideoDetailsFragment();
                                        showPopularFragment();
                                    }
                                });
                            } else {
                                showLoadingFragment(R.string.loading_all_videos);
                                // First page: offset 0 and 20 items. Offset 0 also makes
                                // loadSpecificCategoryVideos record mTotalVideos, which
                                // AllVideosFragment uses when paging further.
                                loadSpecificCategoryVideos(mSelectedCategoryId, 0, 20, new OnLoadedVideosListener() {
                                    @Override
                                    public void onLoaded(List<Video> videos) {
                                        // loadSpecificCategoryVideos builds a new list for each
                                        // call, so its videos are copied into mVideos before the
                                        // fragment reads that list.
                                        for (Video video : videos) {
                                            mVideos.add(video);
                                        }
                                        // The details fragment goes into video_container and the
                                        // list into container; replacing container also removes
                                        // the loading fragment.
                                        showVideoDetailsFragment();
                                        showAllVideosFragment();
                                    }
                                });
                            }
                        }
                    });
                } else if (mSelectedNetworkId > 0) {
                    showLoadingFragment(getString(R.string.loading_breadcrumbs));
                    // True makes loadBreadcrumbs use the networks label and skip the first entry
                    // of the parent chain.
                    loadBreadcrumbs(mSelectedNetworkId, true, new OnLoadCompleteListener() {
                        @Override
                        public void onLoaded() {
                            if (mPopularTabRequested) {
                                showLoadingFragment(R.string.loading_popular_episodes);
                                // The network id is passed where the popular request takes a
                                // category id; the same request serves both contexts.
                                loadPopularVideos(mSelectedNetworkId, new OnLoadCompleteListener() {
                                    @Override
                                    public void onLoaded() {
                                        showVideoDetailsFragment();
                                        showPopularFragment();
                                    }
                                });
                            } else {
                                showLoadingFragment(R.string.loading_all_episodes);
                                // The network's episodes page through the same per-category
                                // request, with the same first page of 20 and the total recorded
                                // at offset 0.
                                loadSpecificCategoryVideos(mSelectedNetworkId, 0, 20, new OnLoadedVideosListener() {
                                    @Override
                                    public void onLoaded(List<Video> videos) {
                                        for (Video video : videos) {
                                            mVideos.add(video);
                                        }
                                        showVideoDetailsFragment();
                                        showAllEpisodesFragment();
                                    }
                                });
                            }
                        }
                    });
                } else if ((mSearchQuery != null) && !(mSearchQuery.isEmpty())) {
                    // Search, latest and popular-episode contexts have no breadcrumb request, so a
                    // fixed label is set directly.
                    setBreadcrumbsTitle(getString(R.string.search_results));
                    showLoadingFragment(getString(R.string.loading_search_results));
                    loadSearchResults(new OnLoadCompleteListener() {
                        @Override
                        public void onLoaded() {
                            showVideoDetailsFragment();
                            showSearchResultsFragment();
                        }
                    });
                } else if (mLatestEpisodes) {
                    setBreadcrumbsTitle(getString(R.string.tab_latest_episodes));
                    showLoadingFragment(R.string.loading_all_episodes);
                    // Offset 0 here also sets mTotalVideos, which LatestEpisodesFragment needs for
                    // paging.
                    loadLatestEpisodes(0, 20, new OnLoadedVideosListener() {
                        @Override
                        public void onLoaded(List<Video> videos) {
                            for (Video video : videos) {
                                mVideos.add(video);
                            }
                            showVideoDetailsFragment();
                            showLatestEpisodesFragment();
                        }
                    });
                } else if (mPopularEpisodes) {
                    setBreadcrumbsTitle(getString(R.string.popular_episodes_title));
                    showLoadingFragment(R.string.loading_all_episodes);
                    // Popular episodes come in one response without paging, so loadPopularEpisodes
                    // appends straight to mVideos and mTotalVideos stays 0.
                    loadPopularEpisodes(new OnLoadCompleteListener() {
                        @Override
                        public void onLoaded() {
                            showVideoDetailsFragment();
                            showPopularEpisodesFragment();
                        }
                    });
                } else {
                    // With no list context only the details are shown. The loading fragment is
                    // removed explicitly because no list fragment replaces it in container.
                    showVideoDetailsFragment();
                    hideLoadingFragment();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // recreate rebuilds the activity from its intent, which reruns the whole load chain; the
        // History update below still runs for this instance.
        if (mLoadCut) {
            recreate();
        }

        // Records the current screen in History with the same precedence as onCreate: a category
        // wins over a network, then search, latest episodes and popular episodes. With no context
        // nothing is recorded.
        if (mSelectedCategoryId > 0) {
            if (mPopularTabRequested) {
                History.getInstance(this).setHistoryVideoLibraryVideoDetailsPopularTabVideos(mSelectedVideoId, mSelectedCategoryId);
            } else {
                History.getInstance(this).setHistoryVideoLibraryVideoDetailsAllVideos(mSelectedVideoId, mSelectedCategoryId);
            }
        } else if (mSelectedNetworkId > 0) {
            if (mPopularTabRequested) {
                History.getInstance(this).setHistoryVideoLibraryVideoDetailsPopularTabEpisodes(mSelectedVideoId, mSelectedNetworkId);
            } else {
                History.getInstance(this).setHistoryVideoLibraryVideoDetailsAllEpisodes(mSelectedVideoId, mSelectedNetworkId);
            }
        } else if ((mSearchQuery != null) && !(mSearchQuery.isEmpty())) {
            History.getInstance(this).setHistoryVideoLibraryVideoDetailsSearchResults(mSelectedVideoId, mSearchQuery);
        } else if (mLatestEpisodes) {
            History.getInstance(this).setHistoryVideoLibraryVideoDetailsLatestEpisodes(mSelectedVideoId);
        } else if (mPopularEpisodes) {
            History.getInstance(this).setHistoryVideoLibraryVideoDetailsPopularEpisodes(mSelectedVideoId);
        }

        // Suppresses the animation when returning to this activity as well as when leaving it.
        overridePendingTransition(0, 0);
    }

    /**
     * Pending requests under these tags are cancelled so their callbacks do not commit fragment
     * transactions while the activity is in the background; a load cut short here starts over on
     * resume.
     */
    @Override
    protected void onPause() {
        super.onPause();

        mApi.cancelAll("Api:getVideo");
        mApi.cancelAll("Api:getVideoCategoryParents");
        mApi.cancelAll("Api:getPopularVideosPerCategory");
        mApi.cancelAll("Api:getVideosPerCategory");
        mApi.cancelAll("Api:searchVideos");
        mApi.cancelAll("Api:getLatestVideoEpisodes");
        mApi.cancelAll("Api:getPopularVideoEpisodes");
        // When the load finished, a list, details-only or error state has replaced or removed the
        // loading fragment, so isAdded is false and no rebuild follows on resume.
        mLoadCut = (mLoadingFragment != null) && mLoadingFragment.isAdded();
    }

    /**
     * Builds a new fragment each time; replace drops any earlier details fragment from
     * video_container.
     */
    private void showVideoDetailsFragment() {
        VideoDetailsFragment videoDetailsFragment = VideoDetailsFragment.newInstance();

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.video_container, videoDetailsFragment).commit();
    }

    /**
     * Each of these show methods replaces whatever occupies container, which is the loading
     * fragment when called from the load chain.
     */
    private void showAllVideosFragment() {
        AllVideosFragment allVideosFragment = AllVideosFragment.newInstance();

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.container, allVideosFragment).commit();
    }

    private void showAllEpisodesFragment() {
        AllEpisodesFragment allEpisodesFragment = AllEpisodesFragment.newInstance();

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.container, allEpisodesFragment).commit();
    }

    private void showPopularFragment() {
        PopularFragment popularFragment = PopularFragment.newInstance();

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.container, popularFragment).commit();
    }

    private void showSearchResultsFragment() {
        SearchResultsFragment searchResultsFragment = SearchResultsFragment.newInstance();

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.container, searchResultsFragment).commit();
    }

    private void showLatestEpisodesFragment() {
        LatestEpisodesFragment latestEpisodesFragment = LatestEpisodesFragment.newInstance();

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.container, latestEpisodesFragment).commit();
    }

    private void showPopularEpisodesFragment() {
        PopularEpisodesFragment popularEpisodesFragment = PopularEpisodesFragment.newInstance();

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.container, popularEpisodesFragment).commit();
    }

    /**
     * Prefixes the separator to the given text, so a trail such as 'Networks / B' is displayed as
     * ' / Networks / B'.
     */
    private void setBreadcrumbsTitle(String breadcrumbs) {
        mBreadcrumbsTitle.setText(" / " + breadcrumbs);
    }

    /**
     * Starts with section and appends ' / ' plus a name for each breadcrumb from index offset on.
     * Example: breadcrumbs [A, B, C] with offset 1 give 'section / B / C', and with offset 0 give
     * 'section / A / B / C'. With no breadcrumbs, or an offset at or past the size, only the
     * section is returned.
     */
    public String getBreadcrumbsTitle(String section, int offset) {
        StringBuilder title = new StringBuilder();

        title.append(section);

        if (mBreadcrumbs.size() > 0) {
            for (int i = offset; i < mBreadcrumbs.size(); i++) {
                VideoCategory category = mBreadcrumbs.get(i);
                title.append(" / ");
                title.append(category.getName());
            }
        }

        return title.toString();
    }

    /**
     * Fetches the selected video and fills mSelectedVideo. listener.onLoaded runs only after a
     * status 200 body was parsed without a JSONException. Other statuses show the body's status,
     * title and reason; parse failures and network errors show fixed error strings.
     */
    public void loadVideoDetails(final OnLoadCompleteListener listener) {
        mApi.cancelAll("Api:getVideo");
        mApi.getVideo(mSelectedVideoId, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The status comes from the JSON body, not from the HTTP layer; a body without
                    // it throws and ends in the JSON error handler.
                    if (response.getInt("status") == 200) {
                        // Process video details from API response
                        JSONObject jsonVideo = response.getJSONObject("video");
                        mSelectedVideo = ApiHelper.getVideoFromJson(jsonVideo);
                        // ppv is required: if the key is missing, getBoolean throws and the whole
                        // load fails with the JSON error.
                        mSelectedVideo.setPpv(jsonVideo.getBoolean("ppv"));

                        // Determine whether video playable or only purchasable
                        boolean retrieveSources = true;
                        // Both keys must be present. If either is missing, neither flag is set
                        // here and the Video keeps whatever getVideoFromJson gave it.
                        if (jsonVideo.has("is_premium") && jsonVideo.has("has_access")) {
                            mSelectedVideo.setPremium(jsonVideo.getBoolean("is_premium"));
                            mSelectedVideo.setAccess(jsonVideo.getBoolean("has_access"));
                        }
                        if (mSelectedVideo.isPremium() && !mSelectedVideo.hasAccess()) {
                            // Premium content and user is not a paid subscriber
                            retrieveSources = false;
                        }
                        // The pay-per-view result overrides the premium decision: for a ppv video
                        // retrieveSources becomes exactly hasTicket. Example: a premium video
                        // without access that is ppv and has a ticket ends with retrieveSources
                        // true.
                        if (mSelectedVideo.isPpv()) {
                            // For ppv videos has_ticket and price are required, and purchase_url
                            // is required only when there is no ticket.
                            mSelectedVideo.setTicket(jsonVideo.getBoolean("has_ticket"));
                            if (!mSelectedVideo.hasTicket()) {
                                // External purchase is required
                                mSelectedVideo.setPurchaseUrl(jsonVideo.getString("purchase_url"));
                            }
                            mSelectedVideo.setPrice(jsonVideo.getString("price"));
                            retrieveSources = mSelectedVideo.hasTicket();
                        }
                        // sources.hls is read only when the video can be played, so a video that
                        // cannot be played may omit sources; a playable one without it fails the
                        // load with the JSON error.
                        if (retrieveSources) {
                            mSelectedVideo.setUrl(jsonVideo.getJSONObject("sources").getString("hls"));
                        }

                        // Load the video rating
                        mSelectedVideo.setRating((float) jsonVideo.getDouble("rating"));

                        // Load the video duration
                        mSelectedVideo.setDuration(jsonVideo.getLong("duration"));

                        // Load the web URL for the video
                        mSelectedVideo.setExternalUrl(jsonVideo.getString("url"));
                    } else {
                        // Builds an error title such as '404. Not Found' from status 404 and title
                        // 'Not Found'. If title or reason is missing, getString throws and the
                        // generic JSON error is shown instead.
                        String title = response.getString("status") + ". " + response.getString("title");
                        String message = response.getString("reason");
                        showErrorFragment(title, message);

                        // Returning skips listener.onLoaded, so the chain ends at the error
                        // fragment.
                        return;
                    }
                } catch (JSONException je) {
                    // Falls back to toString when the exception has no message, so the log line
                    // still names the exception class.
                    Log.e(TAG, !TextUtils.isEmpty(je.getMessage()) ? je.getMessage() : je.toString());
                    String title = getResources().getString(R.string.json_error_title);
                    String message = getResources().getString(R.string.json_error_message);
                    showErrorFragment(title, message);

                    return;
                }

                listener.onLoaded();
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError ve) {
                // Network or server failures from the request layer; no listener callback follows,
                // so the chain stops at the error fragment.
                Log.e(TAG, !TextUtils.isEmpty(ve.getMessage()) ? ve.getMessage() : ve.toString());
                String title = getResources().getString(R.string.communication_error_title);
                String message = getResources().getString(R.string.communication_error_details);
                showErrorFragment(title, message);
            }
        });
    }

    /**
     * Appends the API's parent categories to mBreadcrumbs and sets the header. isNetwork selects
     * the networks label and skips the first entry; categories use their own label and every
     * entry. The list is appended to, not cleared, so each successful call adds to what earlier
     * calls left.
     */
    public void loadBreadcrumbs(final int categoryId, final boolean isNetwork, final OnLoadCompleteListener listener) {
        mApi.cancelAll("Api:getVideoCategoryParents");
        mApi.getVideoCategoryParents(categoryId, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getInt("status") == 200) {
                        // Construct a heirarchy of top level categories to parent category for use in breadcrumbs
                        JSONArray jsonVideoCategories = response.getJSONArray("categories");
                        for (int i = 0; i < jsonVideoCategories.length(); i++) {
                            JSONObject jsonVideoCategory = jsonVideoCategories.getJSONObject(i);
                            // This local categoryId shadows the parameter inside the loop; it
                            // holds the id of each parent entry.
                            int categoryId = jsonVideoCategory.getInt("id");
                            String categoryName = jsonVideoCategory.getString("name");
                            VideoCategory videoCategory = new VideoCategory(categoryId, categoryName);
                            mBreadcrumbs.add(videoCategory);
                        }
                        if (isNetwork) {
                            setBreadcrumbsTitle(getBreadcrumbsTitle(getString(R.string.tab_networks), 1));
                        } else {
                            setBreadcrumbsTitle(getBreadcrumbsTitle(getString(R.string.tab_categories), 0));
                        }
                    } else {
                        String title = response.getString("status") + ". " + response.getString("title");
                        String message = response.getString("reason");
                        showErrorFragment(title, message);

                        return;
                    }
                } catch (JSONException je) {
                    Log.e(TAG, !TextUtils.isEmpty(je.getMessage()) ? je.getMessage() : je.toString());
                    String title = getResources().getString(R.string.json_error_title);
                    String message = getResources().getString(R.string.json_error_message);
                    showErrorFragment(title, message);

                    return;
                }

                listener.onLoaded();
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError ve) {
                Log.e(TAG, !TextUtils.isEmpty(ve.getMessage()) ? ve.getMessage() : ve.toString());
                String title = getResources().getString(R.string.communication_error_title);
                String message = getResources().getString(R.string.communication_error_details);
                showErrorFragment(title, message);
            }
        });
    }

    /**
     * Loads one page of a category's or network's videos into a new list and hands that list to
     * the listener; callers decide where to append. An entry that fails to parse is logged and
     * skipped, so a page of limit 20 with one bad entry delivers 19, and a caller that pages by
     * mVideos.size() then asks for offset 19 next.
     */
    public void loadSpecificCategoryVideos(int categoryId, final int offset, int limit, final OnLoadedVideosListener listener) {
        mApi.cancelAll("Api:getVideosPerCategory");
        mApi.getVideosPerCategory(categoryId, offset, limit, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getInt("status") == 200) {
                        // Load the videos for the selected category
                        List<Video> loadedVideos = new ArrayList<>();
                        JSONArray jsonVideos = response.getJSONArray("videos");
                        for (int i = 0; i < jsonVideos.length(); i++) {
                            // The per-item try keeps one bad entry from failing the whole page.
                            try {
                                JSONObject jsonVideo = jsonVideos.getJSONObject(i);
                                Video video = ApiHelper.getVideoFromJson(jsonVideo);
                                loadedVideos.add(video);
                            } catch (JSONException je) {
                                Log.e(TAG, "Skipped loading video: " + je.toString());
                                continue;
                            }
                        }
                        // Later pages keep the first page's total, so the pager object is only
                        // required in the offset-0 response; a missing pager there fails the load
                        // with the JSON error.
                        if (offset == 0) {
                            // Retrieve total videos for initial subset response only
                            mTotalVideos = response.getJSONObject("pager").getInt("total");
                        }

                        listener.onLoaded(loadedVideos);
                    } else {
                        String title = response.getString("status") + ". " + response.getString("title");
                        String message = response.getString("reason");
                        // Any failure here, including during paging from a fragment, replaces the
                        // container with the error fragment.
                        showErrorFragment(title, message);

                        return;
                    }
                } catch (JSONException je) {
                    Log.e(TAG, !TextUtils.isEmpty(je.getMessage()) ? je.getMessage() : je.toString());
                    String title = getResources().getString(R.string.json_error_title);
                    String message = getResources().getString(R.string.json_error_message);
                    showErrorFragment(title, message);

                    return;
                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError ve) {
                Log.e(TAG, !TextUtils.isEmpty(ve.getMessage()) ? ve.getMessage() : ve.toString());
                String title = getResources().getString(R.string.communication_error_title);
                String message = getResources().getString(R.string.communication_error_details);
                showErrorFragment(title, message);
            }
        });
    }

    /**
     * Appends a category's or network's popular videos straight to mVideos, with no offset, limit
     * or total; PopularFragment counts the list itself.
     */
    public void loadPopularVideos(int categoryId, final OnLoadCompleteListener listener) {
        mApi.cancelAll("Api:getPopularVideosPerCategory");
        mApi.getPopularVideosPerCategory(categoryId, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getInt("status") == 200) {
                        // Load the videos for the selected category
                        JSONArray jsonVideos = response.getJSONArray("videos");
                        // Bad entries are skipped as in the paged loads, so the popular count
                        // shown later is the number that parsed.
                        for (int i = 0; i < jsonVideos.length(); i++) {
                            try {
                                JSONObject jsonVideo = jsonVideos.getJSONObject(i);
                                Video video = ApiHelper.getVideoFromJson(jsonVideo);
                                mVideos.add(video);
                            } catch (JSONException je) {
                                Log.e(TAG, "Skipped loading video: " + je.toString());
                                continue;
                            }
                        }

                        listener.onLoaded();
                    } else {
                        String title = response.getString("status") + ". " + response.getString("title");
                        String message = response.getString("reason");
                        showErrorFragment(title, message);

                        return;
                    }
                } catch (JSONException je) {
                    Log.e(TAG, !TextUtils.isEmpty(je.getMessage()) ? je.getMessage() : je.toString());
                    String title = getResources().getString(R.string.json_error_title);
                    String message = getResources().getString(R.string.json_error_message);
                    showErrorFragment(title, message);

                    return;
                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError ve) {
                Log.e(TAG, !TextUtils.isEmpty(ve.getMessage()) ? ve.getMessage() : ve.toString());
                String title = getResources().getString(R.string.communication_error_title);
                String message = getResources().getString(R.string.communication_error_details);
                showErrorFragment(title, message);
            }
        });
    }

    /**
     * Sends mSearchQuery and appends the matches to mVideos. searchVideos can throw
     * UnsupportedEncodingException synchronously, and that case is shown as a communication error
     * rather than a JSON one.
     */
    public void loadSearchResults(final OnLoadCompleteListener listener) {
        mApi.cancelAll("Api:searchVideos");
        try {
            mApi.searchVideos(mSearchQuery, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        if (response.getInt("status") == 200) {
                            JSONArray jsonVideos = response.getJSONArray("videos");
                            for (int i = 0; i < jsonVideos.length(); i++) {
                                try {
                                    JSONObject jsonVideo = jsonVideos.getJSONObject(i);
                                    Video video = ApiHelper.getVideoFromJson(jsonVideo);
                                    mVideos.add(video);
                                } catch (JSONException je) {
                                    Log.e(TAG, "Skipped loading video: " + je.toString());
                                    continue;
                                }
                            }

                            listener.onLoaded();
                        } else {
                            String title = response.getString("status") + ". " + response.getString("title");
                            String message = response.getString("reason");
                            showErrorFragment(title, message);

                            return;
                        }
                    } catch (JSONException je) {
                        Log.e(TAG, !TextUtils.isEmpty(je.getMessage()) ? je.getMessage() : je.toString());
                        String title = getResources().getString(R.string.json_error_title);
                        String message = getResources().getString(R.string.json_error_message);
                        showErrorFragment(title, message);

                        return;
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError ve) {
                    Log.e(TAG, !TextUtils.isEmpty(ve.getMessage()) ? ve.getMessage() : ve.toString());
                    String title = getResources().getString(R.string.communication_error_title);
                    String message = getResources().getString(R.string.communication_error_details);
                    showErrorFragment(title, message);
                }
            });
        } catch (UnsupportedEncodingException uee) {
            String title = getResources().getString(R.string.communication_error_title);
            String message = getResources().getString(R.string.communication_error_details);
            showErrorFragment(title, message);
        }
    }

    /**
     * Paged like loadSpecificCategoryVideos but with no context id: offset 0 records the total,
     * and each call hands a new list holding only that page to the listener.
     */
    public void loadLatestEpisodes(final int offset, int limit, final OnLoadedVideosListener listener) {
        mApi.cancelAll("Api:getLatestVideoEpisodes");
        mApi.getLatestVideoEpisodes(offset, limit, new Response.Listener<JSONObject>() {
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
                            } catch (JSONException je) {
                                Log.e(TAG, "Skipped loading video: " + je.toString());
                                continue;
                            }
                        }
                        if (offset == 0) {
                            // Retrieve total videos for initial subset response only
                            mTotalVideos = response.getJSONObject("pager").getInt("total");
                        }

                        listener.onLoaded(loadedVideos);
                    } else {
                        String title = response.getString("status") + ". " + response.getString("title");
                        String message = response.getString("reason");
                        showErrorFragment(title, message);

                        return;
                    }
                } catch (JSONException je) {
                    Log.e(TAG, !TextUtils.isEmpty(je.getMessage()) ? je.getMessage() : je.toString());
                    String title = getResources().getString(R.string.json_error_title);
                    String message = getResources().getString(R.string.json_error_message);
                    showErrorFragment(title, message);

                    return;
                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError ve) {
                Log.e(TAG, !TextUtils.isEmpty(ve.getMessage()) ? ve.getMessage() : ve.toString());
                String title = getResources().getString(R.string.communication_error_title);
                String message = getResources().getString(R.string.communication_error_details);
                showErrorFragment(title, message);
            }
        });
    }

    /**
     * Loads popular episodes in one response and appends them straight to mVideos; nothing records
     * a total, so PopularEpisodesFragment counts the list.
     */
    public void loadPopularEpisodes(final OnLoadCompleteListener listener) {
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
                                Video video = ApiHelper.getVideoFromJson(jsonVideo);
                                mVideos.add(video);
                            } catch (JSONException je) {
                                Log.e(TAG, "Skipped loading video: " + je.toString());
                                continue;
                            }
                        }

                        listener.onLoaded();
                    } else {
                        String title = response.getString("status") + ". " + response.getString("title");
                        String message = response.getString("reason");
                        showErrorFragment(title, message);

                        return;
                    }
                } catch (JSONException je) {
                    Log.e(TAG, !TextUtils.isEmpty(je.getMessage()) ? je.getMessage() : je.toString());
                    String title = getResources().getString(R.string.json_error_title);
                    String message = getResources().getString(R.string.json_error_message);
                    showErrorFragment(title, message);

                    return;
                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError ve) {
                Log.e(TAG, !TextUtils.isEmpty(ve.getMessage()) ? ve.getMessage() : ve.toString());
                String title = getResources().getString(R.string.communication_error_title);
                String message = getResources().getString(R.string.communication_error_details);
                showErrorFragment(title, message);
            }
        });
    }

    /**
     * Returns the live list, not a copy, so fragments that append to what they receive also grow
     * the activity's list.
     */
    public List<Video> getVideos() {
        return mVideos;
    }

    /**
     * Stays 0 until a first page has loaded; only the all-videos, all-episodes and latest-episodes
     * flows set it.
     */
    public int getTotalVideos() {
        return mTotalVideos;
    }

    public int getSelectedCategoryId() {
        return mSelectedCategoryId;
    }

    public int getSelectedNetworkId() {
        return mSelectedNetworkId;
    }

    public String getSearchQuery() {
        return mSearchQuery;
    }

    /**
     * Private, yet VideoDetailsFragment calls it: Java lets nested classes use the enclosing
     * class's private members.
     */
    private Video getSelectedVideoDetails() {
        return mSelectedVideo;
    }

    /**
     * Creates the fragment once, then on each call updates its message and layout flags. A
     * transaction is committed only when the fragment is not yet added, so consecutive steps of
     * the load chain just change the text in place.
     */
    private void showLoadingFragment(String message) {
        if (mLoadingFragment == null) {
            mLoadingFragment = LoadingFragment.newInstance(message);
        }
        mLoadingFragment.setMessage(message);

        // Hide logo and tagline and use the alternate message layout
        mLoadingFragment.setLogoHidden(true);
        mLoadingFragment.setTaglineHidden(true);
        mLoadingFragment.setAlternateMessage(true);

        if (!mLoadingFragment.isAdded()) {
            FragmentManager manager = getSupportFragmentManager();
            manager.beginTransaction().replace(R.id.container, mLoadingFragment).commit();
        }
    }

    /**
     * Resolves a string resource and delegates, so both overloads share one fragment instance.
     */
    private void showLoadingFragment(int messageId) {
        showLoadingFragment(getString(messageId));
    }

    /**
     * Removes the loading fragment only when it is added; with nothing showing the call does
     * nothing.
     */
    private void hideLoadingFragment() {
        if ((mLoadingFragment != null) && mLoadingFragment.isAdded()) {
            FragmentManager manager = getSupportFragmentManager();
            manager.beginTransaction().remove(mLoadingFragment).commit();
        }
    }

    /**
     * replace clears the loading or list fragment from container. executePendingTransactions runs
     * the commit at once, so the error fragment is already added when setButtonDefaultAction is
     * called on it.
     */
    public void showErrorFragment(String title, CharSequence message) {
        ErrorFragment errorFragment = ErrorFragment.newInstance(title, message);

        FragmentManager manager = getSupportFragmentManager();
        manager.beginTransaction().replace(R.id.container, errorFragment).commit();
        manager.executePendingTransactions();
        errorFragment.setButtonDefaultAction();
    }

    /**
     * A fragment containing a list of all videos for the selected category.
     */
    public static class AllVideosFragment extends Fragment {
        /**
         * Host activity, set in onAttach; the load methods and getters are called on it.
         */
        private VideoDetailsActivity mVideoDetailsActivity;
        private int mTotalVideos = 0;
        /**
         * Replaced in onCreateView by the activity's own list, so this initial empty list is
         * discarded there.
         */
        private List<Video> mVideos = new ArrayList<>();
        private int mSelectedCategoryId;

        public AllVideosFragment() {
        }

        public static AllVideosFragment newInstance() {
            AllVideosFragment fragment = new AllVideosFragment();
            return fragment;
        }

        /**
         * Both onAttach overloads store the host; attaching to any other activity fails with a
         * ClassCastException naming that host.
         */
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
                mVideoDetailsActivity = (VideoDetailsActivity) activity;
            } catch (ClassCastException cce) {
                throw new ClassCastException(activity.toString() + " must implement VideoDetailsActivity");
            }
        }

        /**
         * The Context overload does the same cast, so the host is stored whichever overload the
         * framework calls.
         */
        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            try {
                mVideoDetailsActivity = (VideoDetailsActivity) context;
            } catch (ClassCastException cce) {
                throw new ClassCastException(context.toString() + " must implement VideoDetailsActivity");
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_video_library_content, container, false);
            final RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview_video_library);
            final VideoLibraryAdapter adapter = new VideoLibraryAdapter(mVideoDetailsActivity);

            // The activity state is read when the view is created, so the first page must already
            // be in mVideos or the grid starts empty.
            mSelectedCategoryId = mVideoDetailsActivity.getSelectedCategoryId();
            mTotalVideos = mVideoDetailsActivity.getTotalVideos();
            mVideos = mVideoDetailsActivity.getVideos();
            boolean hasVideos = ((mVideos != null) && (mVideos.size() > 0));

            ((TextView) rootView.findViewById(R.id.header_title)).setText(R.string.all_videos);
            final TextView headerCounter = (TextView) rootView.findViewById(R.id.header_counter);
            // The plural form and number follow the pager total, not the loaded count: with 45
            // videos in the category and 20 loaded, the header reports 45.
            String text = String.format(getResources().getQuantityString(R.plurals.grid_video_count, mTotalVideos), mTotalVideos);
            headerCounter.setText(Html.fromHtml(text));
            // Kept to restore the header when a cell loses focus; it holds the same text as the
            // initial header.
            final String totalText = String.format(getResources().getQuantityString(R.plurals.grid_video_count, mTotalVideos), mTotalVideos);
            final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        headerCounter.setText(Html.fromHtml(totalText));
                    } else {
                        // Adapter positions start at 0, so focusing the third cell shows 3 of the
                        // total. getChildAdapterPosition returns RecyclerView.NO_POSITION (-1) for
                        // a view no longer in the adapter, which gives 0 here.
                        int current = recyclerView.getChildAdapterPosition(v) + 1;
                        String currentText = String.format(getResources().getQuantityString(R.plurals.current_grid_video_count, mTotalVideos), current, mTotalVideos);
                        headerCounter.setText(Html.fromHtml(currentText));
                    }
                }
            };

            // Each cell opens a new instance of this activity for that video with the same
            // category id, so the user stays in the all-videos context.
            if (hasVideos) {
                for (final Video video : mVideos) {
                    adapter.addVideo(video, focusChangeListener, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(mVideoDetailsActivity, VideoDetailsActivity.class);
                            intent.putExtra(EXTRA_VIDEO_ID, video.getId());
                            intent.putExtra(EXTRA_CATEGORY_ID, mSelectedCategoryId);
                            startActivity(intent);
                            mVideoDetailsActivity.overridePendingTransition(0, 0);
                        }
                    });
                }
            }

            // Four columns, with spacing taken from a dimension resource.
            GridLayoutManager manager = new GridLayoutManager(mVideoDetailsActivity, 4);
            recyclerView.setLayoutManager(manager);
            recyclerView.addItemDecoration(new SpaceItemDecoration((int) getResources().getDimension(R.dimen.video_library_grid_spacing)));
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adapter);

            // On reaching the end, the next page starts at mVideos.size() and asks for 20; paging
            // stops once the loaded count reaches mTotalVideos. Example: with a total of 45, after
            // two pages the offset is 40 and the third call loads the last 5.
            recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(manager) {
                @Override
                public void onLoadMore() {
                    if (mVideos.size() < mTotalVideos) {
                        // loadSpecificCategoryVideos cancels any pending request under its tag
                        // first, so a repeated end-of-list trigger keeps only the newest request.
                        mVideoDetailsActivity.loadSpecificCategoryVideos(mSelectedCategoryId, mVideos.size(), 20, new OnLoadedVideosListener() {
                            @Override
                            public void onLoaded(List<Video> videos) {
                                for (final Video video : videos) {
                                    // Each page is appended to the shared list and to the adapter
                                    // together, keeping the list size equal to the next offset.
                                    mVideos.add(video);
                                    adapter.addVideo(video, focusChangeListener, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(mVideoDetailsActivity, VideoDetailsActivity.class);
                                            intent.putExtra(EXTRA_VIDEO_ID, video.getId());
                                            intent.putExtra(EXTRA_CATEGORY_ID, mSelectedCategoryId);
                                            startActivity(intent);
                                            mVideoDetailsActivity.overridePendingTransition(0, 0);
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

    /**
     * A fragment containing a list of all episodes for the selected network.
     */
    public static class AllEpisodesFragment extends Fragment {
        /**
         * Same structure as AllVideosFragment, keyed by the network id, and its cells reopen this
         * activity in the all-episodes context.
         */
        private VideoDetailsActivity mVideoDetailsActivity;
        private int mTotalVideos = 0;
        private List<Video> mVideos = new ArrayList<>();
        private int mSelectedNetworkId;

        public AllEpisodesFragment() {
        }

        public static AllEpisodesFragment newInstance() {
            AllEpisodesFragment fragment = new AllEpisodesFragment();
            return fragment;
        }

        /**
         * Same host cast as the other fragments; any other host fails with a ClassCastException.
         */
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
                mVideoDetailsActivity = (VideoDetailsActivity) activity;
            } catch (ClassCastException cce) {
                throw new ClassCastException(activity.toString() + " must implement VideoDetailsActivity");
            }
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            try {
                mVideoDetailsActivity = (VideoDetailsActivity) context;
            } catch (ClassCastException cce) {
                throw new ClassCastException(context.toString() + " must implement VideoDetailsActivity");
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_video_library_content, container, false);
            final RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview_video_library);
            final VideoLibraryAdapter adapter = new VideoLibraryAdapter(mVideoDetailsActivity);

            // Network id, used for paging and for the extra on each cell's click.
            mSelectedNetworkId = mVideoDetailsActivity.getSelectedNetworkId();
            mTotalVideos = mVideoDetailsActivity.getTotalVideos();
            mVideos = mVideoDetailsActivity.getVideos();
            boolean hasVideos = ((mVideos != null) && (mVideos.size() > 0));

            ((TextView) rootView.findViewById(R.id.header_title)).setText(R.string.all_episodes);
            final TextView headerCounter = (TextView) rootView.findViewById(R.id.header_counter);
            // As in AllVideosFragment, the header uses the pager total rather than the loaded
            // count.
            String text = String.format(getResources().getQuantityString(R.plurals.grid_video_count, mTotalVideos), mTotalVideos);
            headerCounter.setText(Html.fromHtml(text));
            final String totalText = String.format(getResources().getQuantityString(R.plurals.grid_video_count, mTotalVideos), mTotalVideos);
            final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        headerCounter.setText(Html.fromHtml(totalText));
                    } else {
                        // Adapter positions start at 0, so the focused cell's number is its
                        // position plus one.
                        int current = recyclerView.getChildAdapterPosition(v) + 1;
                        String currentText = String.format(getResources().getQuantityString(R.plurals.current_grid_video_count, mTotalVideos), current, mTotalVideos);
                        headerCounter.setText(Html.fromHtml(currentText));
                    }
                }
            };

            if (hasVideos) {
                for (final Video video : mVideos) {
                    adapter.addVideo(video, focusChangeListener, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(mVideoDetailsActivity, VideoDetailsActivity.class);
                            intent.putExtra(EXTRA_VIDEO_ID, video.getId());
                            // Only the network id is passed, so the new screen opens on the
                            // all-episodes tab.
                            intent.putExtra(EXTRA_NETWORK_ID, mSelectedNetworkId);
                            startActivity(intent);
                            mVideoDetailsActivity.overridePendingTransition(0, 0);
                        }
                    });
                }
            }

            GridLayoutManager manager = new GridLayoutManager(mVideoDetailsActivity, 4);
            recyclerView.setLayoutManager(manager);
            recyclerView.addItemDecoration(new SpaceItemDecoration((int) getResources().getDimension(R.dimen.video_library_grid_spacing)));
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adapter);

            // Network episodes page through the per-category request with the network id, starting
            // at mVideos.size() and stopping when it reaches mTotalVideos.
            recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(manager) {
                @Override
                public void onLoadMore() {
                    if (mVideos.size() < mTotalVideos) {
                        mVideoDetailsActivity.loadSpecificCategoryVideos(mSelectedNetworkId, mVideos.size(), 20, new OnLoadedVideosListener() {
                            @Override
                            public void onLoaded(List<Video> videos) {
                                for (final Video video : videos) {
                                    mVideos.add(video);
                                    adapter.addVideo(video, focusChangeListener, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(mVideoDetailsActivity, VideoDetailsActivity.class);
                                            intent.putExtra(EXTRA_VIDEO_ID, video.getId());
                                            intent.putExtra(EXTRA_NETWORK_ID, mSelectedNetworkId);
                                            startActivity(intent);
                                            mVideoDetailsActivity.overridePendingTransition(0, 0);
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

    /**
     * A fragment containing a list of popular content for the selected category or network.
     */
    public static class PopularFragment extends Fragment {
        /**
         * No paging: the popular list came in one response, so the counts use mVideos.size()
         * rather than a pager total.
         */
        private VideoDetailsActivity mVideoDetailsActivity;
        private List<Video> mVideos = new ArrayList<>();
        private int mSelectedCategoryId;

        public PopularFragment() {
        }

        public static PopularFragment newInstance() {
            PopularFragment fragment = new PopularFragment();
            return fragment;
        }

        /**
         * Same host cast as the other fragments.
         */
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
                mVideoDetailsActivity = (VideoDetailsActivity) activity;
            } catch (ClassCastException cce) {
                throw new ClassCastException(activity.toString() + " must implement VideoDetailsActivity");
            }
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            try {
                mVideoDetailsActivity = (VideoDetailsActivity) context;
            } catch (ClassCastException cce) {
                throw new ClassCastException(context.toString() + " must implement VideoDetailsActivity");
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_video_library_content, container, false);
            final RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview_video_library);
            final VideoLibraryAdapter adapter = new VideoLibraryAdapter(mVideoDetailsActivity);

            // When no category is set this field holds the network id, so one field serves both
            // contexts.
            mSelectedCategoryId = mVideoDetailsActivity.getSelectedCategoryId();
            if (mSelectedCategoryId == 0) {
                mSelectedCategoryId = mVideoDetailsActivity.getSelectedNetworkId();
            }
            mVideos = mVideoDetailsActivity.getVideos();
            boolean hasVideos = ((mVideos != null) && (mVideos.size() > 0));

            ((TextView) rootView.findViewById(R.id.header_title)).setText(R.string.popular);
            final TextView headerCounter = (TextView) rootView.findViewById(R.id.header_counter);
            // The header reports the number of popular videos that parsed.
            String text = String.format(getResources().getQuantityString(R.plurals.grid_video_count, mVideos.size()), mVideos.size());
            headerCounter.setText(Html.fromHtml(text));
            final String totalText = String.format(getResources().getQuantityString(R.plurals.grid_video_count, mVideos.size()), mVideos.size());
            final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        headerCounter.setText(Html.fromHtml(totalText));
                    } else {
                        int current = recyclerView.getChildAdapterPosition(v) + 1;
                        String currentText = String.format(getResources().getQuantityString(R.plurals.current_grid_video_count, mVideos.size()), current, mVideos.size());
                        headerCounter.setText(Html.fromHtml(currentText));
                    }
                }
            };

            if (hasVideos) {
                for (final Video video : mVideos) {
                    adapter.addVideo(video, focusChangeListener, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(mVideoDetailsActivity, VideoDetailsActivity.class);
                            intent.putExtra(EXTRA_VIDEO_ID, video.getId());
                            // The extra key follows the activity's category id: positive means the
                            // stored id is a category, otherwise it is a network id, so the new
                            // screen lands on the same popular tab.
                            intent.putExtra(mVideoDetailsActivity.getSelectedCategoryId() > 0 ? EXTRA_CATEGORY_ID : EXTRA_NETWORK_ID, mSelectedCategoryId);
                            intent.putExtra(EXTRA_POPULAR_TAB, true);
                            startActivity(intent);
                            mVideoDetailsActivity.overridePendingTransition(0, 0);
                        }
                    });
                }
            }

            GridLayoutManager manager = new GridLayoutManager(mVideoDetailsActivity, 4);
            recyclerView.setLayoutManager(manager);
            recyclerView.addItemDecoration(new SpaceItemDecoration((int) getResources().getDimension(R.dimen.video_library_grid_spacing)));
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adapter);

            return rootView;
        }
    }

    /**
     * A fragment containing a list of content matching the user's search query.
     */
    public static class SearchResultsFragment extends Fragment {
        /**
         * Grid of search matches; the search returns one unpaged result list.
         */
        private VideoDetailsActivity mVideoDetailsActivity;
        private List<Video> mVideos = new ArrayList<>();
        private String mSearchQuery;

        public SearchResultsFragment() {
        }

        public static SearchResultsFragment newInstance() {
            SearchResultsFragment fragment = new SearchResultsFragment();
            return fragment;
        }

        /**
         * Same host cast as the other fragments.
         */
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
                mVideoDetailsActivity = (VideoDetailsActivity) activity;
            } catch (ClassCastException cce) {
                throw new ClassCastException(activity.toString() + " must implement VideoDetailsActivity");
            }
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            try {
                mVideoDetailsActivity = (VideoDetailsActivity) context;
            } catch (ClassCastException cce) {
                throw new ClassCastException(context.toString() + " must implement VideoDetailsActivity");
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_video_library_content, container, false);
            final RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview_video_library);
            final VideoLibraryAdapter adapter = new VideoLibraryAdapter(mVideoDetailsActivity);

            mSearchQuery = mVideoDetailsActivity.getSearchQuery();
            // Without a query the grid is never set up and the layout is returned bare.
            if ((mSearchQuery != null) && !(mSearchQuery.isEmpty())) {
                mVideos = mVideoDetailsActivity.getVideos();
                boolean hasVideos = ((mVideos != null) && (mVideos.size() > 0));

                ((TextView) rootView.findViewById(R.id.header_title)).setText(R.string.search_results);
                final TextView headerCounter = (TextView) rootView.findViewById(R.id.header_counter);
                // The header counts the matches that parsed, since search has no pager total.
                String text = String.format(getResources().getQuantityString(R.plurals.grid_video_count, mVideos.size()), mVideos.size());
                headerCounter.setText(Html.fromHtml(text));
                final String totalText = String.format(getResources().getQuantityString(R.plurals.grid_video_count, mVideos.size()), mVideos.size());
                final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            headerCounter.setText(Html.fromHtml(totalText));
                        } else {
                            int current = recyclerView.getChildAdapterPosition(v) + 1;
                            String currentText = String.format(getResources().getQuantityString(R.plurals.current_grid_video_count, mVideos.size()), current, mVideos.size());
                            headerCounter.setText(Html.fromHtml(currentText));
                        }
                    }
                };

                if (hasVideos) {
                    for (final Video video : mVideos) {
                        adapter.addVideo(video, focusChangeListener, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(mVideoDetailsActivity, VideoDetailsActivity.class);
                                intent.putExtra(EXTRA_VIDEO_ID, video.getId());
                                // The query is passed on, so the next screen repeats the search
                                // and stays on the search-results tab.
                                intent.putExtra(EXTRA_SEARCH_QUERY, mSearchQuery);
                                startActivity(intent);
                                mVideoDetailsActivity.overridePendingTransition(0, 0);
                            }
                        });
                    }
                }

                GridLayoutManager manager = new GridLayoutManager(mVideoDetailsActivity, 4);
                recyclerView.setLayoutManager(manager);
                recyclerView.addItemDecoration(new SpaceItemDecoration((int) getResources().getDimension(R.dimen.video_library_grid_spacing)));
                recyclerView.setHasFixedSize(true);
                recyclerView.setAdapter(adapter);
            }

            return rootView;
        }
    }

    /**
     * A fragment containing a list of the latest episodes.
     */
    public static class LatestEpisodesFragment extends Fragment {
        /**
         * Paged grid of the latest episodes, with the same counter and paging logic as
         * AllVideosFragment but no context id.
         */
        private VideoDetailsActivity mVideoDetailsActivity;
        private int mTotalVideos = 0;
        private List<Video> mVideos = new ArrayList<>();

        public LatestEpisodesFragment() {
        }

        public static LatestEpisodesFragment newInstance() {
            LatestEpisodesFragment fragment = new LatestEpisodesFragment();
            return fragment;
        }

        /**
         * Same host cast as the other fragments.
         */
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
                mVideoDetailsActivity = (VideoDetailsActivity) activity;
            } catch (ClassCastException cce) {
                throw new ClassCastException(activity.toString() + " must implement VideoDetailsActivity");
            }
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            try {
                mVideoDetailsActivity = (VideoDetailsActivity) context;
            } catch (ClassCastException cce) {
                throw new ClassCastException(context.toString() + " must implement VideoDetailsActivity");
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_video_library_content, container, false);
            final RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview_video_library);
            final VideoLibraryAdapter adapter = new VideoLibraryAdapter(mVideoDetailsActivity);

            // Set by loadLatestEpisodes at offset 0; zero would leave the grid without paging.
            mTotalVideos = mVideoDetailsActivity.getTotalVideos();
            mVideos = mVideoDetailsActivity.getVideos();
            boolean hasVideos = ((mVideos != null) && (mVideos.size() > 0));

            ((TextView) rootView.findViewById(R.id.header_title)).setText(R.string.latest_episodes);
            final TextView headerCounter = (TextView) rootView.findViewById(R.id.header_counter);
            String text = String.format(getResources().getQuantityString(R.plurals.grid_video_count, mTotalVideos), mTotalVideos);
            headerCounter.setText(Html.fromHtml(text));
            final String totalText = String.format(getResources().getQuantityString(R.plurals.grid_video_count, mTotalVideos), mTotalVideos);
            final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        headerCounter.setText(Html.fromHtml(totalText));
                    } else {
                        int current = recyclerView.getChildAdapterPosition(v) + 1;
                        String currentText = String.format(getResources().getQuantityString(R.plurals.current_grid_video_count, mTotalVideos), current, mTotalVideos);
                        headerCounter.setText(Html.fromHtml(currentText));
                    }
                }
            };

            if (hasVideos) {
                for (final Video video : mVideos) {
                    adapter.addVideo(video, focusChangeListener, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(mVideoDetailsActivity, VideoDetailsActivity.class);
                            intent.putExtra(EXTRA_VIDEO_ID, video.getId());
                            // Each cell reopens this activity in the latest-episodes context for
                            // the chosen video.
                            intent.putExtra(EXTRA_LATEST_EPISODES, true);
                            startActivity(intent);
                            mVideoDetailsActivity.overridePendingTransition(0, 0);
                        }
                    });
                }
            }

            GridLayoutManager manager = new GridLayoutManager(mVideoDetailsActivity, 4);
            recyclerView.setLayoutManager(manager);
            recyclerView.addItemDecoration(new SpaceItemDecoration((int) getResources().getDimension(R.dimen.video_library_grid_spacing)));
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adapter);

            // Example: with a total of 30, after the first page of 20 the next call asks for
            // offset 20, loads the last 10, and then the size check stops paging.
            recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(manager) {
                @Override
                public void onLoadMore() {
                    if (mVideos.size() < mTotalVideos) {
                        mVideoDetailsActivity.loadLatestEpisodes(mVideos.size(), 20, new OnLoadedVideosListener() {
                            @Override
                            public void onLoaded(List<Video> videos) {
                                for (final Video video : videos) {
                                    mVideos.add(video);
                                    adapter.addVideo(video, focusChangeListener, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(mVideoDetailsActivity, VideoDetailsActivity.class);
                                            intent.putExtra(EXTRA_VIDEO_ID, video.getId());
                                            intent.putExtra(EXTRA_LATEST_EPISODES, true);
                                            startActivity(intent);
                                            mVideoDetailsActivity.overridePendingTransition(0, 0);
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

    /**
     * A fragment containing a list of popular episodes.
     */
    public static class PopularEpisodesFragment extends Fragment {
        /**
         * Unpaged grid of popular episodes; counts use the list size.
         */
        private VideoDetailsActivity mVideoDetailsActivity;
        private List<Video> mVideos = new ArrayList<>();

        public PopularEpisodesFragment() {
        }

        public static PopularEpisodesFragment newInstance() {
            PopularEpisodesFragment fragment = new PopularEpisodesFragment();
            return fragment;
        }

        /**
         * Same host cast as the other fragments.
         */
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
                mVideoDetailsActivity = (VideoDetailsActivity) activity;
            } catch (ClassCastException cce) {
                throw new ClassCastException(activity.toString() + " must implement VideoDetailsActivity");
            }
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            try {
                mVideoDetailsActivity = (VideoDetailsActivity) context;
            } catch (ClassCastException cce) {
                throw new ClassCastException(context.toString() + " must implement VideoDetailsActivity");
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_video_library_content, container, false);
            final RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview_video_library);
            final VideoLibraryAdapter adapter = new VideoLibraryAdapter(mVideoDetailsActivity);

            // The activity's shared list, filled by loadPopularEpisodes before this fragment is
            // shown.
            mVideos = mVideoDetailsActivity.getVideos();
            boolean hasVideos = ((mVideos != null) && (mVideos.size() > 0));

            ((TextView) rootView.findViewById(R.id.header_title)).setText(R.string.popular_episodes);
            final TextView headerCounter = (TextView) rootView.findViewById(R.id.header_counter);
            String text = String.format(getResources().getQuantityString(R.plurals.grid_video_count, mVideos.size()), mVideos.size());
            headerCounter.setText(Html.fromHtml(text));
            final String totalText = String.format(getResources().getQuantityString(R.plurals.grid_video_count, mVideos.size()), mVideos.size());
            final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        headerCounter.setText(Html.fromHtml(totalText));
                    } else {
                        int current = recyclerView.getChildAdapterPosition(v) + 1;
                        String currentText = String.format(getResources().getQuantityString(R.plurals.current_grid_video_count, mVideos.size()), current, mVideos.size());
                        headerCounter.setText(Html.fromHtml(currentText));
                    }
                }
            };

            if (hasVideos) {
                for (final Video video : mVideos) {
                    adapter.addVideo(video, focusChangeListener, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(mVideoDetailsActivity, VideoDetailsActivity.class);
                            intent.putExtra(EXTRA_VIDEO_ID, video.getId());
                            // Each cell reopens this activity in the popular-episodes context for
                            // the chosen video.
                            intent.putExtra(EXTRA_POPULAR_EPISODES, true);
                            startActivity(intent);
                            mVideoDetailsActivity.overridePendingTransition(0, 0);
                        }
                    });
                }
            }

            GridLayoutManager manager = new GridLayoutManager(mVideoDetailsActivity, 4);
            recyclerView.setLayoutManager(manager);
            recyclerView.addItemDecoration(new SpaceItemDecoration((int) getResources().getDimension(R.dimen.video_library_grid_spacing)));
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adapter);

            return rootView;
        }
    }

    /**
     * A fragment containing details about a video.
     */
    public static class VideoDetailsFragment extends Fragment {
        /**
         * Own log tag, which shadows the activity's TAG inside this class.
         */
        private static final String TAG = VideoDetailsFragment.class.getName();

        private VideoDetailsActivity mVideoDetailsActivity;
        private LinearLayout mVideoDetails;
        private ImageView mVideoImage;
        private TextView mVideoTitle;
        private TextView mVideoDescription;
        private RatingBar mVideoRating;
        private TextView mVideoDuration;
        private Button mVideoWatchButton;
        private Button mVideoBuyButton;
        private TextView mVideoBuyInstructions;
        /**
         * Taken from the activity in onCreateView; onViewCreated dereferences it, and the load
         * chain shows this fragment only after loadVideoDetails has set it.
         */
        private Video mSelectedVideo;

        public VideoDetailsFragment() {
        }

        public static VideoDetailsFragment newInstance() {
            VideoDetailsFragment fragment = new VideoDetailsFragment();
            return fragment;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
                mVideoDetailsActivity = (VideoDetailsActivity) activity;
            } catch (ClassCastException cce) {
                throw new ClassCastException(activity.toString() + " must implement VideoDetailsActivity");
            }
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            try {
                mVideoDetailsActivity = (VideoDetailsActivity) context;
            } catch (ClassCastException cce) {
                throw new ClassCastException(context.toString() + " must implement VideoDetailsActivity");
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_video_details, container, false);

            mVideoDetails = (LinearLayout) rootView.findViewById(R.id.selected_video_details);
            mVideoImage = (ImageView) rootView.findViewById(R.id.selected_video_image);
            mVideoTitle = (TextView) rootView.findViewById(R.id.selected_video_title);
            mVideoDescription = (TextView) rootView.findViewById(R.id.selected_video_description);
            mVideoRating = (RatingBar) rootView.findViewById(R.id.selected_video_rating);
            mVideoDuration = (TextView) rootView.findViewById(R.id.selected_video_duration);
            mVideoWatchButton = (Button) rootView.findViewById(R.id.selected_video_watch_button);
            mVideoBuyButton = (Button) rootView.findViewById(R.id.selected_video_buy_button);
            mVideoBuyInstructions = (TextView) rootView.findViewById(R.id.selected_video_buy_instructions);

            // Read through the activity's private getter, reachable because this class is nested
            // in it.
            mSelectedVideo = mVideoDetailsActivity.getSelectedVideoDetails();

            return rootView;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // Glide loads the image asynchronously, center-cropped, and ties the request to the
            // host activity's lifecycle.
            Glide.with(getActivity())
                .load(mSelectedVideo.getImageUrl())
                .centerCrop()
                .into(mVideoImage);

            mVideoTitle.setText(mSelectedVideo.getName());
            String description = mSelectedVideo.getDescription();
            // An empty description is replaced by a fixed string.
            if (description.isEmpty()) {
                description = getString(R.string.no_video_description);
            }
            mVideoDescription.setText(description);
            mVideoRating.setRating(mSelectedVideo.getRating());
            // The duration text comes from the Video's own formatting of the duration set in
            // loadVideoDetails.
            mVideoDuration.setText(mSelectedVideo.getDurationFormatted());

            mVideoDetails.setVisibility(View.VISIBLE);

            // Three exclusive states, checked in this order: premium without access offers a
            // subscription, pay-per-view without a ticket offers an external purchase, and
            // anything else can be watched. A video that is both premium without access and ppv
            // without a ticket gets the subscribe button.
            if (mSelectedVideo.isPremium() && !mSelectedVideo.hasAccess()) {
                mVideoWatchButton.setVisibility(View.GONE);
                mVideoBuyButton.setText(R.string.video_subscribe_button);
                mVideoBuyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Fetches the channel to get its name, then opens ChoosePackageActivity
                        // with the channel id, channel name and video id. Each failure is only
                        // logged, so the button then has no visible effect.
                        Api.getInstance(getActivity()).getChannel(mSelectedVideo.getChannelId(), new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                int status;
                                try {
                                    // The status is parsed on its own so that a body without it
                                    // returns before any other field is read.
                                    status = response.getInt("status");
                                } catch (JSONException je) {
                                    Log.e(TAG, "Failed to load channel details from API: " + je.toString());
                                    return;
                                }

                                if (status == 200) {
                                    try {
                                        String channelName = response.getJSONObject("channel").getString("name");
                                        Intent intent = new Intent(getActivity(), ChoosePackageActivity.class);
                                        intent.putExtra(ChoosePackageActivity.EXTRA_SELECTED_CHANNEL_ID, mSelectedVideo.getChannelId());
                                        intent.putExtra(ChoosePackageActivity.EXTRA_SELECTED_CHANNEL_NAME, channelName);
                                        intent.putExtra(ChoosePackageActivity.EXTRA_SELECTED_VIDEO_ID, mSelectedVideo.getId());
                                        startActivity(intent);
                                    } catch (JSONException je) {
                                        Log.e(TAG, "Failed to load channel details from API: " + je.toString());
                                    }
                                } else {
                                    // Default reason for the log line, used when the body has no
                                    // reason or it cannot be read.
                                    String reason = getResources().getText(R.string.communication_error_details).toString();
                                    if (response.has("reason")) {
                                        try {
                                            reason = response.getString("reason");
                                        } catch (JSONException je) {
                                            // Keep the default reason
                                        }
                                    }
                                    Log.e(TAG, "Failed to load channel details from API: received HTTP response code " + String.valueOf(status) + " - " + reason);
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError e) {
                                Log.e(TAG, "Network error: " + e.toString());
                            }
                        });
                    }
                });
                mVideoBuyButton.setVisibility(View.VISIBLE);
                // Focus goes to the only visible action button, since the watch button is gone.
                mVideoBuyButton.requestFocus();
                // The offers address appears without its scheme, as the host followed by /offers,
                // inside the instructions text.
                String instructions = String.format(getString(R.string.video_subscribe_instructions), "http://www.videoportal.example".replace("http://", "") + "/offers");
                mVideoBuyInstructions.setText(Html.fromHtml(instructions));
                mVideoBuyInstructions.setVisibility(View.VISIBLE);
            } else if (mSelectedVideo.isPpv() && !mSelectedVideo.hasTicket()) {
                mVideoWatchButton.setVisibility(View.GONE);
                // The button label embeds the price string from the API as given.
                mVideoBuyButton.setText(getString(R.string.video_buy_button, mSelectedVideo.getPrice()));
                mVideoBuyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Hands purchase_url to any app that can view it; when none can, the
                            // ActivityNotFoundException is caught and a toast is shown.
                            Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mSelectedVideo.getPurchaseUrl()));
                            startActivity(launchIntent);
                        } catch (ActivityNotFoundException anfe) {
                            Toast.makeText(getActivity(), "No application can handle this request.", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                mVideoBuyButton.setVisibility(View.VISIBLE);
                mVideoBuyButton.requestFocus();
                // The instructions name the app and the video's web URL, taken from the API's url
                // field.
                String instructions = String.format(getResources().getString(R.string.video_buy_instructions),
                    getResources().getString(R.string.app_name),
                    mSelectedVideo.getExternalUrl());
                mVideoBuyInstructions.setText(Html.fromHtml(instructions));
                mVideoBuyInstructions.setVisibility(View.VISIBLE);
            } else {
                mVideoWatchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The Video itself goes into the intent as the playback argument; its url
                        // holds the HLS source set in loadVideoDetails.
                        Intent intent = new Intent(getActivity(), VideoPlaybackActivity.class);
                        intent.putExtra(VideoPlaybackActivity.ARG_VIDEO, mSelectedVideo);
                        startActivity(intent);
                    }
                });
                mVideoWatchButton.setVisibility(View.VISIBLE);
                mVideoWatchButton.requestFocus();
                // The buy button and instructions are hidden, so only the watch action remains.
                mVideoBuyButton.setVisibility(View.GONE);
                mVideoBuyInstructions.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Callback for load steps that write into activity fields themselves; paged loads use
     * OnLoadedVideosListener, which passes the page to the caller instead.
     */
    private interface OnLoadCompleteListener {
        void onLoaded();
    }
}
