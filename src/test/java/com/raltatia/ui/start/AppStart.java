/*
 * Runs the app's launcher activity under Robolectric outside a normal test run. main hands the
 * single start method to JUnitCore, so the RobolectricTestRunner builds the Android environment
 * that the class annotations configure. start first makes sure a backend answers on the default
 * port. It then resolves the launcher intent from the package manager, drives that activity to
 * resumed and pumps the main looper for a set time so that posted work and backend answers can
 * land. Finally it walks the window's view tree for visible texts and draws the decor view into a
 * PNG file.
 */
package com.raltatia.ui.start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under its host, Robolectric: boots the app (MyApplication), launches the activity
 * that the launcher intent names (WelcomeActivity), lets it run a few seconds against the backend
 * stand-in, prints the texts the screen shows and saves a PNG of it.
 *
 * mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.raltatia.ui.start.AppStart
 *
 * Not a test: Surefire skips this class by its name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class AppStart {

    /**
     * Only the start method runs, and it runs through JUnit so the Robolectric runner sets up the
     * environment. Each failure prints its stack trace, and the exit status is 0 on success and 1
     * otherwise, so a shell can check the outcome.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(AppStart.class, "start"));
        for (org.junit.runner.notification.Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        startBackendUnlessRunning();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // The launch intent is whatever the manifest declares as the launcher entry, so this code
        // needs no change when that activity changes; a package with no launcher entry gives null
        // here, and the next lines throw.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        // The class named by the intent's component is loaded by name and cast, which assumes the
        // launcher entry is an Activity subclass.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup drives create, start, postCreate, resume and visible, so the first screen's views
        // exist before the looper is pumped.
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        // Run time comes from the start.seconds system property, default 5, so the loop lasts 5000
        // ms unless overridden; for example, -Dstart.seconds=10 gives 10000 ms.
        long end = System.currentTimeMillis() + Long.getLong("start.seconds", 5) * 1000;
        while (System.currentTimeMillis() < end) {
            // Idling the main looper runs the tasks due now, including callbacks posted by
            // background network work, and the 50 ms sleep lets those threads make progress
            // between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + cls.getName());
        printTexts(root);
        // Width and height are clamped to at least 1 because createBitmap rejects a zero size,
        // which a decor view that was never laid out can report.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The output path comes from the start.png property, defaulting to target/start.png
        // relative to the working directory; if the parent directory does not exist,
        // FileOutputStream throws.
        File png = new File(System.getProperty("start.png", "target/start.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    /**
     * A successful connect means something already listens on the port, so that server is reused;
     * only a failed connect starts a server on that port with the default data directory.
     */
    private static void startBackendUnlessRunning() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", BackendServer.DEFAULT_PORT)) {
            System.out.println("Backend stand-in already answers on port " + BackendServer.DEFAULT_PORT);
        } catch (IOException notRunning) {
            BackendServer.start(BackendServer.DEFAULT_PORT, new File(BackendServer.DEFAULT_DATA_DIR));
        }
    }

    /**
     * Depth-first walk in child order: a view that is not VISIBLE skips its whole subtree, and
     * each TextView with non-empty text, including subclasses such as buttons, prints indented by
     * two spaces, so the output follows the view hierarchy's order.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
