package com.raltatia.ui.dvr;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keep the dvr usage of the user, persisted in shared preferences
 */
public class DvrUsage {

    /**
     * A total of -1 means no limit. It is also the total used when nothing has been saved.
     */
    public static final int UNLIMITED = -1;

    private static DvrUsage mInstance = null;

    private static final String PREFERENCES_FILE = "DvrUsagePreferences";

    private static final String PREFERENCES_KEY_USED = "used";

    private static final String PREFERENCES_KEY_TOTAL = "total";

    /**
     * The host context
     */
    private Context mContext;

    /**
     * The dvr used
     */
    private int mUsed;

    /**
     * The dvr total
     */
    private int mTotal = UNLIMITED;

    /**
     * Create a constructor
     *
     * @param context The host context
     */
    private DvrUsage(Context context) {

        // When nothing is saved yet, used is 0 and the total is UNLIMITED.
        mContext = context;

        // Restore preferences
        SharedPreferences settings = mContext.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);

        // Set the used
        mUsed = settings.getInt(PREFERENCES_KEY_USED, 0);

        // Set the total
        mTotal = settings.getInt(PREFERENCES_KEY_TOTAL, UNLIMITED);
    }

    /**
     * Get the instance
     *
     * @param context The host context
     */
    public static synchronized DvrUsage getInstance(Context context) {

        // The first context passed is kept for the life of the process. Contexts passed in later
        // calls are ignored.
        if (mInstance == null) {
            mInstance = new DvrUsage(context);
        }

        return mInstance;
    }

    /**
     * Get the total of dvr
     *
     * @return The dvr
     */
    public int getTotal() {
        return mTotal;
    }

    /**
     * Set the total of dvr
     *
     * @param total The total dvr
     */
    public void setTotal(int total) {

        // Save preferences
        SharedPreferences settings = mContext.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(PREFERENCES_KEY_TOTAL, total);
        // apply writes in the background. The field is set right after, so getters return the new
        // value at once.
        editor.apply();

        // Set the total dvr
        mTotal = total;
    }

    /**
     * Get the dvr used
     *
     * @return The dvr
     */
    public int getUsed() {
        return mUsed;
    }

    /**
     * Set the used of dvr
     *
     * @param used The used dvr
     */
    public void setUsed(int used) {

        // Save preferences
        SharedPreferences settings = mContext.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(PREFERENCES_KEY_USED, used);
        editor.apply();

        // Set the used dvr
        mUsed = used;
    }

    /**
     * Get the available of dvr
     *
     * @return The dvr
     */
    public int getAvailable() {

        // Returns UNLIMITED when there is no limit, otherwise total minus used, never below 0. For
        // example, total 10 and used 3 give 7, and total 10 and used 12 give 0.
        return getTotal() != UNLIMITED ? (getTotal() > getUsed() ? (getTotal() - getUsed()) : 0) : UNLIMITED;
    }

    /**
     * Know if have the dvr available to use
     *
     * @return The boolean
     */
    public boolean hasDvrLeft() {

        // Only -1 counts as unlimited. Any other negative total is treated as a limit, which
        // leaves nothing.
        return getTotal() == UNLIMITED || getTotal() > getUsed();
    }
}
