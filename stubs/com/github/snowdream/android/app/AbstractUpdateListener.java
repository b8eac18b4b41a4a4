/*
 * Stand-in for the snowdream auto-updater's AbstractUpdateListener: the callbacks UpdateManager
 * calls on the main thread, the context of the check, the update tips for the device's language,
 * and the user's answer to the update dialog. Downloading and installing the APK is not done:
 * informUpdate() and informSkip() both end the check with onFinish().
 */
package com.github.snowdream.android.app;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Map;

public abstract class AbstractUpdateListener {

    private WeakReference<Context> mContext = new WeakReference<>(null);

    public abstract void onStart();

    public abstract void onFinish();

    public abstract void onShowUpdateUI(UpdateInfo info);

    public abstract void onShowNoUpdateUI();

    void setContext(Context context) {
        mContext = new WeakReference<>(context);
    }

    /**
     * The context given to UpdateManager.check(), or null once it is gone.
     */
    public final Context getContext() {
        return mContext.get();
    }

    /**
     * The tips for the device's language, else the "default" ones, else "".
     */
    public String getUpdateTips(UpdateInfo info) {
        Map<String, String> tips = info.getUpdateTips();
        String text = tips.get(Locale.getDefault().getLanguage());
        if (text == null) {
            text = tips.get("default");
        }
        return text != null ? text : "";
    }

    /** The user chose to update. */
    public void informUpdate(UpdateInfo info) {
        onFinish();
    }

    /** The user skipped the update. */
    public void informSkip(UpdateInfo info) {
        onFinish();
    }
}
