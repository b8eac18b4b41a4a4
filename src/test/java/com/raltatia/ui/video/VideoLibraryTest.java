package com.raltatia.ui.video;

import static com.raltatia.ui.video.VideoLibraryTestSupport.click;
import static com.raltatia.ui.video.VideoLibraryTestSupport.fromHomeMenu;
import static com.raltatia.ui.video.VideoLibraryTestSupport.layout;
import static com.raltatia.ui.video.VideoLibraryTestSupport.open;
import static com.raltatia.ui.video.VideoLibraryTestSupport.text;
import static com.raltatia.ui.video.VideoLibraryTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.raltatia.ui.R;
import com.raltatia.ui.backend.BackendTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * The video library's tabs, each from the home menu's Video Library item, on the stand-in's
 * videos.json: Movies (Action, Comedy), Series (Miniseries and 24 episodes), Documentaries, and the
 * networks Raltatia Originals (30 episodes) and Sports One.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoLibraryTest {

    @Before
    public void setUp() throws Exception {
        VideoLibraryTestSupport.setUp();
    }

    @After
    public void tearDown() throws Exception {
        BackendTestSupport.stopBackend();
    }

    @Test
    public void categoriesTabShowsTheTopLevelCategoriesWithTheirCounts() throws Exception {
        Activity categories = open(fromHomeMenu());

        assertEquals(Arrays.asList("All categories", "1 of 3 categories", "Movies", "2 categories",
                "Series", "24 videos", "Documentaries", "3 videos"), texts(categories, R.id.container));
        Intent series = click(categories, "Series");
        assertEquals(CategoryListingActivity.class.getName(), series.getComponent().getClassName());
        assertEquals(4, series.getIntExtra("category_id", 0));
    }

    @Test
    public void categoryListingShowsSubcategoriesThenVideosAndPagesOnScroll() throws Exception {
        Activity series = open(click(open(fromHomeMenu()), "Series"));

        assertEquals(" / Categories / Series", text(series, R.id.breadcrumbs));
        assertEquals("All Series", text(series, R.id.header_title));
        assertEquals("1 of 25 items", text(series, R.id.header_counter));
        final RecyclerView grid = (RecyclerView) series.findViewById(R.id.recyclerview_video_library);
        assertEquals("Miniseries", texts(series, R.id.container).get(2));
        assertEquals(20, grid.getAdapter().getItemCount());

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
        grid.findViewHolderForAdapterPosition(24).itemView.requestFocus();
        assertEquals("25 of 25 items", text(series, R.id.header_counter));

        Intent video = click(series, "Harbour Lights - Episode 24");
        assertEquals(VideoDetailsActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(123, video.getIntExtra("video_id", 0));
        assertEquals(4, video.getIntExtra("category_id", 0));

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
        assertEquals("1 of 30 videos", text(originals, R.id.header_counter));

        Intent video = click(originals, "Harbour Lights - Episode 1");
        assertEquals(100, video.getIntExtra("video_id", 0));
        assertEquals(11, video.getIntExtra("network_id", 0));
    }
}
