package com.raltatia.ui.backend;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.Context;
import android.os.Looper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltatia.ui.application.MyApplication;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.notify.PlaybackTimer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import backend.BackendServer;

/**
 * Runs the backend stand-in (stubs/backend) in-process for a test and waits for Volley's answers.
 * Call startBackend() in @Before and stopBackend() in @After: each test gets a fresh server state
 * and fresh app-level state (Api, History, PlaybackTimer) bound to that test's application.
 */
public final class BackendTestSupport {
    /** The port of the api_base_url setting. */
    public static final int PORT = 8085;

    private BackendTestSupport() {
    }

    public static BackendServer startBackend() throws Exception {
        newProcess();
        // MyApplication made its Recommendations with the Api that newProcess dropped.
        Context app = RuntimeEnvironment.getApplication();
        if (app instanceof MyApplication && ((MyApplication) app).getRecommendations() != null) {
            ReflectionHelpers.setField(app, "recommendations", new Recommendations(app));
        }
        return BackendServer.start(PORT, new File(BackendServer.DEFAULT_DATA_DIR));
    }

    public static void stopBackend() throws Exception {
        BackendServer.stop();
        newProcess();
    }

    /**
     * A new process's start: drops the app's singletons that keep the context of their first
     * caller, an earlier test's application (Api with its request queue, History, PlaybackTimer,
     * content providers).
     */
    public static void newProcess() {
        Api api = ReflectionHelpers.getStaticField(Api.class, "sInstance");
        if (api != null) {
            api.getRequestQueue().stop();
            ReflectionHelpers.setStaticField(Api.class, "sInstance", null);
        }
        ReflectionHelpers.setStaticField(History.class, "mInstance", null);
        ReflectionHelpers.setStaticField(PlaybackTimer.class, "mInstance", null);
        // A query that an earlier test's loader thread makes after that test ends binds the
        // provider, and so the database, to that test's application.
        Map<String, ContentProvider> providers = ReflectionHelpers.getStaticField(ShadowContentResolver.class, "providers");
        providers.values().removeIf(provider -> provider.getContext() != RuntimeEnvironment.getApplication());
    }

    /** Logs demo in as the log-in screen does: the key that the stand-in answers is stored. */
    public static void loginDemo() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Answer login = new Answer();
        Api.getInstance(app).login("demo", "demo1234", login, login);
        Utils.login(app, login.await().response.getString("auth_key"), "demo");
    }

    /**
     * Idles the main looper, where Volley delivers, until condition holds or 10 s have passed.
     * Returns whether it holds.
     */
    public static boolean await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return true;
    }

    /** Idles the main looper, where Volley delivers, for that many milliseconds. */
    public static void idle(long millis) throws Exception {
        final long end = System.currentTimeMillis() + millis;
        await(() -> System.currentTimeMillis() > end);
    }

    /**
     * Holds the stand-in's answers (it handles one request at a time) until the returned hold is
     * closed; keep it under Volley's 2.5 s time-out.
     */
    public static AutoCloseable holdAnswers() throws InterruptedException {
        final CountDownLatch held = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        new Thread(() -> {
            synchronized (BackendServer.get()) {
                held.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }).start();
        held.await();
        return release::countDown;
    }

    /** Keeps what reaches a request's listener or its error listener. */
    public static class Answer implements Response.Listener<JSONObject>, Response.ErrorListener {
        public JSONObject response;
        public VolleyError error;

        @Override
        public void onResponse(JSONObject response) {
            this.response = response;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            this.error = error;
        }

        /** Waits for the answer and returns this. */
        public Answer await() throws Exception {
            BackendTestSupport.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return response != null || error != null;
                }
            });
            return this;
        }
    }
}
