package com.raltatia.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltatia.ui.backend.BackendTestSupport;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

/**
 * Starts the app's screens as a user reaches them and reads what they show (test helper); waits
 * go through BackendTestSupport.await.
 */
public final class Screens {

    private Screens() {
    }

    /** The home screen, started as the launcher starts it. */
    public static <T extends Activity> T home() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts the activity that the intent names. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) throws Exception {
        return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    /** Starts the activity that the intent names and waits until its loads put shown in the container with this id. */
    public static <T extends FragmentActivity> T start(Intent intent, final int container, final Class<? extends Fragment> shown) throws Exception {
        final T activity = start(intent);
        assertTrue(BackendTestSupport.await(() -> shown.isInstance(shown(activity, container))));
        return activity;
    }

    /** The fragment in the container with this id, once the pending transactions ran. */
    public static Fragment shown(FragmentActivity activity, int container) {
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(container);
    }

    /** Waits until the activity shows a TextView with this text and returns it. */
    public static View awaitShown(final Activity activity, final String text) throws Exception {
        final View[] view = new View[1];
        assertTrue(text, BackendTestSupport.await(() -> (view[0] = find(activity.getWindow().getDecorView(), text)) != null));
        return view[0];
    }

    /** The text of the TextView with this id in the activity's window, null where there is none. */
    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The text of the TextView with this id under view, null where there is none. */
    public static String text(View view, int id) {
        TextView text = (TextView) view.findViewById(id);
        return text == null ? null : text.getText().toString();
    }

    /** The shown view, depth first, that is a TextView with this text. */
    public static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
