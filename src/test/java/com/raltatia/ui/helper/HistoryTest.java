/*
 * Checks that History persists the last screen shown and that redirectHistory reopens it with the
 * right extras. Each save and each redirect runs after BackendTestSupport.newProcess(), so a saved
 * entry must outlive a fresh History instance. HomeScreen.nextStarted() reports the next started
 * activity as its class name with its extras, or null when none was started.
 */
package com.raltatia.ui.helper;

import android.app.Activity;

import com.raltatia.ui.backend.BackendTestSupport;
import com.raltatia.ui.welcome.HomeScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @After
    public void tearDown() throws Exception {
        BackendTestSupport.stopBackend();
    }

    @Test
    public void homeScreenReopensTheNetworkLastShown() throws Exception {
        // Starting a fresh process before the save means the launch below must read the network
        // back from storage.
        BackendTestSupport.newProcess();
        History.getInstance(RuntimeEnvironment.getApplication()).setHistoryVideoLibrarySpecificNetwork(7);
        BackendTestSupport.startBackend();
        HomeScreen home = HomeScreen.launch();

        // The saved network 7 reopens at launch, carried as a category_id extra.
        assertEquals("NetworkListingActivity{category_id=7}", HomeScreen.nextStarted());
        home.controller.pause().resume();
        // Pausing and resuming must not open the saved screen a second time.
        assertNull(HomeScreen.nextStarted());
        home.close();
    }

    @Test
    public void eachSavedScreenReopensWithItsExtras() throws Exception {
        // A plain created Activity serves as the context that History saves from and redirects
        // from.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        List<Consumer<History>> saved = Arrays.asList(
                h -> h.setHistoryChannelList(),
                h -> h.setHistoryChannelPlayer(),
                h -> h.setHistoryVideoLibrarySpecificCategory(4),
                h -> h.setHistoryVideoLibraryVideoDetailsPopularTabEpisodes(11, 3),
                h -> h.setHistoryVideoLibraryVideoDetailsSearchResults(12, "news"),
                h -> h.setHistoryVideoLibraryPlayer(13),
                h -> h.setHistoryDvrLibrary("FAILED"),
                h -> h.setHistoryDvrLibraryItemDetails(0),
                h -> h.setHistoryDvrLibraryItemDetails(14),
                h -> h.setHistoryDvrLibraryPlayer(15),
                h -> h.clearHistory());
        List<String> opened = new ArrayList<>();
        // Each saver runs in one simulated process and the redirect runs in the next, so every
        // entry checks what survives a restart.
        for (Consumer<History> save : saved) {
            BackendTestSupport.newProcess();
            save.accept(History.getInstance(activity));
            BackendTestSupport.newProcess();
            History.getInstance(activity).redirectHistory();
            opened.add(HomeScreen.nextStarted());
        }
        // clearHistory leaves nothing to open, hence the final null. A DVR item id of 0 is treated
        // as no item.
        assertEquals(Arrays.asList("ChannelActivity{INITIAL_FRAGMENT=257}",
                "ChannelActivity{INITIAL_FRAGMENT=259}",
                "CategoryListingActivity{category_id=4}",
                "VideoDetailsActivity{network_id=3, popular_tab=true, video_id=11}",
                "VideoDetailsActivity{search_query=news, video_id=12}",
                "VideoPlaybackActivity{video_id=13}",
                "DvrLibraryActivity{selected_tab=FAILED}",
                // Without an item the library opens on the tab saved before.
                "DvrLibraryActivity{selected_tab=FAILED}",
                "DvrLibraryActivity{selected_dvr_item_id=14}",
                "DvrPlaybackActivity{dvr_item_id=15}",
                null), opened);
    }
}
