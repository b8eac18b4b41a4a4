/*
 * Runs the speed test through its activity and fragments on a TV-sized screen, using the backend
 * settings for download rate, grade thresholds and ISP name. The main test opens the speed test
 * from the home menu and cancels one run. It then completes a second run and checks the stored
 * result, the results fragment and the send button before and after login. The other tests cover
 * grading at the thresholds, leaving and returning while settings load, and drawing the dial.
 */
package com.raltatia.ui.speedtest;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.raltatia.ui.R;
import com.raltatia.ui.backend.BackendTestSupport;
import com.raltatia.ui.welcome.HomeScreen;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static com.raltatia.ui.Screens.shown;
import static com.raltatia.ui.Screens.start;
import static com.raltatia.ui.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The speed test from the home menu against the backend stand-in, whose settings serve its own
 * download (sent at bytes_per_second), the grades and the ISP.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class SpeedTestActivityTest {

    /**
     * JUnit builds a new instance for each test, so this field holds the application Robolectric
     * set up for that test.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private HomeScreen mHome;

    @Before
    public void setUp() throws Exception {
        BackendTestSupport.startBackend();
    }

    @After
    public void tearDown() throws Exception {
        if (mHome != null) {
            mHome.close();
        }
        BackendTestSupport.stopBackend();
    }

    @Test
    public void homeMenuSpeedTestMeasuresStoresAndSendsOnceLoggedIn() throws Exception {
        mHome = HomeScreen.launch();
        // Clicking the item starts the speed test activity. Robolectric only records the start, so
        // the test polls for the intent and builds the activity from it.
        menuItem(mHome.activity(), "Speed Test").performClick();
        final Intent[] open = new Intent[1];
        assertTrue(HomeScreen.await(5, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                open[0] = shadowOf(mApp).getNextStartedActivity();
                return open[0] != null;
            }
        }));
        final SpeedTestActivity activity = start(open[0], R.id.fragment, SpeedTestActivity.SpeedTestFragment.class);
        View startButton = activity.findViewById(R.id.start);
        final Speedometer speedometer = (Speedometer) activity.findViewById(R.id.speedometer);
        // Results posted to the server collect here: one when a run completes, and one more for
        // each accepted send.
        final List<JSONObject> stored = BackendServer.get().speedTestResults;

        // Stop cancels the running test: nothing is stored and the test can start again.
        startButton.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stop).getVisibility());
        activity.findViewById(R.id.stop).performClick();
        assertEquals(View.VISIBLE, startButton.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.stop).getVisibility());
        // Idling for a second lets any late download callback run. This shows the cancelled run
        // neither stores a result nor switches to the results screen.
        BackendTestSupport.idle(1000);
        assertTrue(shown(activity, R.id.fragment) instanceof SpeedTestActivity.SpeedTestFragment);
        assertTrue(stored.isEmpty());

        startButton.performClick();
        // The private mProgress field is read by reflection to watch the needle.
        final Field progress = Speedometer.class.getDeclaredField("mProgress");
        progress.setAccessible(true);
        final boolean[] moved = new boolean[1];
        assertTrue(BackendTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                int percent = progress.getInt(speedometer);
                // Any reading strictly between 0 and 100 proves progress was shown mid-download,
                // and once set, moved stays true.
                moved[0] |= percent > 0 && percent < 100;
                return shown(activity, R.id.fragment) instanceof SpeedTestActivity.SpeedTestResultsFragment && !stored.isEmpty();
            }
        }));
        assertTrue("the speedometer moved while downloading", moved[0]);

        long speed = stored.get(0).getLong("download_speed");
        // The speed is above the 4000000 bps average threshold, so the grade is A.
        assertTrue(speed > 4000000);
        assertEquals("A", text(activity, R.id.speedtest_result_grade));
        assertEquals("Your connection is fast.", text(activity, R.id.speedtest_result));
        // The download figure is bits per second divided by 1000000 as a double. For example,
        // 4500000 shows as "4.5 Mbps".
        assertEquals((speed / 1000000.0) + " Mbps", text(activity, R.id.speedtest_result_download));
        assertEquals("Latency: " + stored.get(0).getLong("latency") + " ms", text(activity, R.id.speedtest_result_latency));
        assertEquals("Provider: Raltatia Fiber", text(activity, R.id.speedtest_result_isp));

        activity.findViewById(R.id.send_results).performClick();
        // Without a login, the send is refused with a toast and nothing more is stored.
        assertEquals("Log in to send your results.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, stored.size());

        BackendTestSupport.loginDemo();
        activity.findViewById(R.id.send_results).performClick();
        // The send is posted asynchronously. The second stored entry must carry the username and
        // the same speed.
        assertTrue(BackendTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return stored.size() == 2;
            }
        }));
        // A short idle lets the success toast post on the main thread.
        BackendTestSupport.idle(100);
        assertEquals("Your results have been sent.", ShadowToast.getTextOfLatestToast());
        assertEquals("demo", stored.get(1).getString("username"));
        assertEquals(speed, stored.get(1).getLong("download_speed"));
    }

    @Test
    public void gradesFollowTheServedThresholds() throws Exception {
        SpeedTestActivity activity = start(new Intent(mApp, SpeedTestActivity.class), R.id.fragment, SpeedTestActivity.SpeedTestFragment.class);
        // The stand-in serves slow 3000000 and average 4000000 bits per second, both inclusive.
        long[] speeds = {3000000, 4000000, 4000001};
        String[] grades = {"C", "B", "A"};
        // Each speed gets a fresh results fragment with latency 5, and commitNow applies it before
        // the grade is read. So exactly 3000000 grades C, exactly 4000000 grades B, and one bit
        // more grades A.
        for (int i = 0; i < speeds.length; i++) {
            activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment,
                    SpeedTestActivity.SpeedTestResultsFragment.newInstance(speeds[i], 5, "ISP")).commitNow();
            assertEquals(grades[i], text(activity, R.id.speedtest_result_grade));
        }
    }

    @Test
    public void settingsLeftWhileLoadingLoadOnReturn() throws Exception {
        // Create to resume runs no answer.
        final ActivityController<SpeedTestActivity> speedTest = Robolectric.buildActivity(SpeedTestActivity.class,
                new Intent(mApp, SpeedTestActivity.class)).create().start().resume();
        // Leaving before the settings arrive and coming back must reload them and end on the test
        // fragment.
        speedTest.pause().stop();
        speedTest.restart().resume();
        assertTrue(BackendTestSupport.await(() -> shown(speedTest.get(), R.id.fragment) instanceof SpeedTestActivity.SpeedTestFragment));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theDialHasOneHand() {
        Speedometer dial = new Speedometer(mApp);
        dial.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        dial.layout(0, 0, 400, 400);
        Bitmap drawn = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        dial.draw(new Canvas(drawn));
        // Before a test the hand rests at 61.5 degrees from straight down, beside the inner circle.
        int hand = Color.parseColor("#FF3824");
        double angle = Math.toRadians(61.5);
        // The point is 75 px from the centre (200, 200), 61.5 degrees from straight down toward
        // the left. x = 200 - 65 = 135 and y = 200 + 35 = 235 after truncation.
        assertEquals(hand, drawn.getPixel(200 - (int) (75 * Math.sin(angle)), 200 + (int) (75 * Math.cos(angle))));
        // The point straight down at the same radius, (200, 275), must not have the hand colour.
        assertTrue(hand != drawn.getPixel(200, 275));
    }

    /** The home menu's item with that title, scrolled into view once the menu is filled. */
    private static View menuItem(Activity home, final String title) throws Exception {
        final RecyclerView menu = (RecyclerView) home.findViewById(R.id.main_menu2);
        final View[] item = new View[1];
        assertTrue(BackendTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Scrolls each position into view and lays the list out at 960 by 540 so the
                // recycler binds those rows. The loop stops once a title matches.
                for (int i = 0; menu.getAdapter() != null && i < menu.getAdapter().getItemCount() && item[0] == null; i++) {
                    menu.scrollToPosition(i);
                    menu.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.AT_MOST));
                    menu.layout(0, 0, 960, menu.getMeasuredHeight());
                    for (int j = 0; j < menu.getChildCount(); j++) {
                        TextView text = (TextView) menu.getChildAt(j).findViewById(R.id.title);
                        // contentEquals compares the title with the view's CharSequence, whatever
                        // its concrete type.
                        if (title.contentEquals(text.getText())) {
                            item[0] = menu.getChildAt(j);
                        }
                    }
                }
                // Stays false until the adapter exists and holds the title, so await keeps polling
                // while the menu loads.
                return item[0] != null;
            }
        }));
        return item[0];
    }
}
