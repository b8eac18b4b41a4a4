package com.raltatia.ui.video;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltatia.ui.R;
import com.raltatia.ui.backend.BackendTestSupport;
import com.raltatia.ui.helper.History;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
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

    /** Starts the backend and drops the History singleton, whose context is an earlier test's. */
    static void setUp() throws Exception {
        BackendTestSupport.startBackend();
        Field instance = History.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The history type the screens have recorded. */
    static int historyType() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(History.HISTORY_PREFERENCES_FILE, 0)
                .getInt(History.HISTORY_PREFERENCES_TYPE, 0);
    }

    /** Launches the app as the launcher does and clicks the home menu's Video Library item. */
    static Intent fromHomeMenu() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        final Activity home = Robolectric.buildActivity(cls, launch).setup().get();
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
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent, final int gridId) throws Exception {
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        final T activity = Robolectric.buildActivity(cls, intent).setup().get();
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

    static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1920, 1080);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The shown view, depth first, that is a TextView with this text. */
    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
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
