/*
 * Runs ChannelActivity in Robolectric on a 960x540 landscape television configuration, with a
 * backend started before and stopped after each test. The MediaPlayer shadow prepares every source
 * after 100 ms and records the latest player, so awaitPlaying can check which source is playing.
 * The helpers press keys, fling, lay out the grid to find cards and read labels. Waits poll
 * through BackendTestSupport.await. The last tests stop the shared Volley queue around lifecycle
 * steps, so that replies arrive after the user has left and must not crash the app.
 */
package com.raltatia.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.raltatia.ui.R;
import com.raltatia.ui.application.MyApplication;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.backend.BackendTestSupport;
import com.raltatia.ui.channel.ChannelListFragment;
import com.raltatia.ui.fragment.ChannelGuideFragment;
import com.raltatia.ui.fragment.ChannelPlaybackFragment;
import com.raltatia.ui.gcm.RadioSongUpdaterService;
import com.raltatia.ui.model.ChannelProvider;
import com.raltatia.ui.model.Event;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static com.raltatia.ui.Screens.awaitShown;
import static com.raltatia.ui.Screens.find;
import static com.raltatia.ui.Screens.home;
import static com.raltatia.ui.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The live channel jobs from the start, against the backend stand-in's channels (guest, unpaid):
 * the channel list, live playback with zapping, and the access checks on playback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class ChannelActivityTest {

    /**
     * Prefix of the HTTP stream URLs the player is expected to be given for channels without a
     * multicast source.
     */
    private static final String STREAMS = "http://127.0.0.1:8085/streams/";

    /** The stream the host's media player was last given, as a device would open it. */
    private ShadowMediaPlayer mLastPlayer;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test sees the same channel data.
        BackendTestSupport.startBackend();
        // Every stream prepares in 100 ms, as a reachable one would.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                // Gives a duration of 600,000 ms, which is 10 minutes, so a stream does not end
                // during any test's waits.
                return new ShadowMediaPlayer.MediaInfo(600000, 100);
            }
        });
        // Each new MediaPlayer replaces mLastPlayer, so checks only ever look at the player
        // created last.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                mLastPlayer = shadow;
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // Runs after failures too, so one failing test does not leave the backend running for the
        // next.
        BackendTestSupport.stopBackend();
    }

    /**
     * Checks the channel list (titles, counter, type labels and the card's number), full-screen
     * playback and Back from it, and the social broadcasts tab.
     */
    @Test
    public void liveChannelsListTabsLabelsAndCounterAndAClickPlaysFullScreen() throws Exception {
        // Home menu -> Live Channels
        Activity welcome = home();
        View item = awaitShown(welcome, "Live Channels");
        // awaitShown returns the title TextView, so the loop climbs to the nearest clickable
        // ancestor that carries the menu item's click listener.
        while (!item.isClickable()) {
            item = (View) item.getParent();
        }
        item.performClick();
        // Advances the main looper 400 ms so that work the click posted runs before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // Robolectric only records the intent of a started activity, so the test builds that
        // activity from the recorded intent.
        ChannelActivity activity = Robolectric.buildActivity(ChannelActivity.class,
                shadowOf(welcome).getNextStartedActivity()).setup().get();

        // 8 TV channels and 3 radios; the focused card's place in the counter
        awaitText(activity, R.id.all_channels_title, "All OTT channels");
        // Classic Movies is the fifth of the 11 cards (8 TV channels and 3 radios), hence "5 of
        // 11".
        assertTrue(card(activity, "Classic Movies").requestFocusFromTouch());
        assertEquals("5 of 11 channels", text(activity, R.id.all_channels_counter));
        assertTrue(activity.findViewById(R.id.tab_social_broadcasts).requestFocus());
        // With a tab focused instead of a card, the counter shows only the total.
        assertEquals("11 channels", text(activity, R.id.all_channels_counter));
        assertTrue(activity.findViewById(R.id.tab_ott_channels).isSelected());
        assertEquals("Live", label(activity, "Raltatia News"));
        assertEquals("Catch-up TV", label(activity, "Classic Movies"));
        assertEquals("TV Everywhere", label(activity, "Kids Everywhere"));
        assertEquals("Sling", label(activity, "Lounge TV"));
        // The card's description line shows the channel number, 101.
        assertEquals("101", ((TextView) card(activity, "Raltatia News").findViewById(R.id.channel_description)).getText().toString());

        // A click plays the channel full screen; Back returns to the list and stops it
        card(activity, "Raltatia News").performClick();
        // This channel has a multicast source, which is played in preference to HTTP.
        awaitPlaying(activity, "udp://@239.255.0.1:5001");
        assertEquals("Raltatia News", text(activity, R.id.channel_name));
        activity.onBackPressed();
        awaitText(activity, R.id.all_channels_title, "All OTT channels");
        // A null URI on the activity's player means that Back stopped playback.
        assertNull(activity.getChannelMediaPlayer().getUri());
        ((RecyclerView) activity.findViewById(R.id.recyclerview_all_channels_library)).scrollToPosition(10);
        assertEquals("Radio", label(activity, "Raltatia FM"));

        // The other tab lists the social broadcasts
        activity.findViewById(R.id.tab_social_broadcasts).performClick();
        // The social tab starts a new ChannelActivity rather than switching in place, so that
        // activity is built from the recorded intent.
        ChannelActivity social = Robolectric.buildActivity(ChannelActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        awaitText(social, R.id.all_channels_title, "All social broadcasts");
        assertEquals("Live", label(social, "Street Stories"));
        assertTrue(card(social, "Street Stories").requestFocusFromTouch());
        // The focused card's counter counts only this tab's two broadcasts.
        assertEquals("2 of 2 channels", text(social, R.id.all_channels_counter));
    }

    /**
     * Checks where Back lands after reaching the guide by swipes or by the Guide key: back into
     * playback, and from playback to the list.
     */
    @Test
    public void backFromPlaybackAndTheGuideGoesWhereTheUserCameFrom() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChannelActivity.class)
                .putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_LIST);
        ChannelActivity activity = Robolectric.buildActivity(ChannelActivity.class, intent).setup().get();
        awaitText(activity, R.id.all_channels_title, "All OTT channels");

        // a card, swipe up to the guide, swipe down to playback, Back: the list
        card(activity, "Raltatia News").performClick();
        assertShown(activity, ChannelPlaybackFragment.class);
        // A negative dy flings upward across the player, which opens the guide; a positive dy
        // later returns to playback.
        swipe(activity, R.id.channel_player_container, 0, -400);
        assertShown(activity, ChannelGuideFragment.class);
        swipe(activity, R.id.channel_guide_container, 0, 400);
        assertShown(activity, ChannelPlaybackFragment.class);
        activity.onBackPressed();
        // Back from playback goes to the list even after a trip through the guide.
        assertShown(activity, ChannelListFragment.class);

        // a card, the Guide key, Back: playback; the Guide key twice, Back: the list
        card(activity, "Raltatia News").performClick();
        type(activity, KeyEvent.KEYCODE_GUIDE);
        assertShown(activity, ChannelGuideFragment.class);
        activity.onBackPressed();
        assertShown(activity, ChannelPlaybackFragment.class);
        type(activity, KeyEvent.KEYCODE_GUIDE);
        assertShown(activity, ChannelGuideFragment.class);
        // A second Guide key press closes the guide instead of stacking another one.
        type(activity, KeyEvent.KEYCODE_GUIDE);
        assertShown(activity, ChannelPlaybackFragment.class);
        activity.onBackPressed();
        assertShown(activity, ChannelListFragment.class);
    }

    /**
     * Checks the radio view with pushed songs, stepping by swipe, three-digit and single-digit
     * entry, wrap-around on the channel keys, the HLS fallback and hand-offs to other apps.
     */
    @Test
    public void livePlaybackShowsTheChannelAndZapsByKeysNumbersAndSwipes() throws Exception {
        // A radio: its artwork, then the current song from a push with "buy this music"
        ChannelActivity activity = player(21);
        awaitPlaying(activity, STREAMS + "radio-21.mp3");
        awaitText(activity, R.id.event_name, "Pop");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.radio_channel_player).getVisibility());
        Intent push = new Intent(activity, RadioSongUpdaterService.class).putExtra("channel_id", "21")
                .putExtra("title", "Blue Song").putExtra("artist", "The Band").putExtra("purchase_url", "shop.example/blue");
        // handleIntent runs the service's work on the test thread, as a pushed message would.
        Robolectric.buildIntentService(RadioSongUpdaterService.class, push).create().handleIntent();
        awaitText(activity, R.id.event_name, "The Band - Blue Song");
        activity.findViewById(R.id.buy_this_music).performClick();
        assertEquals(Uri.parse("http://shop.example/blue"), shadowOf(activity).getNextStartedActivity().getData());

        // Swipes step through the channels
        swipe(activity, R.id.channel_player_container, 400, 0);
        // A rightward fling (dx +400) moves on to radio 22; the leftward one returns to 21.
        awaitPlaying(activity, STREAMS + "radio-22.mp3");
        assertEquals("Jazz Corner", text(activity, R.id.channel_name));
        swipe(activity, R.id.channel_player_container, -400, 0);
        awaitPlaying(activity, STREAMS + "radio-21.mp3");

        // Three digits switch at once: the multicast source, with the programme and its progress
        type(activity, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1);
        awaitPlaying(activity, "udp://@239.255.0.1:5001");
        Event event = ChannelProvider.getInstance().getCurrent().getCurrentEvent();
        assertEquals("101", text(activity, R.id.channel_number));
        assertEquals("Raltatia News", text(activity, R.id.channel_name));
        assertEquals(event.getName(), text(activity, R.id.event_name));
        // The expected percentage of the programme already played. For example, 900 s into a 3,600
        // s programme gives 25; the delta of 1 absorbs rounding and time passing between the two
        // reads.
        long progress = (System.currentTimeMillis() / 1000 - event.getStart()) * 100 / event.getDuration();
        assertEquals(progress, ((ProgressBar) activity.findViewById(R.id.event_progress)).getProgress(), 1);

        // Channel keys step and wrap around: down to the last channel (an offline radio), up back
        type(activity, KeyEvent.KEYCODE_CHANNEL_DOWN);
        // Channel down from the first channel, 101, wraps to the last, 203, which shows the
        // offline error instead of playing.
        awaitText(activity, R.id.playback_error, "This channel is offline right now.");
        assertEquals("203", text(activity, R.id.channel_number));
        type(activity, KeyEvent.KEYCODE_CHANNEL_UP);
        awaitPlaying(activity, "udp://@239.255.0.1:5001");

        // Without a multicast source the HLS one plays
        type(activity, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_4);
        awaitPlaying(activity, STREAMS + "channel-4.m3u8");

        // TV Everywhere and Sling channels are handed off
        type(activity, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_6);
        Intent tve = shadowOf(activity).getNextStartedActivity();
        // Channel 106 is handed to an outside app through a view intent that carries a program_id
        // extra.
        assertEquals(Uri.parse("http://tve.vendor.example/watch/kids-everywhere"), tve.getData());
        assertEquals("kids-everywhere-live", tve.getStringExtra("program_id"));
        type(activity, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_7);
        // Channel 107 opens a market: URI, the store page for the app that plays it.
        assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());

        // One digit waits 3 s; an unknown number says so and the channel stays
        type(activity, KeyEvent.KEYCODE_9);
        // A single digit is shown padded to three places with dashes while the entry waits.
        assertEquals("--9", text(activity, R.id.requested_channel));
        awaitText(activity, R.id.requested_channel, "not found");
        // After the unknown number, the current channel is still 107.
        assertEquals("Shop Live", ChannelProvider.getInstance().getCurrent().getName());
    }

    /**
     * Checks that a radio reached by typing 201 still gets pushed songs, here a push without a
     * purchase URL.
     */
    @Test
    public void aRadioReachedByATypedNumberShowsEachPushedSong() throws Exception {
        ChannelActivity activity = player(1);
        awaitPlaying(activity, "udp://@239.255.0.1:5001");
        type(activity, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1);
        awaitPlaying(activity, STREAMS + "radio-21.mp3");

        Intent push = new Intent(activity, RadioSongUpdaterService.class).putExtra("channel_id", "21")
                .putExtra("title", "Blue Song").putExtra("artist", "The Band");
        Robolectric.buildIntentService(RadioSongUpdaterService.class, push).create().handleIntent();
        awaitText(activity, R.id.event_name, "The Band - Blue Song");
    }

    /**
     * Checks the premium preview timeout, the membership prompt for guests, the pay-per-view
     * error, and that an expired preview is not replayed.
     */
    @Test
    public void accessChecksStopUnpaidPlayback() throws Exception {
        // Premium without subscription: the subscription screen over a 2-minute preview
        ChannelActivity activity = player(2);
        awaitPlaying(activity, STREAMS + "channel-2-preview.m3u8");
        assertEquals("This is a premium channel. A subscription is needed to watch it.",
                text(activity, R.id.subscription_required_title));
        for (int id : new int[]{R.id.subscription_required, R.id.subscription_required_actions_login,
                R.id.subscription_required_actions_register, R.id.subscription_required_actions_purchase}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // At 119 s the preview still plays; one second later, at 120 s, it has stopped and channel
        // 2 is recorded as expired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertTrue(activity.getChannelMediaPlayer().isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(activity.getChannelMediaPlayer().getUri());
        MyApplication application = (MyApplication) activity.getApplication();
        assertTrue(application.getExpiredPreviewChannels().contains(2));

        // A guest on a membership channel gets the prompt after its 120 s
        type(activity, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_4);
        // The membership channel plays at first with the prompt hidden; only after 120 s is the
        // prompt shown and channel 4 recorded.
        awaitPlaying(activity, STREAMS + "channel-4.m3u8");
        assertEquals(View.GONE, activity.findViewById(R.id.subscription_required).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.subscription_required).getVisibility());
        assertEquals("Join for free to keep watching", text(activity, R.id.subscription_required_title));
        assertTrue(application.getExpiredRequiredMembershipTimeouts().contains(4));

        // Pay-per-view without a ticket: the ticket error, nothing plays
        type(activity, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_8);
        // Pay-per-view without a ticket shows the error and never hands a URI to the player.
        awaitText(activity, R.id.playback_error, "This is a pay-per-view programme. A ticket is needed to watch it.");
        assertNull(activity.getChannelMediaPlayer().getUri());

        // The preview played once: back on the premium channel nothing plays
        type(activity, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_2);
        awaitText(activity, R.id.channel_name, "Sports One");
        awaitText(activity, R.id.subscription_required_title, "This is a premium channel. A subscription is needed to watch it.");
        assertNull(activity.getChannelMediaPlayer().getUri());
    }

    @Test
    public void channelListWithoutTheServerShowsTheCommunicationError() throws Exception {
        // Stopping the server before the activity is built makes the list request fail, so the
        // provider is expected to stay empty.
        BackendServer.stop();
        ChannelActivity activity = Robolectric.buildActivity(ChannelActivity.class).setup().get();

        awaitText(activity, R.id.title, "Communication error");
        assertEquals(0, ChannelProvider.getInstance().getSize());
    }

    @Test
    public void channelsCancelledByLeavingTheLoadingScreenLoadOnReturn() throws Exception {
        // The list request waits in a stopped queue until the user has left
        RequestQueue queue = Api.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue();
        // A stopped queue holds the list request without sending it.
        queue.stop();
        ActivityController<ChannelActivity> controller = Robolectric.buildActivity(ChannelActivity.class).setup();
        controller.pause().stop();
        // The queue is restarted only after the activity has stopped, so the reply arrives while
        // the user is away; the test expects the list to load after restart and resume.
        queue.start();
        controller.restart().resume();
        awaitText(controller.get(), R.id.all_channels_title, "All OTT channels");
    }

    @Test
    public void aZapWhoseReplyComesAfterBackDoesNotCrash() throws Exception {
        RequestQueue queue = Api.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue();
        // Checks that a zap whose reply arrives after the activity is destroyed does not crash;
        // the test fails only if an exception escapes.
        ActivityController<ChannelActivity> controller = playerController(1);
        awaitPlaying(controller.get(), "udp://@239.255.0.1:5001");
        queue.stop();
        type(controller.get(), KeyEvent.KEYCODE_CHANNEL_UP);
        controller.pause().stop().destroy();
        queue.start();
        // Gives the held channel-up reply a second to be delivered to the destroyed activity.
        idle(1000);
    }

    @Test
    public void theInfoAndATypedDigitPendingAtBackDoNotCrash() throws Exception {
        List<Throwable> thrown = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions from any thread, including ones thrown while the looper is idled,
        // instead of letting them kill the run; the previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        try {
            // The info's event reply comes after Home, then Back, with a typed digit pending
            RequestQueue queue = Api.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue();
            ActivityController<ChannelActivity> controller = playerController(1);
            awaitPlaying(controller.get(), "udp://@239.255.0.1:5001");
            // Clearing the current event makes the info request a fresh one from the backend.
            ChannelProvider.getInstance().getCurrent().setCurrentEvent(null);
            queue.stop();
            // The centre key opens the info, and the 9 leaves a single-digit entry waiting for its
            // timeout.
            type(controller.get(), KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_9);
            controller.pause().stop();
            queue.start();
            // The event reply lands after stop, before destroy.
            assertTrue(BackendTestSupport.await(() -> ChannelProvider.getInstance().getCurrent().getCurrentEvent() != null));
            controller.destroy();
            // 5.5 s covers the 3 s single-digit wait with margin, so that timer fires after
            // destroy.
            idle(5500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // Comparing with an empty list makes a failure print every collected throwable.
        assertEquals(new ArrayList<Throwable>(), thrown);
    }

    // helpers -------------------------------------------------------------------------------------

    /** Lets the clock and the app's timers run for ms. */
    private static void idle(long ms) throws Exception {
        // The loop is bounded by wall-clock time. Each pass sleeps 10 ms and drains the main
        // looper, so work posted from other threads, such as Volley replies, runs on it.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** ChannelActivity as the home menu's channel items start it. */
    private static ChannelActivity player(int channelId) {
        return playerController(channelId).get();
    }

    private static ActivityController<ChannelActivity> playerController(int channelId) {
        // The intent opens the activity straight on the player for the given channel id.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChannelActivity.class)
                .putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_PLAYER)
                .putExtra(ChannelActivity.EXTRA_CHANNEL_ID, channelId);
        // setup carries the activity through create, start and resume, as a launch would.
        return Robolectric.buildActivity(ChannelActivity.class, intent).setup();
    }

    private void awaitPlaying(final ChannelActivity activity, final String source) throws Exception {
        assertTrue(source, BackendTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll advances the main looper 50 ms, so the 100 ms preparation delay can
                // pass within a few polls.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                // Both checks must hold: the activity's player reports playing, and the latest
                // created player was given exactly this source.
                return activity.getChannelMediaPlayer().isPlaying()
                        && Uri.parse(source).equals(mLastPlayer.getSourceUri());
            }
        }));
    }

    private static void awaitText(final Activity activity, final int id, final String text) throws Exception {
        // The result of await is ignored; the assertEquals that follows reports the expected and
        // actual text if the wait ran out.
        BackendTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(text(activity, id));
            }
        });
        assertEquals(text, text(activity, id));
    }

    /** The grid card of the named channel. */
    private static View card(Activity activity, String name) {
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recyclerview_all_channels_library);
        // Measures and lays out the grid at 960x540 so the RecyclerView has bound children; find
        // only searches views that are shown.
        grid.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 960, 540);
        View title = find(grid, name);
        // Climbs from the title to the grid's item view, which holds the card's labels and click
        // listener.
        return grid.findContainingItemView(title);
    }

    /** The type label a card shows. */
    private static String label(Activity activity, String name) {
        View card = card(activity, name);
        String shown = null;
        // Each card may show at most one of these five labels; a second visible one fails
        // assertNull, and a card showing none returns null.
        for (int id : new int[]{R.id.selected_label_live, R.id.selected_label_radio, R.id.selected_label_catchup_tv,
                R.id.selected_label_tve, R.id.selected_label_sling}) {
            if (card.findViewById(id).getVisibility() == View.VISIBLE) {
                assertNull(shown);
                shown = ((TextView) card.findViewById(id)).getText().toString();
            }
        }
        return shown;
    }

    /** Presses and releases each key, as the remote does. */
    private static void type(Activity activity, int... keyCodes) {
        for (int keyCode : keyCodes) {
            // Each key is sent down then up with no delay between them, which is how a quick press
            // on the remote arrives.
            activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            activity.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }
    }

    /** A fling across the view with this id. */
    private static void swipe(Activity activity, int id, float dx, float dy) {
        View view = activity.findViewById(id);
        long time = SystemClock.uptimeMillis();
        // The four events are down, move to halfway, move to the end, and up, sent 15 ms apart.
        // For example, dx 400 moves x from 300 to 500 to 700 in 45 ms.
        float[] steps = {0, 0.5f, 1, 1};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < steps.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 15, actions[i], 300 + dx * steps[i], 270 + dy * steps[i], 0));
        }
    }

    /** Asserts that the container shows one screen, of this class, once the pending transactions ran. */
    private static void assertShown(ChannelActivity activity, Class<? extends Fragment> screen) {
        // Runs the pending transactions first, so a screen that was just replaced is not still
        // counted.
        activity.getSupportFragmentManager().executePendingTransactions();
        List<Fragment> shown = new ArrayList<>();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Only fragments in the main container count; a leftover screen there makes the size
            // check fail.
            if (fragment.getId() == R.id.container) {
                shown.add(fragment);
            }
        }
        assertEquals(1, shown.size());
        assertTrue(shown.get(0).toString(), screen.isInstance(shown.get(0)));
    }
}
