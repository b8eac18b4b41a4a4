/*
 * Runs process-wide startup and holds state that lives as long as the process. onCreate sets up
 * Twitter through Fabric, schedules a repeating broadcast to ChannelGuideUpdaterReceiver, and
 * initializes the Facebook SDK, the peer SDK when MODULE_PEER5 is set, a Recommendations instance
 * and the cast manager. The getters and setters expose mutable fields that other code reads and
 * writes through this shared instance. None of them is synchronized.
 */
package com.raltatia.ui.application;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.multidex.MultiDexApplication;

import com.facebook.FacebookSdk;
import com.fendavia.Peer5Sdk;
import com.raltatia.ui.R;
import com.raltatia.ui.backend.Recommendations;
import com.raltatia.ui.guide.ChannelGuideUpdaterReceiver;
import com.raltatia.ui.helper.Utils;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Calendar;

public class MyApplication extends MultiDexApplication{

    ////////////////////////////////////////////////////////////////////
    //  MODULE                                                        //
    ///////////////////////////////////////////////////////////////////

    // Optional Modules, true = on false = off
    // Annotations, Amazon, PEER5, CAST, RADIO, STB,  DVR, Affiliates
    public static final boolean MODULE_ANNOTATIONS = false;
    /**
     * These are static final constants, so a check such as the MODULE_PEER5 test in onCreate is
     * fixed at build time, and switching a module on or off needs a rebuild.
     */
    public static final boolean MODULE_AMAZON = false;
    public static final boolean MODULE_PEER5 = false;
    public static final boolean MODULE_CAST = false;
    public static final boolean MODULE_RADIO = true;
    public static final boolean MODULE_STB = true;
    public static final boolean MODULE_DVR = false;
    public static final boolean MODULE_AFFILIATES = false;

    ////////////////////////////////////////////////////////////////////

    private static final String TWITTER_KEY = "YOUR_TWITTER_KEY";
    private static final String TWITTER_SECRET = "YOUR_TWITTER_SECRET";

    /**
     * The getters hand out these lists themselves, not copies, so callers add and remove ids
     * directly and their changes last until the process ends.
     */
    private ArrayList<Integer> expiredPreviewChannels = new ArrayList<>();
    private ArrayList<Integer> expiredRequiredMembershipTimeouts = new ArrayList<>();
    /**
     * Starts false in each new process, and only setSettingsRetrieved changes it.
     */
    private boolean settingsRetrieved = false;
    /**
     * The channel ids stay at -1 until a setter stores a real id.
     */
    private int mainMenuShopChannelId = -1;
    private int mainMenuMMAChannelId = -1;
    private int mainMenuMusicChannelId = -1;
    private Recommendations recommendations;

    @Override
    public void onCreate() {
        super.onCreate();

        TwitterAuthConfig authConfig =  new TwitterAuthConfig(TWITTER_KEY, TWITTER_SECRET);
        Fabric.with(this, new Twitter(authConfig));

        Intent intent = new Intent(this, ChannelGuideUpdaterReceiver.class);
        // Request code 0 with an identical intent yields a matching PendingIntent, so re-running
        // onCreate in a new process replaces the earlier alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);

        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        // Refresh the channel guide every five minutes
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 300000L, pendingIntent);

        FacebookSdk.sdkInitialize(getApplicationContext());

        if (MODULE_PEER5) {
            Peer5Sdk.initializeApp(this);
        }

        // Built once per process with the application context, so it can safely outlive any
        // activity that reads it through getRecommendations.
        recommendations = new Recommendations(getApplicationContext());


        // The receiver application id is read from string resources and passed to the cast setup.
        Utils.initVideoCastManager(this, getString(R.string.media_receiver_application_id));
    }

    /**
     * Returns the live list, so callers see and change the shared state.
     */
    public ArrayList<Integer> getExpiredPreviewChannels() {
        return expiredPreviewChannels;
    }

    public ArrayList<Integer> getExpiredRequiredMembershipTimeouts() {
        return expiredRequiredMembershipTimeouts;
    }


    public boolean isSettingsRetrieved() {
        return settingsRetrieved;
    }

    public void setSettingsRetrieved(boolean settingsRetrieved) {
        this.settingsRetrieved = settingsRetrieved;
    }

    public int getMainMenuMMAChannelId() {
        return mainMenuMMAChannelId;
    }

    public void setMainMenuMMAChannelId(int mainMenuMMAChannelId) {
        this.mainMenuMMAChannelId = mainMenuMMAChannelId;
    }

    public int getMainMenuMusicChannelId() {
        return mainMenuMusicChannelId;
    }

    public void setMainMenuMusicChannelId(int mainMenuMusicChannelId) {
        this.mainMenuMusicChannelId = mainMenuMusicChannelId;
    }

    public int getMainMenuShopChannelId() {
        return mainMenuShopChannelId;
    }

    public void setMainMenuShopChannelId(int mainMenuShopChannelId) {
        this.mainMenuShopChannelId = mainMenuShopChannelId;
    }

    public Recommendations getRecommendations() {
        return recommendations;
    }
}
