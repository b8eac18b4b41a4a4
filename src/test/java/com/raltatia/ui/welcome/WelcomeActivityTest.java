/*
 * Drives the home screen through HomeScreen against the backend started in setUp, checking
 * start-up work, the menu, rotating recommendations, weather, the update check and offline
 * handling. Tests edit the server's mRecommendations, mSettings or mUpdate JSON before
 * HomeScreen.launch(), so the screen's first requests get the edited answers. HomeScreen.await
 * runs the main looper 100 ms at a time until a condition holds or its seconds pass. nextStarted()
 * turns each started intent into text, so whole journeys compare as strings.
 */
package com.raltatia.ui.welcome;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.raltatia.ui.R;
import com.raltatia.ui.application.MyApplication;
import com.raltatia.ui.backend.BackendTestSupport;
import com.raltatia.ui.guide.ChannelGuideUpdaterReceiver;
import com.raltatia.ui.helper.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The qualifiers give a landscape television screen of 960 by 540 dp at mdpi, where one dp is one
 * pixel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class WelcomeActivityTest {

    /**
     * Tests change its JSON answers before launching the screen.
     */
    private BackendServer mServer;
    /**
     * Stays null until a test launches the screen, which tearDown checks.
     */
    private HomeScreen mHome;

    @Before
    public void setUp() throws Exception {
        mServer = BackendTestSupport.startBackend();
    }

    @After
    public void tearDown() throws Exception {
        if (mHome != null) {
            // Closing first stops the screen's timers while the backend is still running.
            mHome.close();
        }
        BackendTestSupport.stopBackend();
    }

    private String title(View item) {
        // Menu items hold their label in a TextView with id title, used to name what each press
        // opened.
        return ((TextView) item.findViewById(R.id.title)).getText().toString();
    }

    private int visibility(int id) {
        // Looks in the current activity, so the lookup follows a recreated one.
        return mHome.activity().findViewById(id).getVisibility();
    }

    @Test
    public void startUpListsTheMenuAndEachItemOpensItsScreen() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // Start-up work happens in the application before any screen launches: a repeating alarm
        // every 300000 ms (5 minutes) aimed at ChannelGuideUpdaterReceiver, the Facebook SDK and
        // the recommendations.
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(300000L, alarm.interval);
        assertEquals(ChannelGuideUpdaterReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(FacebookSdk.isInitialized());
        assertNotNull(app.getRecommendations());

        mHome = HomeScreen.launch();
        final RecyclerView menu = mHome.activity().findViewById(R.id.main_menu2);
        // Nine items load; with focus on the first, only the right arrow shows.
        assertTrue(HomeScreen.await(10, () -> menu.getAdapter().getItemCount() == 9));
        assertEquals(View.INVISIBLE, visibility(R.id.arrow_left));
        assertEquals(View.VISIBLE, visibility(R.id.arrow_right));

        List<String> opened = new ArrayList<>();
        // Ten rounds over nine items: each reads the focused item before the center press and
        // records what that press started, then moves right; the tenth press finds nothing past
        // Settings.
        for (int i = 0; i < 10; i++) {
            View focused = mHome.activity().getWindow().getDecorView().findFocus();
            mHome.press(KeyEvent.KEYCODE_DPAD_CENTER);
            opened.add(title(focused) + ": " + HomeScreen.nextStarted());
            Thread.sleep(300); // the menu takes one D-pad move per 300 ms
            mHome.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        assertEquals(Arrays.asList("Log In: LoginActivity{}",
                "Channel Guide: ChannelActivity{INITIAL_FRAGMENT=258}",
                "Video Library: TopLevelCategoriesActivity{}",
                "Live Channels: ChannelActivity{INITIAL_FRAGMENT=257}",
                "Let's Shop: ChannelActivity{INITIAL_FRAGMENT=259, channel_id=4}",
                "MMA: ChannelActivity{INITIAL_FRAGMENT=259, channel_id=3}",
                "Music: ChannelActivity{INITIAL_FRAGMENT=258, channel_id=21}",
                "Speed Test: SpeedTestActivity{}",
                "Settings: android.settings.SETTINGS{}",
                // Right on the last item keeps the focus there.
                "Settings: android.settings.SETTINGS{}"), opened);
        // Focus now rests on the last item, so the arrows have swapped.
        assertEquals(View.VISIBLE, visibility(R.id.arrow_left));
        assertEquals(View.INVISIBLE, visibility(R.id.arrow_right));
    }

    private static JSONObject recommendation(String target, int id) throws Exception {
        // text_large carries the target name so the banner's large text tells which entry shows;
        // the other texts and the image stay empty.
        return new JSONObject().put("cover_image", "").put("text_large", target).put("text_small", "")
                .put("text_icon", "").put("action_target", target).put("action_id", id);
    }

    @Test
    public void recommendationsRotateAndOpenTheirTargets() throws Exception {
        // Ids count from 20 in list order: channel 21, radio 22, video_library_category 24,
        // video_library_network 25, video_library_player 26; the expected map shows only these
        // targets pass their id on.
        String[] targets = {"channels", "channel", "radio", "video_library", "video_library_category",
                "video_library_network", "video_library_player", "guide"};
        JSONArray list = new JSONArray();
        for (int i = 0; i < targets.length; i++) {
            list.put(recommendation(targets[i], 20 + i));
        }
        // A rotation interval of 1 lets all eight entries show within the 40-second wait.
        mServer.mRecommendations.put("rotation_interval", 1).put("recommendations", list);

        mHome = HomeScreen.launch();
        // The banner's button for each recommendation it shows while they rotate. They were
        // fetched once: what the stand-in serves later doesn't show within the hour.
        final Map<String, String> opened = new TreeMap<>();
        assertTrue(HomeScreen.await(40, () -> {
            String shown = mHome.text(R.id.recommendation_text_large);
            // Each text is handled only the first time it shows; replacing the server's list then
            // proves later entries still come from the first fetch.
            if (!shown.isEmpty() && !opened.containsKey(shown)) {
                mServer.mRecommendations.put("recommendations", new JSONArray().put(recommendation("later", 1)));
                mHome.activity().findViewById(R.id.recommendation_button).performClick();
                opened.put(shown, HomeScreen.nextStarted());
            }
            return opened.size() == targets.length;
        }));
        // The TreeMap sorts by target name, which fixes the order of this string.
        assertEquals("{channel=ChannelActivity{INITIAL_FRAGMENT=259, channel_id=21}, "
                + "channels=ChannelActivity{INITIAL_FRAGMENT=257}, "
                + "guide=ChannelActivity{INITIAL_FRAGMENT=258}, "
                + "radio=ChannelActivity{INITIAL_FRAGMENT=259, channel_id=22}, "
                + "video_library=TopLevelCategoriesActivity{}, "
                + "video_library_category=CategoryListingActivity{category_id=24}, "
                + "video_library_network=NetworkListingActivity{category_id=25}, "
                + "video_library_player=VideoPlaybackActivity{video_id=26}}", opened.toString());
    }

    @Test
    public void weatherShowsTheForecastForTheLocation() throws Exception {
        mHome = HomeScreen.launch();

        assertTrue(HomeScreen.await(10, () -> mHome.text(R.id.weather_high_temp).length() > 0));
        // With the server's settings unchanged the location is cached as Lisbon,PT and shown with
        // a space; the icon is a glyph string drawn in a typeface other than the default.
        assertEquals("Lisbon,PT", Utils.getCachedLocation(mHome.activity()));
        assertEquals(mHome.activity().getString(R.string.weather_sunny), mHome.text(R.id.weather_icon));
        assertNotEquals(Typeface.DEFAULT, ((TextView) mHome.activity().findViewById(R.id.weather_icon)).getTypeface());
        assertEquals("25°", mHome.text(R.id.weather_high_temp));
        assertEquals("Lisbon, PT", mHome.text(R.id.weather_location));
    }

    @Test
    public void weatherInAmericaIsInFahrenheit() throws Exception {
        // Setting the server's location before launch gives a cloudy forecast for New York, US,
        // shown as 54°.
        mServer.mSettings.put("location", new JSONObject().put("city", "New York")
                .put("country", new JSONObject().put("code", "US")));
        mHome = HomeScreen.launch();

        assertTrue(HomeScreen.await(10, () -> mHome.text(R.id.weather_high_temp).length() > 0));
        assertEquals(mHome.activity().getString(R.string.weather_cloudy), mHome.text(R.id.weather_icon));
        assertEquals("54°", mHome.text(R.id.weather_high_temp));
        assertEquals("New York, US", mHome.text(R.id.weather_location));
    }

    @Test
    public void newerVersionShowsTheUpdateDialog() throws Exception {
        mHome = HomeScreen.launch();

        // The server's default update answer makes the screen show a dialog with its title,
        // message, Update and Skip buttons.
        assertTrue(HomeScreen.await(10, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A new version is available", shadowOf(dialog).getTitle().toString());
        assertEquals("Faster channel changes and a new video library.", shadowOf(dialog).getMessage().toString());
        assertEquals("Update", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Skip", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
    }

    @Test
    public void sameVersionShowsNoUpdate() throws Exception {
        // With versionCode 1 only a toast shows and no dialog is created.
        mServer.mUpdate.put("versionCode", 1);
        mHome = HomeScreen.launch();

        assertTrue(HomeScreen.await(10, () -> "You have the latest version.".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** The system's connectivity broadcast, which ConnectivityActionReceiver hands on as CONNECTED or DISCONNECTED. */
    private static void networkChanged(ConnectivityManager connectivity, NetworkInfo network) {
        shadowOf(connectivity).setActiveNetworkInfo(network);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling after the broadcast lets the receivers run before the caller checks the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void offlineShowsConnectingThenNoNetworkAndConnectedShowsTheContent() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current network to restore later, then removes it before launch.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        long start = System.currentTimeMillis();
        mHome = HomeScreen.launch();

        assertEquals(View.VISIBLE, visibility(R.id.connecting_to_network));
        assertEquals(View.GONE, visibility(R.id.main_content));
        final String[] started = {null};
        // Polls for up to 40 seconds; NoNetworkActivity must come, and no sooner than 30000 ms
        // after launch on the wall clock.
        assertTrue(HomeScreen.await(40, () -> (started[0] = HomeScreen.nextStarted()) != null));
        assertEquals("NoNetworkActivity{}", started[0]);
        assertTrue(System.currentTimeMillis() - start >= 30000);

        // Restoring the network hides the connecting view, shows the content and loads the nine
        // menu items.
        networkChanged(connectivity, online);
        assertEquals(View.GONE, visibility(R.id.connecting_to_network));
        assertEquals(View.VISIBLE, visibility(R.id.main_content));
        final RecyclerView menu = mHome.activity().findViewById(R.id.main_menu2);
        assertTrue(HomeScreen.await(10, () -> menu.getAdapter().getItemCount() == 9));

        // Losing the network again starts NoNetworkActivity straight after the broadcast, with no
        // wait.
        networkChanged(connectivity, null);
        assertEquals("NoNetworkActivity{}", HomeScreen.nextStarted());
    }
}
