/*
 * Stand-in for the snowdream auto-updater's UpdateManager. check() fetches the update feed at the
 * options' check URL on a background thread (HttpURLConnection) and answers the listener on the
 * main thread: onStart() first, then onShowUpdateUI(info) when the served versionCode is higher
 * than this app's (its package's versionCode) and, with checkPackageName, the served packageName
 * is this app's; otherwise onShowNoUpdateUI() and onFinish(). A feed that can't be fetched or
 * read only gives onFinish(). The update period is kept in the options; every check() checks.
 * Downloading and installing the APK is not done (see AbstractUpdateListener).
 *
 * The feed (UpdateFormat.JSON), e.g.:
 *   {"packageName": "com.example.app", "versionCode": 12,
 *    "updateTips": {"default": "Bug fixes.", "es": "Correcciones."}}
 * updateTips maps a language code to the text shown, "default" for any other language.
 */
package com.github.snowdream.android.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateManager {

    private static final String TAG = UpdateManager.class.getSimpleName();

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public UpdateManager(Context context) {
    }

    public void check(final Context context, final UpdateOptions options, final AbstractUpdateListener listener) {
        listener.setContext(context);
        listener.onStart();

        new Thread(new Runnable() {
            @Override
            public void run() {
                UpdateInfo info = null;
                try {
                    info = UpdateInfo.fromJson(new JSONObject(fetch(options.getCheckUrl())));
                } catch (IOException | JSONException e) {
                    Log.e(TAG, "Update check failed: " + e.toString());
                }
                final UpdateInfo updateInfo = info;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (updateInfo == null) {
                            listener.onFinish();
                        } else if (isUpdate(context, options, updateInfo)) {
                            listener.onShowUpdateUI(updateInfo);
                        } else {
                            listener.onShowNoUpdateUI();
                            listener.onFinish();
                        }
                    }
                });
            }
        }).start();
    }

    private static String fetch(String checkUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(checkUrl).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + checkUrl);
            }
            InputStream in = connection.getInputStream();
            try {
                return IOUtils.toString(in, "UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static boolean isUpdate(Context context, UpdateOptions options, UpdateInfo info) {
        String packageName = context.getPackageName();
        if (options.isCheckPackageName() && !packageName.equals(info.getPackageName())) {
            return false;
        }
        try {
            return info.getVersionCode() > context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
