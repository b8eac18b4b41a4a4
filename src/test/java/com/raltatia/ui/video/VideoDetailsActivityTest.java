/*
 * Opens the video details screen with each kind of intent the library builds. It checks the
 * selected video's panel, the list of related videos beside it, and the intents its buttons and
 * tiles record. The details helper builds the activity to resumed and polls through
 * BackendTestSupport.await until the title view exists and the list's adapter holds items. It then
 * lays out the window, so that texts and click from VideoLibraryTestSupport see bound tiles. Other
 * tests cover leaving the screen while it loads, the access offers for premium and pay-per-view
 * videos, and an intent without a video id.
 */
package com.raltatia.ui.video;

import static com.raltatia.ui.Screens.text;
import static com.raltatia.ui.video.VideoLibraryTestSupport.click;
import static com.raltatia.ui.video.VideoLibraryTestSupport.layout;
import static com.raltatia.ui.video.VideoLibraryTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.raltatia.ui.R;
import com.raltatia.ui.Screens;
import com.raltatia.ui.backend.BackendTestSupport;
import com.raltatia.ui.model.Video;
import com.raltatia.ui.upgrade.ChoosePackageActivity;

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

/**
 * Video details, started with the intents the library's tiles build, on the stand-in's videos: the
 * Harbour Lights episodes (ids 100 to 123), Big Match Replay (303, on the premium Sports One) and
 * Main Card Replay (304, pay-per-view at 9.99). The stand-in answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoDetailsActivityTest {

    @Before
    public void setUp() throws Exception {
        BackendTestSupport.startBackend();
    }

    @After
    public void tearDown() throws Exception {
        BackendTestSupport.stopBackend();
    }

    /**
     * Every caller starts from video_id; the mode extras (category_id, network_id, popular_tab,
     * search_query, latest_episodes, popular_episodes) are added by the caller and decide which
     * list appears.
     */
    private static Intent intent(int videoId) {
        return new Intent(RuntimeEnvironment.getApplication(), VideoDetailsActivity.class).putExtra("video_id", videoId);
    }

    /** Opens the details and waits for the panel and the list. */
    private static VideoDetailsActivity details(Intent intent) throws Exception {
        final VideoDetailsActivity details = Robolectric.buildActivity(VideoDetailsActivity.class, intent).setup().get();
        // The result of await is not checked here; if the wait runs out, the later assertions are
        // the ones that fail.
        BackendTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = (RecyclerView) details.findViewById(R.id.recyclerview_video_library);
                return details.findViewById(R.id.selected_video_title) != null && list != null
                        && list.getAdapter().getItemCount() > 0;
            }
        });
        // Laying out after loading binds the list's view holders, which the text lookups and
        // clicks read.
        layout(details);
        return details;
    }

    @Test
    public void eachModeShowsTheDetailsAndItsList() throws Exception {
        // With category_id 4 the list is headed All videos and counts 24, the same Series episodes
        // the breadcrumbs name.
        VideoDetailsActivity category = details(intent(123).putExtra("category_id", 4));
        assertEquals(Arrays.asList("Harbour Lights - Episode 24", "25:00", "Life in a small fishing town.", "Watch"),
                texts(category, R.id.video_container));
        assertEquals(" / Categories / Series", text(category, R.id.breadcrumbs));
        assertEquals(Arrays.asList("All videos", "24 videos"), texts(category, R.id.container).subList(0, 2));
        Intent watch = click(category, "Watch");
        assertEquals(VideoPlaybackActivity.class.getName(), watch.getComponent().getClassName());
        // The Watch intent carries the Video itself as a Serializable extra, and its URL points at
        // the local server for video 123.
        assertEquals("http://127.0.0.1:8085/streams/video-123.m3u8", ((Video) watch.getSerializableExtra("video")).getUrl());

        VideoDetailsActivity popular = details(intent(123).putExtra("category_id", 4).putExtra("popular_tab", true));
        assertEquals(Arrays.asList("Popular", "10 videos"), texts(popular, R.id.container).subList(0, 2));
        // A tile clicked in popular mode passes on category_id 4 and popular_tab, with network_id
        // absent and so read back as 0, so the next details screen opens in the same mode.
        Intent popularVideo = click(popular, "Harbour Lights - Episode 1");
        assertEquals(4, popularVideo.getIntExtra("category_id", 0));
        assertEquals(0, popularVideo.getIntExtra("network_id", 0));
        assertTrue(popularVideo.getBooleanExtra("popular_tab", false));

        // network_id 11 switches the list to that network's episodes: 30 of them, headed All
        // episodes.
        VideoDetailsActivity network = details(intent(100).putExtra("network_id", 11));
        assertEquals(" / Networks / Raltatia Originals", text(network, R.id.breadcrumbs));
        assertEquals(Arrays.asList("All episodes", "30 videos"), texts(network, R.id.container).subList(0, 2));

        // search_query "replay" lists its 2 matches, the same pair the search screen finds in
        // VideoLibraryTest.
        VideoDetailsActivity search = details(intent(304).putExtra("search_query", "replay"));
        assertEquals(Arrays.asList("Search results", "2 videos"), texts(search, R.id.container).subList(0, 2));

        // The latest and popular episodes modes need no category or network; their counts of 30
        // and 10 come from the whole library.
        VideoDetailsActivity latest = details(intent(123).putExtra("latest_episodes", true));
        assertEquals(Arrays.asList("Latest episodes", "30 videos"), texts(latest, R.id.container).subList(0, 2));

        VideoDetailsActivity popularEpisodes = details(intent(100).putExtra("popular_episodes", true));
        assertEquals(Arrays.asList("Popular episodes", "10 videos"), texts(popularEpisodes, R.id.container).subList(0, 2));
    }

    @Test
    public void detailsLeftWhileTheirListLoadsShowItOnceBack() throws Exception {
        final ActivityController<VideoDetailsActivity> controller = Robolectric.buildActivity(VideoDetailsActivity.class,
                intent(100).putExtra("popular_episodes", true)).create().start().resume();
        // A task at a time, so the screen is left as soon as the list's request goes out
        long end = System.currentTimeMillis() + 10000;
        // Screens.find returns null until some view shows the loading text; the loop also ends
        // after ten seconds of wall time, in which case the test still leaves and comes back.
        while (Screens.find(controller.get().getWindow().getDecorView(), "Loading all episodes…") == null
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }

        // After the stop and restart, the panel and exactly 10 popular episodes must appear, so an
        // answer that arrives while the screen is stopped is not lost.
        VideoLibraryTestSupport.leaveAndComeBack(controller);
        assertTrue(BackendTestSupport.await(() -> {
            RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recyclerview_video_library);
            return controller.get().findViewById(R.id.selected_video_title) != null && list != null
                    && list.getAdapter().getItemCount() == 10;
        }));
    }

    @Test
    public void aPremiumVideoWithoutAccessOffersTheChannelsPackages() throws Exception {
        // Video 303 sits on a premium channel the backend grants no access to, so Watch is hidden
        // and Subscribe opens the chooser.
        VideoDetailsActivity details = details(intent(303).putExtra("search_query", "replay"));

        assertEquals(View.GONE, details.findViewById(R.id.selected_video_watch_button).getVisibility());
        Intent packages = click(details, "Subscribe");
        assertEquals(ChoosePackageActivity.class.getName(), packages.getComponent().getClassName());
        // The chooser receives the channel's id and name plus the video id, the same extras
        // ChoosePackageActivityTest uses when it opens the chooser from a video.
        assertEquals(2, packages.getIntExtra(ChoosePackageActivity.EXTRA_SELECTED_CHANNEL_ID, 0));
        assertEquals("Sports One", packages.getStringExtra(ChoosePackageActivity.EXTRA_SELECTED_CHANNEL_NAME));
        assertEquals(303, packages.getIntExtra(ChoosePackageActivity.EXTRA_SELECTED_VIDEO_ID, 0));
    }

    @Test
    public void aPayPerViewVideoWithoutTicketOpensItsPurchaseUrl() throws Exception {
        // For pay-per-view video 304, Watch is hidden and the price button instead records an
        // ACTION_VIEW intent for that video's purchase page, not an activity inside the app.
        VideoDetailsActivity details = details(intent(304).putExtra("search_query", "replay"));

        assertEquals(View.GONE, details.findViewById(R.id.selected_video_watch_button).getVisibility());
        Intent purchase = click(details, "Buy for $9.99");
        assertEquals(Intent.ACTION_VIEW, purchase.getAction());
        assertEquals("http://www.vendor.example/buy/video/304", purchase.getDataString());
    }

    @Test
    public void noVideoIdGoesBackToTheLibraryWithoutLoading() throws Exception {
        // Without video_id the screen finishes at once and starts the categories screen instead.
        VideoDetailsActivity details = Robolectric.buildActivity(VideoDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VideoDetailsActivity.class)).setup().get();

        assertTrue(details.isFinishing());
        assertEquals(TopLevelCategoriesActivity.class.getName(),
                shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        // No fragment in the container shows that the screen built no details view before
        // finishing.
        assertNull(details.getSupportFragmentManager().findFragmentById(R.id.container));
    }
}
