/*
 * Walks the video library's tabs as a user would. fromHomeMenu gives the intent that the home
 * menu's item builds, open takes an intent (and optionally the id of the list to wait for) and
 * returns the activity, and click finds a view by its text and returns the intent the click
 * recorded. Each test chains these calls to move screen by screen. The assertions read the ordered
 * texts under the container and the counters in the headers. Other tests cover paging on scroll,
 * search with empty and no-result queries, the history entry for latest episodes, screens left
 * while loading or while a search is answered, and recycled rows keeping a stale click listener.
 */
package com.raltatia.ui.video;

import static com.raltatia.ui.Screens.text;
import static com.raltatia.ui.video.VideoLibraryTestSupport.click;
import static com.raltatia.ui.video.VideoLibraryTestSupport.fromHomeMenu;
import static com.raltatia.ui.video.VideoLibraryTestSupport.idleAWhile;
import static com.raltatia.ui.video.VideoLibraryTestSupport.layout;
import static com.raltatia.ui.video.VideoLibraryTestSupport.leaveAndComeBack;
import static com.raltatia.ui.video.VideoLibraryTestSupport.open;
import static com.raltatia.ui.video.VideoLibraryTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.raltatia.ui.R;
import com.raltatia.ui.Screens;
import com.raltatia.ui.backend.BackendTestSupport;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.model.Video;
import com.raltatia.ui.model.VideoCategory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * The video library's tabs, each from the home menu's Video Library item, on the stand-in's
 * videos.json: Movies (Action, Comedy), Series (Miniseries and 24 episodes), Documentaries, and the
 * networks Raltatia Originals (30 episodes) and Sports One.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoLibraryTest {

    @Before
    public void setUp() throws Exception {
        BackendTestSupport.startBackend();
    }

    @After
    public void tearDown() throws Exception {
        BackendTestSupport.stopBackend();
    }

    @Test
    public void categoriesTabShowsTheTopLevelCategoriesWithTheirCounts() throws Exception {
        Activity categories = open(fromHomeMenu());

        // A category that holds subcategories shows a category count (Movies, 2), while one that
        // holds videos shows a video count.
        assertEquals(Arrays.asList("All categories", "1 of 3 categories", "Movies", "2 categories",
                "Series", "24 videos", "Documentaries", "3 videos"), texts(categories, R.id.container));
        Intent series = click(categories, "Series");
        assertEquals(CategoryListingActivity.class.getName(), series.getComponent().getClassName());
        // Series is category 4, the id that later tests pass directly.
        assertEquals(4, series.getIntExtra("category_id", 0));
    }

    @Test
    public void categoryListingShowsSubcategoriesThenVideosAndPagesOnScroll() throws Exception {
        Activity series = open(click(open(fromHomeMenu()), "Series"));

        assertEquals(" / Categories / Series", text(series, R.id.breadcrumbs));
        assertEquals("All Series", text(series, R.id.header_title));
        // The 25 items are 1 subcategory plus 24 videos, yet the grid starts with only 20, so the
        // rest must come from paging.
        assertEquals("1 of 25 items", text(series, R.id.header_counter));
        final RecyclerView grid = (RecyclerView) series.findViewById(R.id.recyclerview_video_library);
        assertEquals("Miniseries", texts(series, R.id.container).get(2));
        assertEquals(20, grid.getAdapter().getItemCount());

        // Scrolling to position 19, the last one loaded, asks for the next page; await polls until
        // more than 20 items exist, and the remaining 5 bring the total to 25.
        grid.scrollToPosition(19);
        layout(series);
        BackendTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter().getItemCount() > 20;
            }
        });
        assertEquals(25, grid.getAdapter().getItemCount());
        grid.scrollToPosition(24);
        layout(series);
        // The header counter follows focus and is 1-based, so focusing position 24 turns it to 25
        // of 25.
        grid.findViewHolderForAdapterPosition(24).itemView.requestFocus();
        assertEquals("25 of 25 items", text(series, R.id.header_counter));

        Intent video = click(series, "Harbour Lights - Episode 24");
        assertEquals(VideoDetailsActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(123, video.getIntExtra("video_id", 0));
        // The tile's intent keeps category_id 4, so the details screen lists the same category.
        assertEquals(4, video.getIntExtra("category_id", 0));

        // Miniseries is three hops from the home menu; its breadcrumbs extend the Series path, and
        // it holds 6 videos.
        Activity miniseries = open(click(open(click(open(fromHomeMenu()), "Series")), "Miniseries"));
        assertEquals(" / Categories / Series / Miniseries", text(miniseries, R.id.breadcrumbs));
        assertEquals("1 of 6 videos", text(miniseries, R.id.header_counter));
    }

    @Test
    public void networksTabListsTheNetworksAndANetworkItsEpisodes() throws Exception {
        Activity networks = open(click(open(fromHomeMenu()), "Networks"));

        assertEquals(Arrays.asList("All networks", "1 of 2 networks", "Raltatia Originals", "Sports One"),
                texts(networks, R.id.container));
        Activity originals = open(click(networks, "Raltatia Originals"));
        assertEquals(" / Networks / Raltatia Originals", text(originals, R.id.breadcrumbs));
        // Raltatia Originals holds 30 episodes, the count the details screen shows for network 11.
        assertEquals("1 of 30 videos", text(originals, R.id.header_counter));

        Intent video = click(originals, "Harbour Lights - Episode 1");
        assertEquals(100, video.getIntExtra("video_id", 0));
        assertEquals(11, video.getIntExtra("network_id", 0));
    }

    @Test
    public void popularTabShowsPopularCategoriesNetworksAndEpisodes() throws Exception {
        // open is told to wait on the popular episodes list here, instead of the library list it
        // waits on in the other tabs.
        Activity popular = open(click(open(fromHomeMenu()), "Popular"), R.id.recyclerview_popular_episodes);

        // The expected order of popular categories runs 24, 6, 3 and 2 videos.
        assertEquals(Arrays.asList("Popular categories", "1 of 4 categories", "Series", "24 videos", "Miniseries",
                "6 videos", "Documentaries", "3 videos", "Action", "2 videos"), texts(popular, R.id.container).subList(0, 10));
        assertEquals("2 networks", text(popular, R.id.header_popular_networks_counter));
        assertEquals("8 videos", text(popular, R.id.header_popular_episodes_counter));
        assertEquals(CategoryListingActivity.class.getName(), click(popular, "Miniseries").getComponent().getClassName());
        Intent network = click(popular, "Sports One");
        assertEquals(NetworkListingActivity.class.getName(), network.getComponent().getClassName());
        // The network tile passes its id as category_id, 12 for Sports One, the extra under which
        // another test hands NetworkListingActivity network 11.
        assertEquals(12, network.getIntExtra("category_id", 0));
        Intent episode = click(popular, "Harbour Lights - Episode 1");
        assertEquals(VideoDetailsActivity.class.getName(), episode.getComponent().getClassName());
        assertEquals(100, episode.getIntExtra("video_id", 0));
        assertTrue(episode.getBooleanExtra("popular_episodes", false));
    }

    @Test
    public void latestEpisodesTabPagesNewestFirstAndIsRecordedInHistory() throws Exception {
        Activity latest = open(click(open(fromHomeMenu()), "Latest Episodes"));

        // Opening the tab alone records a history entry of the latest-episodes type.
        assertEquals(History.HISTORY_TYPE_VIDEO_LIBRARY_LATEST_EPISODES, VideoLibraryTestSupport.historyType());
        assertEquals(Arrays.asList("Latest Episodes", "1 of 30 videos", "Harbour Lights - Episode 24", "25:00"),
                texts(latest, R.id.container).subList(0, 4));
        final RecyclerView grid = (RecyclerView) latest.findViewById(R.id.recyclerview_video_library);
        assertEquals(20, grid.getAdapter().getItemCount());
        grid.scrollToPosition(19);
        layout(latest);
        BackendTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter().getItemCount() > 20;
            }
        });
        // Latest episodes page like the categories: 20 first, then the other 10 for 30 in all.
        assertEquals(30, grid.getAdapter().getItemCount());

        Intent episode = click(latest, "Harbour Lights - Episode 24");
        assertEquals(123, episode.getIntExtra("video_id", 0));
        assertTrue(episode.getBooleanExtra("latest_episodes", false));
    }

    @Test
    public void searchListsMatchesOrNoResultsAndRejectsAnEmptyQuery() throws Exception {
        // The search screen is built from the intent that the Search tab's click recorded, because
        // click returns only an intent.
        Activity search = Robolectric.buildActivity(SearchActivity.class, click(open(fromHomeMenu()), "Search")).setup().get();
        EditText query = (EditText) search.findViewById(R.id.search_input);

        search.findViewById(R.id.search_button).performClick();
        assertEquals("Search query cannot be empty", query.getError().toString());

        query.setText("replay");
        search.findViewById(R.id.search_button).performClick();
        final RecyclerView grid = (RecyclerView) search.findViewById(R.id.recyclerview_search_results);
        BackendTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter().getItemCount() > 0;
            }
        });
        layout(search);
        // The expected texts start with the query field's content and the button's label, then the
        // results header and the two tiles.
        assertEquals(Arrays.asList("replay", "Search", "Search results", "1 of 2 videos", "Big Match Replay", "1:45:00",
                "Main Card Replay", "1:30:00"), texts(search, R.id.container));
        Intent video = click(search, "Main Card Replay");
        assertEquals(304, video.getIntExtra("video_id", 0));
        assertEquals("replay", video.getStringExtra("search_query"));

        query.setText("lighthouses");
        // The keyboard's search action starts a search just as the button does.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        final View noResults = search.findViewById(R.id.no_search_results);
        BackendTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return noResults.getVisibility() == View.VISIBLE;
            }
        });
        // No results shows its own view and hides the grid, rather than leaving an empty grid on
        // screen.
        assertEquals(View.GONE, grid.getVisibility());

        Intent categories = click(search, "Categories");
        assertEquals(TopLevelCategoriesActivity.class.getName(), categories.getComponent().getClassName());
    }

    @Test
    public void aTabLeftWhileItLoadsShowsItsTilesOnceBack() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Six screens that load tiles when created; each is left right after resume and then
        // brought back.
        for (Intent tab : Arrays.asList(new Intent(app, TopLevelCategoriesActivity.class),
                new Intent(app, CategoryListingActivity.class).putExtra("category_id", 4),
                new Intent(app, PopularContentActivity.class), new Intent(app, LatestEpisodesActivity.class),
                new Intent(app, NetworksActivity.class),
                new Intent(app, NetworkListingActivity.class).putExtra("category_id", 11))) {
            // Loading the class named by the intent lets one loop build each activity type, and
            // asSubclass checks it is an Activity.
            final ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(tab.getComponent().getClassName()).asSubclass(Activity.class), tab).create().start().resume();
            leaveAndComeBack(controller);
            assertTrue(tab.getComponent().getClassName(), BackendTestSupport.await(() -> {
                // The popular screen shows its tiles in the popular episodes list and the others
                // in the library list, so either list with items passes; the class name labels the
                // failure.
                for (int id : new int[] {R.id.recyclerview_video_library, R.id.recyclerview_popular_episodes}) {
                    RecyclerView grid = (RecyclerView) controller.get().findViewById(id);
                    if (grid != null && grid.getAdapter().getItemCount() > 0) {
                        return true;
                    }
                }
                return false;
            }));
        }
    }

    @Test
    public void aSearchAnsweredAfterItsScreenWasLeftIsDroppedOrShownOnceBack() throws Exception {
        // Closed before the matches come
        ActivityController<SearchActivity> closed = Robolectric.buildActivity(SearchActivity.class).setup();
        ((EditText) closed.get().findViewById(R.id.search_input)).setText("replay");
        closed.get().findViewById(R.id.search_button).performClick();
        // The screen is destroyed before the answer comes, and idling then lets the late answer
        // reach a destroyed screen, which must not throw.
        closed.pause().stop().destroy();
        idleAWhile();

        // Behind another screen when the server's failure comes
        BackendServer.stop();
        ActivityController<SearchActivity> behind = Robolectric.buildActivity(SearchActivity.class).setup();
        ((EditText) behind.get().findViewById(R.id.search_input)).setText("replay");
        behind.get().findViewById(R.id.search_button).performClick();
        leaveAndComeBack(behind);
        Screens.awaitShown(behind.get(), "Communication error");
    }

    @Test
    public void aRowWithoutClickListenerDropsTheOneItsRecycledViewHad() {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        final boolean[] clicked = new boolean[1];
        View.OnClickListener click = v -> clicked[0] = true;
        VideoLibraryAdapter adapter = new VideoLibraryAdapter(activity);
        // Rows 0 and 1 are videos and rows 2 and 3 categories; in each pair the first has a
        // listener and the second has none.
        adapter.addVideo(new Video(1, "First"), null, click);
        adapter.addVideo(new Video(2, "Second"), null, null);
        adapter.addCategory(new VideoCategory(3, "Movies"), null, click);
        adapter.addCategory(new VideoCategory(4, "Series"), null, null);

        // Each holder is bound to a row with a listener, then rebound to the next row without one,
        // and clicked; clicked must stay false, so binding with null has to clear the earlier
        // listener.
        for (int position : new int[] {0, 2}) {
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), adapter.getItemViewType(position));
            adapter.onBindViewHolder(holder, position);
            adapter.onBindViewHolder(holder, position + 1);
            holder.itemView.performClick();
        }
        assertFalse(clicked[0]);
    }
}
