package com.raltatia.ui.welcome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewRootImpl;

import com.raltatia.ui.Screens;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen started as the launcher starts it (test helper): keys go through its window as
 * a remote's do, and waits let the clock run for animations and Volley's answers.
 */
public final class HomeScreen {

    public final ActivityController<WelcomeActivity> controller;
    /** The activity the launcher started: activity() is another one once it was recreated. */
    public final WelcomeActivity started;

    private HomeScreen(ActivityController<WelcomeActivity> controller) {
        this.controller = controller;
        started = controller.get();
    }

    /** Starts it in a new process (BackendTestSupport.startBackend made the app's state fresh). */
    public static HomeScreen launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());
        HomeScreen home = new HomeScreen(Robolectric.buildActivity(WelcomeActivity.class, launch));
        home.controller.setup().windowFocusChanged(true);
        return home;
    }

    public WelcomeActivity activity() {
        return controller.get();
    }

    public String text(int id) {
        return Screens.text(activity(), id);
    }

    public void press(int keyCode) {
        ViewRootImpl root = activity().getWindow().getDecorView().getViewRootImpl();
        root.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        root.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** Pauses it, which stops its timers. */
    public void close() {
        controller.pause().stop();
    }

    /**
     * Lets the main looper run, 100 ms of the clock at a time, until condition holds or seconds
     * have passed. Returns whether it holds.
     */
    public static boolean await(int seconds, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        return true;
    }

    /** The class (or the action) an intent opens and its extras, e.g. "ChannelActivity{channel_id=4}". */
    public static String describe(Intent intent) {
        if (intent == null) {
            return null;
        }
        String target = intent.getComponent() != null
                ? intent.getComponent().getShortClassName().replaceAll(".*\\.", "") : intent.getAction();
        StringBuilder extras = new StringBuilder();
        Bundle bundle = intent.getExtras();
        for (String key : bundle == null ? new TreeSet<String>() : new TreeSet<>(bundle.keySet())) {
            extras.append(extras.length() > 0 ? ", " : "").append(key).append('=').append(bundle.get(key));
        }
        return target + "{" + extras + "}";
    }

    /** The next activity the app started, described. */
    public static String nextStarted() {
        return describe(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
