/*
 * Stand-in for the snowdream auto-updater's UpdateInfo: what the update feed serves (package
 * name, version code, update tips by language; see UpdateManager for the feed's shape).
 */
package com.github.snowdream.android.app;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UpdateInfo {

    private String mPackageName;
    private int mVersionCode;
    private final Map<String, String> mUpdateTips = new HashMap<>();

    static UpdateInfo fromJson(JSONObject json) {
        UpdateInfo info = new UpdateInfo();
        info.mPackageName = json.optString("packageName", null);
        info.mVersionCode = json.optInt("versionCode");
        JSONObject tips = json.optJSONObject("updateTips");
        if (tips != null) {
            Iterator<String> languages = tips.keys();
            while (languages.hasNext()) {
                String language = languages.next();
                info.mUpdateTips.put(language, tips.optString(language));
            }
        }
        return info;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public int getVersionCode() {
        return mVersionCode;
    }

    /**
     * Update tips by language code, "default" for any other language.
     */
    public Map<String, String> getUpdateTips() {
        return mUpdateTips;
    }
}
