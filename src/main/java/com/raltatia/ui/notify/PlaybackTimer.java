package com.raltatia.ui.notify;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Once started, sends timer events every 10 minutes and at the time
 * this singleton class' stop() is called.
 */
public class PlaybackTimer {

    private static final String TAG = PlaybackTimer.class.getName();
    private static PlaybackTimer mInstance;

    // Timer period (ms)
    private final long PERIOD = 1000 * 60 * 10;

    private Timer mTimer;
    private DeviceNotifier mDeviceNotifier;
    // Elapsed real-time of the last notification (or of the start)
    private long mPreviousTime;

    /**
     * Not allow this class to be instantiated directly
     */
    private PlaybackTimer(Context context) {
        mDeviceNotifier = new DeviceNotifier(context);
    }

    /**
     * The first Context passed in is kept for the notifier; later calls ignore their argument.
     */
    public static synchronized PlaybackTimer getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new PlaybackTimer(context);
        }
        return mInstance;
    }

    public DeviceNotifier getDeviceNotifier() {
        return mDeviceNotifier;
    }

    public void start() {
        Log.d(TAG, "Playback timer start called");
        // Repeated start() calls keep the running timer and its mPreviousTime.
        if (mTimer != null) {
            Log.d(TAG, "... but timer was already started");
            return;
        }

        mPreviousTime = SystemClock.elapsedRealtime();
        mTimer = new Timer();
        // Run the task every 10 mins, with initial delay of 10 mins
        mTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                Log.e(TAG, "Playback timer tick");
                sendNotification();
            }
        }, PERIOD, PERIOD);
    }

    public void stop() {
        Log.d(TAG, "Playback timer stop called");
        if (mTimer == null) {
            Log.d(TAG, "... but no timer was previously started");
            return;
        }

        // Cancelling first stops further ticks, so the final send below covers only the time since
        // the last tick.
        mTimer.cancel();
        mTimer.purge();
        mTimer = null;

        sendNotification();
    }

    private synchronized void sendNotification() {
        long currentTime = SystemClock.elapsedRealtime();
        // Only whole seconds are reported, and the remainder is dropped. For example, 1999 ms
        // since the last send reports 1 s, and the 999 ms is not carried over.
        long elapsedSec = (currentTime - mPreviousTime) / 1000;
        mPreviousTime = currentTime;

        // Intervals under one second send nothing, e.g. stop() right after start().
        if (elapsedSec > 0) {
            mDeviceNotifier.sendNotification(elapsedSec);
        }
    }

}
