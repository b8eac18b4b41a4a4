package com.raltatia.ui.backend;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * Runs the backend stand-in (stubs/backend) in-process for a test and waits for Volley's answers.
 * Call startBackend() in @Before and stopBackend() in @After: each test gets a fresh server state
 * and a fresh Api bound to that test's application.
 */
public final class BackendTestSupport {
    /** The port of the api_base_url setting. */
    public static final int PORT = 8085;

    private BackendTestSupport() {
    }

    public static BackendServer startBackend() throws Exception {
        resetApi();
        return BackendServer.start(PORT, new File(BackendServer.DEFAULT_DATA_DIR));
    }

    public static void stopBackend() throws Exception {
        BackendServer.stop();
        resetApi();
    }

    /** Drops the Api singleton, whose context belongs to an earlier test's application. */
    private static void resetApi() throws Exception {
        Field instance = Api.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        Api api = (Api) instance.get(null);
        if (api != null) {
            api.getRequestQueue().stop();
            instance.set(null, null);
        }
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
