/*
 * Stand-in for the snowdream auto-updater's UpdatePeriod: the time between two update checks, in
 * milliseconds (0: at every check).
 */
package com.github.snowdream.android.app;

public class UpdatePeriod {

    private final long mPeriod;

    public UpdatePeriod(long period) {
        mPeriod = period;
    }
}
