package com.raltatia.ui.video;

import static com.raltatia.ui.Screens.find;
import static com.raltatia.ui.Screens.home;
import static com.raltatia.ui.Screens.start;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltatia.ui.R;
import com.raltatia.ui.backend.BackendTestSupport;
import com.raltatia.ui.helper.History;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Goes the user's way through the video library against the backend stand-in: from the launcher's
 * screen to the screens that clicks start, and reads what they show.
 */
final class VideoLibraryTestSupport {

    private VideoLibraryTestSupport() {
    }

    /** The history type the screens have recorded. */
    static int historyType() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(History.HISTORY_PREFERENCES_FILE, Context.MODE_PRIVATE)
                .getInt(History.HISTORY_PREFERENCES_TYPE, 0);
    }

    /** Launches the app as the launcher does and clicks the home menu's Video Library item. */
    static Intent fromHomeMenu() throws Exception {
        final Activity home = home();
        BackendTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                layout(home);
                return find(home.getWindow().getDecorView(), "Video Library") != null;
            }
        });
        return click(home, "Video Library");
    }

    /** Clicks the shown view with this text (or its clickable parent) and returns what it started. */
    static Intent click(Activity activity, String text) throws Exception {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        return nextStarted(activity);
    }

    static Intent nextStarted(final Activity activity) throws Exception {
        final Intent[] started = new Intent[1];
        BackendTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    /** Starts the activity the intent names and waits until its grid shows tiles. */
    static <T extends Activity> T open(Intent intent) throws Exception {
        return open(intent, R.id.recyclerview_video_library);
    }

    /** Starts the activity the intent names and waits until the grid with this id shows tiles. */
    static <T extends Activity> T open(Intent intent, final int gridId) throws Exception {
        final T activity = start(intent);
        BackendTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView grid = (RecyclerView) activity.findViewById(gridId);
                return grid != null && grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0;
            }
        });
        layout(activity);
        return activity;
    }

    /** Leaves the screen as another one comes in front (its state saved), idles and comes back. */
    static void leaveAndComeBack(ActivityController<?> controller) throws Exception {
        controller.pause().stop().saveInstanceState(new Bundle());
        idleAWhile();
        controller.restart().resume();
    }

    /** Idles the main looper for a second, long enough for the stand-in to answer. */
    static void idleAWhile() throws Exception {
        final long end = System.currentTimeMillis() + 1000;
        BackendTestSupport.await(() -> System.currentTimeMillis() > end);
    }

    static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1920, 1080);
    }

    /** The texts shown under the view with this id, depth first. */
    static List<String> texts(Activity activity, int id) {
        List<String> texts = new ArrayList<>();
        collect(activity.findViewById(id), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
