/*
 * Remembers the last screen the user was on, and the ids that screen needs, in a private
 * SharedPreferences file, and later reopens that screen. Screens call one setter on entry, and
 * each setter writes a type code plus its extra values under shared keys and commits them with
 * apply. redirectHistory reads the stored type once per instance, builds an Intent for the
 * matching activity from the stored keys and starts it. One instance is kept in a static field, so
 * the first Context passed to getInstance is the one used for preferences and for starting
 * activities.
 */
package com.raltatia.ui.helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.raltatia.ui.activity.ChannelActivity;
import com.raltatia.ui.dvr.DvrLibraryActivity;
import com.raltatia.ui.dvr.DvrPlaybackActivity;
import com.raltatia.ui.model.DvrStatus;
import com.raltatia.ui.video.CategoryListingActivity;
import com.raltatia.ui.video.LatestEpisodesActivity;
import com.raltatia.ui.video.NetworkListingActivity;
import com.raltatia.ui.video.NetworksActivity;
import com.raltatia.ui.video.PopularContentActivity;
import com.raltatia.ui.video.TopLevelCategoriesActivity;
import com.raltatia.ui.video.VideoDetailsActivity;
import com.raltatia.ui.video.VideoPlaybackActivity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class History {
    /**
     * Screen codes are saved under HISTORY_PREFERENCES_TYPE and matched as case labels in
     * redirectHistory. Each must stay distinct and non-zero, since 0 is the read default meaning
     * nothing is stored. Renumbering one stops values saved earlier from matching.
     */
    public static final int HISTORY_TYPE_CHANNEL_GUIDE = 257;
    public static final int HISTORY_TYPE_CHANNEL_LIST = 258;
    public static final int HISTORY_TYPE_CHANNEL_PLAYER = 259;
    public static final int HISTORY_TYPE_DVR = 260;
    public static final int HISTORY_TYPE_DVR_ITEM_DETAILS = 261;
    public static final int HISTORY_TYPE_DVR_ITEM_PLAYER = 262;
    public static final int HISTORY_TYPE_VIDEO_LIBRARY_TOP_LEVEL_CATEGORIES = 263;
    public static final int HISTORY_TYPE_VIDEO_LIBRARY_SPECIFIC_CATEGORY = 264;
    public static final int HISTORY_TYPE_VIDEO_LIBRARY_NETWORKS = 265;
    public static final int HISTORY_TYPE_VIDEO_LIBRARY_SPECIFIC_NETWORK = 272;
    public static final int HISTORY_TYPE_VIDEO_LIBRARY_POPULAR_CONTENT = 273;
    public static final int HISTORY_TYPE_VIDEO_LIBRARY_LATEST_EPISODES = 274;
    public static final int HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_ALL_VIDEOS = 276;
    public static final int HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_ALL_EPISODES = 277;
    public static final int HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_POPULAR_TAB_VIDEOS = 278;
    public static final int HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_POPULAR_TAB_EPISODES = 279;
    public static final int HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_POPULAR_EPISODES = 280;
    public static final int HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_LATEST_EPISODES = 281;
    public static final int HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_SEARCH_RESULTS = 288;
    public static final int HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_PLAYER = 289;

    /**
     * Name of the preferences file and the keys inside it. The category-id and video-id keys are
     * shared by several screen types, so each setter overwrites what the previous screen left
     * there.
     */
    public static final String HISTORY_PREFERENCES_FILE = "HistoryPreferences";
    public static final String HISTORY_PREFERENCES_TYPE = "history_type";
    public static final String HISTORY_PREFERENCES_CHANNEL_ID = "history_channel_id";
    public static final String HISTORY_PREFERENCES_DVR_SELECTED_TAB = "history_dvr_selected_tab";
    public static final String HISTORY_PREFERENCES_DVR_SELECTED_ITEM_ID =
            "history_dvr_selected_item_id";
    public static final String HISTORY_PREFERENCES_VIDEO_LIBRARY_CATEGORY_ID =
            "history_video_library_category_id";
    public static final String HISTORY_PREFERENCES_VIDEO_LIBRARY_VIDEO_ID =
            "history_video_library_video_id";
    public static final String HISTORY_PREFERENCES_VIDEO_LIBRARY_SEARCH_QUERY =
            "history_video_library_search_query";

    /**
     * Set on the first getInstance call and never replaced, so the instance and its hasExecuted
     * flag last as long as the class stays loaded.
     */
    private static History mInstance;
    /**
     * Used both to open the preferences file and to start the restored activity.
     */
    private Context mContext;
    /**
     * Opened lazily by getPreferences and reused afterwards.
     */
    private SharedPreferences mSettings;

    /**
     * Makes redirectHistory act only on its first call for this instance; every later call returns
     * false without reading preferences.
     */
    private boolean hasExecuted = false;


    /**
     * Private, so instances come only from getInstance; preferences are opened on first use, not
     * here.
     */
    private History(Context context) {
        mContext = context;
    }

    /**
     * Synchronized so two threads cannot each create an instance; a context passed after the first
     * call is ignored.
     */
    public static synchronized History getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new History(context);
        }
        return mInstance;
    }

    /**
     * Type-only writers like this leave every other stored key untouched. apply updates the
     * in-memory values at once and writes the file in the background.
     */
    public void setHistoryChannelGuide() {
        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putInt(HISTORY_PREFERENCES_TYPE, HISTORY_TYPE_CHANNEL_GUIDE);
        editor.apply();
    }

    public void setHistoryChannelList() {
        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putInt(HISTORY_PREFERENCES_TYPE, HISTORY_TYPE_CHANNEL_LIST);
        editor.apply();
    }

    public void setHistoryChannelPlayer() {
        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putInt(HISTORY_PREFERENCES_TYPE, HISTORY_TYPE_CHANNEL_PLAYER);
        editor.apply();
    }

    /**
     * Writes only the channel id, not the type, so it can be paired with any of the three channel
     * setters in either order.
     */
    public void setHistoryChannelId(int channelId) {
        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putInt(HISTORY_PREFERENCES_CHANNEL_ID, channelId);
        editor.apply();
    }

    /**
     * Returns 0 when no channel id has been saved.
     */
    public int getHistoryChannelId() {
        return getPreferences().getInt(HISTORY_PREFERENCES_CHANNEL_ID, 0);
    }

    /**
     * Each video-library list screen without an id records only its type code.
     */
    public void setHistoryVideoLibraryTopLevelCategories() {
        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putInt(HISTORY_PREFERENCES_TYPE,
                HISTORY_TYPE_VIDEO_LIBRARY_TOP_LEVEL_CATEGORIES);
        editor.apply();
    }

    /**
     * Type and id go into one editor, so a single apply writes both together.
     */
    public void setHistoryVideoLibrarySpecificCategory(int categoryId) {
        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putInt(HISTORY_PREFERENCES_TYPE,
                HISTORY_TYPE_VIDEO_LIBRARY_SPECIFIC_CATEGORY);
        editor.putInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_CATEGORY_ID, categoryId);
        editor.apply();
    }

    public void setHistoryVideoLibraryNetworks() {
        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putInt(HISTORY_PREFERENCES_TYPE,
                HISTORY_TYPE_VIDEO_LIBRARY_NETWORKS);
        editor.apply();
    }

    /**
     * The network id is written under the category-id key, which is the key the matching case in
     * redirectHistory reads back.
     */
    public void setHistoryVideoLibrarySpecificNetwork(int categoryId) {
        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putInt(HISTORY_PREFERENCES_TYPE,
                HISTORY_TYPE_VIDEO_LIBRARY_SPECIFIC_NETWORK);
        editor.putInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_CATEGORY_ID, categoryId);
        editor.apply();
    }

    public void setHistoryVideoLibraryPopularContent() {
        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putInt(HISTORY_PREFERENCES_TYPE,
                HISTORY_TYPE_VIDEO_LIBRARY_POPULAR_CONTENT);
        editor.apply();
    }

    public void setHistoryVideoLibraryLatestEpisodes() {
        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putInt(HISTORY_PREFERENCES_TYPE,
                HISTORY_TYPE_VIDEO_LIBRARY_LATEST_EPISODES);
        editor.apply();
    }

    /**
     * Stores both the video id and the category id; the restoring case sends the category id as
     * the category extra of VideoDetailsActivity.
     */
    public void setHistoryVideoLibraryVideoDetailsAllVideos(int videoId, int categoryId) {
        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putInt(HISTORY_PREFERENCES_TYPE,
                HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_ALL_VIDEOS);
        editor.putInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_VIDEO_ID, videoId);
        editor.putInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_CATEGORY_ID, categoryId);
        editor.apply();
    }

    /**
     * Uses the same keys as the all-videos setter, but on restore the value saved as categoryId is
     * sent as the network-id extra instead.
     */
    public void setHistoryVideoLibraryVideoDetailsAllEpisodes(int videoId, int categoryId) {
        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putInt(HISTORY_PREFERENCES_TYPE,
                HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_ALL_EPISODES);
        editor.putInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_VIDEO_ID, videoId);
        editor.putInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_CATEGORY_ID, categoryId);
        editor.apply();
    }

    /**
     * Stores the same pair as the all-videos setter; on restore, the popular-tab flag is what sets
     * this type apart.
     */
    public void setHistoryVideoLibraryVideoDetailsPopularTabVideos(int videoId, int categoryId) {
        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putInt(HISTORY_PREFERENCES_TYPE,
                HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_POPULAR_TAB_VIDEOS);
        editor.putInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_VIDEO_ID, videoId);
        editor.putInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_CATEGORY_ID, categoryId);
        editor.apply();
    }

    /**
     * Stores the video id and the category-key value; these are restored as the video id, the
     * network id and the popular-tab flag.
     */
    public void setHistoryVideoLibraryVideoDetailsPopularTabEpisodes(int videoId, int categoryId) {
        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putInt(HISTORY_PREFERENCES_TYPE,
                HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_POPULAR_TAB_EPISODES);
        editor.putInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_VIDEO_ID, videoId);
        editor.putInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_CATEGORY_ID, categoryId);
        editor.apply();
    }

    /**
     * Stores only the video id. Any category id left by an earlier screen stays in the file but is
     * not read for this type.
     */
    public void setHistoryVideoLibraryVideoDetailsPopularEpisodes(int videoId) {
        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putInt(HISTORY_PREFERENCES_TYPE,
                HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_POPULAR_EPISODES);
        editor.putInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_VIDEO_ID, videoId);
        editor.apply();
    }

    /**
     * As with the popular-episodes setter, only the video id is stored; the restore adds the
     * latest-episodes flag.
     */
    public void setHistoryVideoLibraryVideoDetailsLatestEpisodes(int videoId) {
        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putInt(HISTORY_PREFERENCES_TYPE,
                HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_LATEST_EPISODES);
        editor.putInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_VIDEO_ID, videoId);
        editor.apply();
    }

    /**
     * The query is stored as a string beside the video id and restored as the search-query extra.
     */
    public void setHistoryVideoLibraryVideoDetailsSearchResults(int videoId, String searchQuery) {
        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putInt(HISTORY_PREFERENCES_TYPE,
                HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_SEARCH_RESULTS);
        editor.putInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_VIDEO_ID, videoId);
        editor.putString(HISTORY_PREFERENCES_VIDEO_LIBRARY_SEARCH_QUERY, searchQuery);
        editor.apply();
    }

    /**
     * Reuses the video-id key of the details screens; on restore only that id is passed to
     * VideoPlaybackActivity.
     */
    public void setHistoryVideoLibraryPlayer(int videoId) {
        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putInt(HISTORY_PREFERENCES_TYPE, HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_PLAYER);
        editor.putInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_VIDEO_ID, videoId);
        editor.apply();
    }

    /**
     * The tab text is later turned back into a DvrStatus with valueOf, so it must be the exact
     * name of one of its constants.
     */
    public void setHistoryDvrLibrary(String selectedTab) {
        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putInt(HISTORY_PREFERENCES_TYPE, HISTORY_TYPE_DVR);
        editor.putString(HISTORY_PREFERENCES_DVR_SELECTED_TAB, selectedTab);
        editor.apply();
    }

    /**
     * Writes only the item id. The tab from the last setHistoryDvrLibrary call stays stored and is
     * used on restore if this id is not positive.
     */
    public void setHistoryDvrLibraryItemDetails(int selectedItemId) {
        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putInt(HISTORY_PREFERENCES_TYPE, HISTORY_TYPE_DVR_ITEM_DETAILS);
        editor.putInt(HISTORY_PREFERENCES_DVR_SELECTED_ITEM_ID, selectedItemId);
        editor.apply();
    }

    /**
     * Shares the item-id key with the details setter; on restore, the id goes to
     * DvrPlaybackActivity.
     */
    public void setHistoryDvrLibraryPlayer(int itemId) {
        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putInt(HISTORY_PREFERENCES_TYPE, HISTORY_TYPE_DVR_ITEM_PLAYER);
        editor.putInt(HISTORY_PREFERENCES_DVR_SELECTED_ITEM_ID, itemId);
        editor.apply();
    }

    /**
     * Removes only the type key. With it gone, redirectHistory reads 0, matches no case and
     * returns false, while the other keys remain.
     */
    public void clearHistory() {
        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.remove(HISTORY_PREFERENCES_TYPE);
        editor.apply();
    }

    /**
     * Returns true when it started an activity, and false when it already ran for this instance or
     * the stored type is missing or unknown.
     */
    public boolean redirectHistory() {
        // The flag is set before any reading, so a call that finds no history, or that throws,
        // still counts as the one run.
        if (hasExecuted) {
            return false;
        } else {
            hasExecuted = true;
        }

        SharedPreferences preferences = getPreferences();
        // 0 matches no case label, so an empty file falls through to return false.
        int historyType = preferences.getInt(HISTORY_PREFERENCES_TYPE, 0);

        // Each case reads only the keys its setter wrote, builds an explicit Intent for one
        // activity, starts it and returns true.
        switch (historyType) {
            case HISTORY_TYPE_CHANNEL_GUIDE:
                // All three channel cases open ChannelActivity and differ only in which
                // INITIAL_FRAGMENT value they pass.
                Intent channelGuideIntent = new Intent(mContext, ChannelActivity.class);
                channelGuideIntent.putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_GUIDE);
                mContext.startActivity(channelGuideIntent);
                return true;
            case HISTORY_TYPE_CHANNEL_LIST:
                Intent channelListIntent = new Intent(mContext, ChannelActivity.class);
                channelListIntent.putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_LIST);
                mContext.startActivity(channelListIntent);
                return true;
            case HISTORY_TYPE_CHANNEL_PLAYER:
                Intent channelPlayerIntent = new Intent(mContext, ChannelActivity.class);
                channelPlayerIntent.putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_PLAYER);
                mContext.startActivity(channelPlayerIntent);
                return true;
            case HISTORY_TYPE_VIDEO_LIBRARY_TOP_LEVEL_CATEGORIES:
                // List screens without ids are restored with a bare Intent.
                Intent topLevelCategoriesIntent = new Intent(mContext, TopLevelCategoriesActivity.class);
                mContext.startActivity(topLevelCategoriesIntent);
                return true;
            case HISTORY_TYPE_VIDEO_LIBRARY_SPECIFIC_CATEGORY:
                // Falls back to 0 if the category id was never written.
                int categoryId =
                        preferences.getInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_CATEGORY_ID, 0);

                Intent categoryListingIntent = new Intent(mContext, CategoryListingActivity.class);
                categoryListingIntent.putExtra(CategoryListingActivity.EXTRA_CATEGORY_ID, categoryId);
                mContext.startActivity(categoryListingIntent);
                return true;
            case HISTORY_TYPE_VIDEO_LIBRARY_NETWORKS:
                Intent networkIntent = new Intent(mContext, NetworksActivity.class);
                mContext.startActivity(networkIntent);
                return true;
            // This reads the same key as the specific-category case and sends it as "category_id".
            case HISTORY_TYPE_VIDEO_LIBRARY_SPECIFIC_NETWORK:
                int networkId =
                        preferences.getInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_CATEGORY_ID, 0);

                Intent networkListingIntent = new Intent(mContext, NetworkListingActivity.class);
                networkListingIntent.putExtra(NetworkListingActivity.EXTRA_CATEGORY_ID, networkId);
                mContext.startActivity(networkListingIntent);
                return true;
            case HISTORY_TYPE_VIDEO_LIBRARY_POPULAR_CONTENT:
                Intent popularContentIntent = new Intent(mContext, PopularContentActivity.class);
                mContext.startActivity(popularContentIntent);
                return true;
            case HISTORY_TYPE_VIDEO_LIBRARY_LATEST_EPISODES:
                Intent latestEpisodesIntent = new Intent(mContext, LatestEpisodesActivity.class);
                mContext.startActivity(latestEpisodesIntent);
                return true;
            case HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_ALL_VIDEOS:

                // Each details case reads the video id and, where the setter stored one, the
                // category-key value, both defaulting to 0. Only the extra names and flags differ
                // between cases.
                int videoDetailsAllVideosVideoId =
                        preferences.getInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_VIDEO_ID, 0);

                int videoDetailsAllVideosCategoryId =
                        preferences.getInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_CATEGORY_ID, 0);

                Intent videoDetailsAllVideosIntent =
                        new Intent(mContext, VideoDetailsActivity.class);

                videoDetailsAllVideosIntent.putExtra(VideoDetailsActivity.EXTRA_VIDEO_ID, videoDetailsAllVideosVideoId);
                videoDetailsAllVideosIntent.putExtra(VideoDetailsActivity.EXTRA_CATEGORY_ID,
                        videoDetailsAllVideosCategoryId);
                mContext.startActivity(videoDetailsAllVideosIntent);
                return true;
            case HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_ALL_EPISODES:

                int videoDetailsAllEpisodesVideoId =
                        preferences.getInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_VIDEO_ID, 0);

                // Read from the category-id key, as written by the all-episodes setter, and passed
                // on as EXTRA_NETWORK_ID.
                int videoDetailsAllEpisodesNetworkId =
                        preferences.getInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_CATEGORY_ID, 0);

                Intent videoDetailsAllEpisodesIntent =
                        new Intent(mContext, VideoDetailsActivity.class);

                videoDetailsAllEpisodesIntent.putExtra(VideoDetailsActivity.EXTRA_VIDEO_ID, videoDetailsAllEpisodesVideoId);
                videoDetailsAllEpisodesIntent.putExtra(VideoDetailsActivity.EXTRA_NETWORK_ID,
                        videoDetailsAllEpisodesNetworkId);
                mContext.startActivity(videoDetailsAllEpisodesIntent);
                return true;
            case HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_POPULAR_TAB_VIDEOS:

                int videoDetailsPopularTabVideosVideoId =
                        preferences.getInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_VIDEO_ID, 0);

                int videoDetailsPopularTabVideosCategoryId =
                        preferences.getInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_CATEGORY_ID, 0);

                Intent videoDetailsPopularTabVideosIntent =
                        new Intent(mContext, VideoDetailsActivity.class);

                videoDetailsPopularTabVideosIntent.putExtra(VideoDetailsActivity.EXTRA_VIDEO_ID,
                        videoDetailsPopularTabVideosVideoId);
                videoDetailsPopularTabVideosIntent.putExtra(VideoDetailsActivity.EXTRA_CATEGORY_ID,
                        videoDetailsPopularTabVideosCategoryId);
                // This boolean flag marks the popular-tab variant; the videos and episodes tab
                // cases differ only in sending a category or a network extra.
                videoDetailsPopularTabVideosIntent.putExtra(VideoDetailsActivity.EXTRA_POPULAR_TAB, true);
                mContext.startActivity(videoDetailsPopularTabVideosIntent);
                return true;
            case HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_POPULAR_TAB_EPISODES:

                int videoDetailsPopularTabEpisodesVideoId =
                        preferences.getInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_VIDEO_ID, 0);

                int videoDetailsPopularTabEpisodesNetworkId =
                        preferences.getInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_CATEGORY_ID, 0);

                Intent videoDetailsPopularTabEpisodesIntent =
                        new Intent(mContext, VideoDetailsActivity.class);

                videoDetailsPopularTabEpisodesIntent.putExtra(VideoDetailsActivity.EXTRA_VIDEO_ID,
                        videoDetailsPopularTabEpisodesVideoId);
                videoDetailsPopularTabEpisodesIntent.putExtra(VideoDetailsActivity.EXTRA_NETWORK_ID,
                        videoDetailsPopularTabEpisodesNetworkId);
                videoDetailsPopularTabEpisodesIntent.putExtra(VideoDetailsActivity.EXTRA_POPULAR_TAB, true);
                mContext.startActivity(videoDetailsPopularTabEpisodesIntent);
                return true;
            case HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_POPULAR_EPISODES:
                // No category key is read here, because the setter for this type writes none.
                int videoDetailsPopularEpisodesVideoId =
                        preferences.getInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_VIDEO_ID, 0);

                Intent videoDetailsPopularEpisodesIntent =
                        new Intent(mContext, VideoDetailsActivity.class);

                videoDetailsPopularEpisodesIntent
                        .putExtra(VideoDetailsActivity.EXTRA_VIDEO_ID, videoDetailsPopularEpisodesVideoId);
                // Setting EXTRA_POPULAR_EPISODES to true marks this variant; no category or
                // network extra is sent.
                videoDetailsPopularEpisodesIntent.putExtra(VideoDetailsActivity.EXTRA_POPULAR_EPISODES, true);
                mContext.startActivity(videoDetailsPopularEpisodesIntent);
                return true;
            case HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_LATEST_EPISODES:
                int videoDetailsLatestEpisodesVideoId =
                        preferences.getInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_VIDEO_ID, 0);

                Intent videoDetailsLatestEpisodesIntent =
                        new Intent(mContext, VideoDetailsActivity.class);

                videoDetailsLatestEpisodesIntent
                        .putExtra(VideoDetailsActivity.EXTRA_VIDEO_ID, videoDetailsLatestEpisodesVideoId);
                videoDetailsLatestEpisodesIntent.putExtra(VideoDetailsActivity.EXTRA_LATEST_EPISODES, true);
                mContext.startActivity(videoDetailsLatestEpisodesIntent);
                return true;
            case HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_SEARCH_RESULTS:

                int videoDetailsSearchResultsVideoId =
                        preferences.getInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_VIDEO_ID, 0);

                // Falls back to an empty query when none was stored.
                String videoDetailsSearchResultsSearchQuery =
                        preferences.getString(HISTORY_PREFERENCES_VIDEO_LIBRARY_SEARCH_QUERY, "");

                Intent videoDetailsSearchResultsIntent =
                        new Intent(mContext, VideoDetailsActivity.class);

                videoDetailsSearchResultsIntent.putExtra(VideoDetailsActivity.EXTRA_VIDEO_ID,
                        videoDetailsSearchResultsVideoId);
                videoDetailsSearchResultsIntent.putExtra(VideoDetailsActivity.EXTRA_SEARCH_QUERY,
                        videoDetailsSearchResultsSearchQuery);
                mContext.startActivity(videoDetailsSearchResultsIntent);
                return true;
            case HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_PLAYER:
                // Only the video id is needed to restart playback; it is 0 when missing.
                int videoLibraryVideoId =
                        preferences.getInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_VIDEO_ID, 0);

                Intent videoLibraryPlayerIntent =
                        new Intent(mContext, VideoPlaybackActivity.class);

                videoLibraryPlayerIntent.putExtra(VideoPlaybackActivity.ARG_VIDEO_ID, videoLibraryVideoId);
                mContext.startActivity(videoLibraryPlayerIntent);
                return true;
            case HISTORY_TYPE_DVR:
                Intent dvrIntent = new Intent(mContext, DvrLibraryActivity.class);
                // Defaults to READY when no tab was stored; valueOf throws
                // IllegalArgumentException if the stored text names no DvrStatus constant.
                DvrStatus selectedTab = DvrStatus.valueOf(
                        preferences.getString(HISTORY_PREFERENCES_DVR_SELECTED_TAB,
                                DvrStatus.READY.toString()));
                // The enum goes into the Intent as a Serializable extra.
                dvrIntent.putExtra(DvrLibraryActivity.ARG_SELECTED_TAB, selectedTab);
                mContext.startActivity(dvrIntent);
                return true;
            case HISTORY_TYPE_DVR_ITEM_DETAILS:
                Intent dvrItemIntent = new Intent(mContext, DvrLibraryActivity.class);
                int selectedDvrItemId =
                        preferences.getInt(HISTORY_PREFERENCES_DVR_SELECTED_ITEM_ID, 0);

                // An id of 0, which is the default when none was saved, or any negative id means
                // there is no item to open, so the library opens on the stored tab instead.
                if (selectedDvrItemId > 0) {
                    dvrItemIntent.putExtra(DvrLibraryActivity.ARG_SELECTED_ITEM_ID, selectedDvrItemId);
                    mContext.startActivity(dvrItemIntent);
                } else {
                    // The fallback builds a separate Intent and reads the tab the same way as the
                    // HISTORY_TYPE_DVR case, with READY as the default.
                    Intent backupDvrIntent = new Intent(mContext, DvrLibraryActivity.class);
                    DvrStatus backupSelectedTab = DvrStatus.valueOf(
                            preferences.getString(HISTORY_PREFERENCES_DVR_SELECTED_TAB,
                                    DvrStatus.READY.toString()));
                    backupDvrIntent.putExtra(DvrLibraryActivity.ARG_SELECTED_TAB, backupSelectedTab);
                    mContext.startActivity(backupDvrIntent);
                }

                // Returns true on both branches, since either way an activity was started.
                return true;
            case HISTORY_TYPE_DVR_ITEM_PLAYER:
                // Passed on even when it is 0, since this case has no fallback.
                int itemId = preferences.getInt(HISTORY_PREFERENCES_DVR_SELECTED_ITEM_ID, 0);

                Intent dvrLibraryPlayerIntent = new Intent(mContext, DvrPlaybackActivity.class);
                dvrLibraryPlayerIntent.putExtra(DvrPlaybackActivity.ARG_DVR_ITEM_ID, itemId);
                mContext.startActivity(dvrLibraryPlayerIntent);
                return true;
        }

        // Reached for a missing or unrecognised type code.
        return false;
    }

    /**
     * Opened in MODE_PRIVATE on first use and cached in mSettings; all reads and writes go through
     * this one object.
     */
    private SharedPreferences getPreferences() {
        if (mSettings == null) {
            mSettings = mContext.getSharedPreferences(HISTORY_PREFERENCES_FILE, Context.MODE_PRIVATE);
        }

        return mSettings;
    }

    /**
     * Each call returns a fresh editor, so a setter's puts take effect only when it calls apply.
     */
    private SharedPreferences.Editor getPreferencesEditor() {
        return getPreferences().edit();
    }

    /**
     * Kept only in source, so the annotation is gone after compilation; it declares no members.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface HistoryType {
    }
}
