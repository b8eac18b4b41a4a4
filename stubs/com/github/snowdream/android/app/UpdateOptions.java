/*
 * Stand-in for the snowdream auto-updater's UpdateOptions: where and how the update feed is
 * checked (check URL, feed format, period, whether the feed's package name must be this app's),
 * made by its Builder.
 */
package com.github.snowdream.android.app;

import android.content.Context;

public class UpdateOptions {

    private String mCheckUrl;
    private UpdateFormat mUpdateFormat = UpdateFormat.JSON;
    private UpdatePeriod mUpdatePeriod;
    private boolean mCheckPackageName;

    private UpdateOptions() {
    }

    public String getCheckUrl() {
        return mCheckUrl;
    }

    public boolean isCheckPackageName() {
        return mCheckPackageName;
    }

    public static class Builder {

        private final UpdateOptions mOptions = new UpdateOptions();

        public Builder(Context context) {
        }

        public Builder checkUrl(String checkUrl) {
            mOptions.mCheckUrl = checkUrl;
            return this;
        }

        public Builder updateFormat(UpdateFormat updateFormat) {
            mOptions.mUpdateFormat = updateFormat;
            return this;
        }

        public Builder updatePeriod(UpdatePeriod updatePeriod) {
            mOptions.mUpdatePeriod = updatePeriod;
            return this;
        }

        public Builder checkPackageName(boolean checkPackageName) {
            mOptions.mCheckPackageName = checkPackageName;
            return this;
        }

        public UpdateOptions build() {
            return mOptions;
        }
    }
}
