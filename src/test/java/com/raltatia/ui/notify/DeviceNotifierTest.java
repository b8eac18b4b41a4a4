/*
 * Exercises DeviceNotifier's check-in against the test backend on a TV-sized landscape
 * configuration. Before each check-in, the tests fill the server's maps of paired devices, auth
 * keys, user devices, guest playback and disabled devices to choose its verdict. They then read
 * the result from the listener callbacks or from the notice shown by DeviceNotifiedActivity. A
 * home screen launched in a test is closed in tearDown before the backend stops.
 */
package com.raltatia.ui.notify;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.TextView;

import com.raltatia.ui.R;
import com.raltatia.ui.activity.DeviceNotifiedActivity;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.backend.BackendTestSupport;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.welcome.HomeScreen;
import com.raltatia.ui.welcome.WelcomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class DeviceNotifierTest {

    private BackendServer mServer;
    private HomeScreen mHome;

    @Before
    public void setUp() throws Exception {
        // The server handle is kept so each test can seed its state.
        mServer = BackendTestSupport.startBackend();
    }

    @After
    public void tearDown() throws Exception {
        // Only tests that launched the home screen set mHome.
        if (mHome != null) {
            mHome.close();
        }
        BackendTestSupport.stopBackend();
    }

    private static String deviceId() {
        // A new DeviceNotifier is built only to read the device id that the server's maps are
        // keyed by.
        return new DeviceNotifier(RuntimeEnvironment.getApplication()).getDeviceId();
    }

    @Test
    public void autoLoginKeyLogsInAndRebuildsTheHomeScreenOnce() throws Exception {
        // Pairing this device with demo makes the guest check-in return demo's auto-login key.
        mServer.pairedDevices.put(deviceId(), "demo");
        mHome = HomeScreen.launch();

        // The guest screen's check-in got demo's key: logged in, the screen was rebuilt, and the
        // rebuilt one checked in with the key.
        assertTrue(HomeScreen.await(10, () -> mServer.userDevices.containsKey("demo")));
        // The first activity must have been destroyed when the screen was rebuilt after login.
        assertTrue(mHome.started.isDestroyed());
        final WelcomeActivity rebuilt = mHome.activity();
        assertTrue(Api.getInstance(rebuilt).isLoggedIn());
        final RecyclerView menu = rebuilt.findViewById(R.id.main_menu2);
        // The menu fills asynchronously, so the test waits for items before reading the first one.
        assertTrue(HomeScreen.await(10, () -> menu.getChildCount() > 0));
        assertEquals("My Account", ((TextView) menu.getChildAt(0).findViewById(R.id.title)).getText().toString());
        mHome.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("AccountActivity{}", HomeScreen.nextStarted());
        // Waiting one second on a condition that is never true gives any second rebuild time to
        // happen before the activity is compared.
        HomeScreen.await(1, () -> false);
        assertSame(rebuilt, mHome.activity());
        // Exactly one auth key maps to demo, so the login ran only once.
        assertEquals(1, Collections.frequency(mServer.authKeys.values(), "demo"));
    }

    @Test
    public void aNullAutoLoginKeyIsNoKey() throws Exception {
        // The device is paired with an empty key, and only onNoApiAuth may fire, never
        // onApiAuthKey.
        mServer.pairedDevices.put(deviceId(), "");
        final List<String> calls = new ArrayList<>();
        new DeviceNotifier(RuntimeEnvironment.getApplication()).sendNotification(0, new DeviceNotifier.OnNotifyDeviceListener() {
            @Override
            public void onNoApiAuth() {
                calls.add("no key");
            }

            @Override
            public void onApiAuthKey(String apiAuthKey, String username) {
                calls.add(apiAuthKey);
            }
        });
        assertTrue(HomeScreen.await(10, () -> !calls.isEmpty()));
        assertEquals(Collections.singletonList("no key"), calls);
    }

    /** The notice the next check-in opens: its title and message as DeviceNotifiedActivity shows them. */
    private static String notice(DeviceNotifier notifier) throws Exception {
        // Runs one check-in and returns the title and message of the notice it opens.
        notifier.sendNotification();
        return shown();
    }

    private static String shown() throws Exception {
        final Intent[] started = {null};
        // The assignment inside the lambda stores the started intent in the array while await
        // polls for it.
        HomeScreen.await(10, () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // setup() takes the activity through create, start and resume, so its views hold their
        // text before they are read.
        DeviceNotifiedActivity activity = Robolectric.buildActivity(DeviceNotifiedActivity.class, started[0]).setup().get();
        return ((TextView) activity.findViewById(R.id.device_notified_title)).getText() + ": "
                + ((TextView) activity.findViewById(R.id.device_notified_message)).getText();
    }

    @Test
    public void eachVerdictOpensItsNotice() throws Exception {
        mHome = HomeScreen.launch();
        // The home screen's own check-in as a guest.
        assertTrue(HomeScreen.await(10, () -> mServer.guestPlayback.containsKey(deviceId())));
        Context context = mHome.activity();
        DeviceNotifier notifier = PlaybackTimer.getInstance(context).getDeviceNotifier();
        List<String> notices = new ArrayList<>();

        // A key the server does not know ends in the logged-out notice and clears the login.
        Utils.login(context, "no-longer-valid", "demo");
        notices.add(notice(notifier));
        assertFalse(Api.getInstance(context).isLoggedIn());

        // A key mapped to the locked user gives the account-locked notice.
        mServer.authKeys.put("locked-key", "locked");
        Utils.login(context, "locked-key", "locked");
        notices.add(notice(notifier));

        mServer.authKeys.put("demo-key", "demo");
        // Demo already has two other devices, so this one is refused with a device-locked notice
        // that names the count of 2.
        mServer.userDevices.put("demo", new HashSet<>(Arrays.asList("tv-1", "tv-2")));
        Utils.login(context, "demo-key", "demo");
        notices.add(notice(notifier));

        // A guest's watching, as the player's timer reports it, past the 7200 s limit.
        Utils.logout(context, false);
        // 7190 seconds have already been watched. Fifteen seconds of timer ticks bring the
        // reported total to 7205, past the limit.
        mServer.guestPlayback.put(deviceId(), 7190L);
        PlaybackTimer timer = PlaybackTimer.getInstance(context);
        timer.start();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        timer.stop();
        // The timer's own report opened this notice, so no separate check-in is sent here.
        notices.add(shown());
        assertEquals(Long.valueOf(7205), mServer.guestPlayback.get(deviceId()));

        // Marking the device disabled gives the last notice.
        mServer.disabledDevices.add(deviceId());
        notices.add(notice(notifier));

        assertEquals(Arrays.asList("Logged Out: This device was logged out of your account.",
                "Account Locked: Your account has been locked: The invoice is overdue.",
                "Device Locked: This device has been locked: This account is already used on 2 devices.",
                "Playback Time Limit: You have reached the playback time of your plan. To keep watching, upgrade at http://www.vendor.example/offers",
                "Device disabled: This device has been disabled. Please contact customer support."), notices);
    }
}
