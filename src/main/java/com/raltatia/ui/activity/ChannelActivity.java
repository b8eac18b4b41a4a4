/*
 * Hosts the channel screens in one container: it loads channels from the backend, then shows a
 * channel list, a guide or the player, and sends remote-control keys to whichever of these is
 * visible. Loading is a chain of Volley callbacks. loadChannels fills the shared ChannelProvider
 * with OTT channels or social broadcasts, the OTT path continues with loadRadioChannels, and both
 * end in launchRequestedFragment, which reads the intent to pick the first screen. The loading
 * flags link onStop, which cancels requests still in flight, to onRestart, which sends them again.
 * Channel up/down keys move the provider's current channel on key down, limited by a timer, and
 * the playback fragment switches stream on key up.
 */
package com.raltatia.ui.activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.raltatia.ui.R;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.channel.ChannelListFragment;
import com.raltatia.ui.channel.ChannelMediaPlayer;
import com.raltatia.ui.fragment.ChannelGuideFragment;
import com.raltatia.ui.fragment.ChannelPlaybackFragment;
import com.raltatia.ui.fragment.ErrorFragment;
import com.raltatia.ui.fragment.LoadingFragment;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.listener.OnChannelGuideRequestedListener;
import com.raltatia.ui.listener.OnChannelMediaPlayerRequested;
import com.raltatia.ui.listener.OnChannelNumberRequestedListener;
import com.raltatia.ui.listener.OnChannelSelectedListener;
import com.raltatia.ui.model.Channel;
import com.raltatia.ui.model.ChannelProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its listener methods are the entry points for channel selection, guide display, numeric channel
 * entry and access to the shared media player.
 */
public class ChannelActivity extends NetworkDisconnectedActivity
        implements OnChannelSelectedListener, OnChannelGuideRequestedListener, OnChannelNumberRequestedListener, OnChannelMediaPlayerRequested {

    private static final String TAG = ChannelActivity.class.getName();


    /**
     * Process-wide singleton that the loaders fill. The key handlers, the selection methods and
     * launchRequestedFragment read and move its current channel.
     */
    private final ChannelProvider mChannelProvider = ChannelProvider.getInstance();
    /**
     * Created once in onCreate and reused for every selection. Its isAdded state tells
     * onChannelSelected whether popping the guide has already brought it back.
     */
    private ChannelPlaybackFragment mChannelPlaybackFragment;
    /**
     * Built lazily by getErrorFragment and then reused for every later error, with its title and
     * message overwritten.
     */
    private ErrorFragment mErrorFragment;
    /**
     * Shown first in onCreate. loadRadioChannels changes its text while the second request runs.
     */
    private LoadingFragment mLoadingFragment;
    private Api mApi;
    /**
     * Handed to callers through getChannelMediaPlayer. onStop and onChannelSelected stop its
     * playback.
     */
    private ChannelMediaPlayer mChannelMediaPlayer;

    private boolean mIsCastEnabled;

    /**
     * Only the most recent throttle timer is kept. changeChannel cancels the previous one before
     * scheduling a new one, and onDestroy cancels the last.
     */
    private Timer mChangeChannelTimer;
    // Written by the throttle timer's own thread and read on the main thread.
    private volatile boolean mChangeChannelAllowed = true;
    /**
     * These flags are set while a request is in flight and cleared in its success callback. onStop
     * reads them to cancel the matching Api requests, and onRestart to send them again.
     */
    boolean mOttChannelsLoading = false;
    boolean mSocialBroadcastsLoading = false;
    boolean mRadioChannelsLoading = false;
    /**
     * True for any channel type extra other than EXTRA_CHANNEL_TYPE_OTT, unknown values included.
     * It chooses the request in loadChannels, whether radio channels follow, and which list and
     * guide variants are created.
     */
    boolean mSocialBroadcasts;

    public static final String EXTRA_CHANNEL_TYPE = "channel_type";
    public static final String EXTRA_CHANNEL_ID = "channel_id";
    /**
     * EXTRA_CHANNEL_TYPE_OTT and INITIAL_FRAGMENT_CHANNEL_LIST share the value 0x101, but each is
     * read from its own extra key, so the two never meet.
     */
    public static final int EXTRA_CHANNEL_TYPE_OTT = 0x101;
    public static final int EXTRA_CHANNEL_TYPE_SOCIAL_BROADCASTS = 0x102;
    /**
     * Selects the first screen in launchRequestedFragment. When the extra is missing, the channel
     * list is shown.
     */
    public static final String INITIAL_FRAGMENT = "INITIAL_FRAGMENT";
    public static final int INITIAL_FRAGMENT_CHANNEL_LIST = 0x101;
    public static final int INITIAL_FRAGMENT_CHANNEL_GUIDE = 0x102;
    public static final int INITIAL_FRAGMENT_CHANNEL_PLAYER = 0x103;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsCastEnabled = false;

        setContentView(R.layout.activity_channels);

        mApi = Api.getInstance(getApplicationContext());
        mChannelMediaPlayer = new ChannelMediaPlayer(this);

        mLoadingFragment = LoadingFragment.newInstance(getResources().getString(R.string.loading_channels_list));
        mChannelPlaybackFragment = new ChannelPlaybackFragment();

        // On a recreate the fragment manager restores the previous screen by itself, so the
        // loading screen is placed only on a fresh start. Loading still runs on both paths.
        if(savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.container, mLoadingFragment);
            fragmentTransaction.commit();
        }

        // Get the channels
        int extraChannelType = getIntent().getIntExtra(EXTRA_CHANNEL_TYPE, EXTRA_CHANNEL_TYPE_OTT);
        mSocialBroadcasts = (extraChannelType != EXTRA_CHANNEL_TYPE_OTT);
        // loadChannels clears the provider first, so a recreated activity does not add channels
        // twice.
        loadChannels(mSocialBroadcasts);
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (mIsCastEnabled) {
            try {
                VideoCastManager castManager = VideoCastManager.getInstance();
                castManager.incrementUiCounter();
            } catch (IllegalStateException e) {
                // Cast manager has not been initialized yet
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mIsCastEnabled) {
            try {
                VideoCastManager castManager = VideoCastManager.getInstance();
                castManager.decrementUiCounter();
            } catch (IllegalStateException e) {
                // Cast manager has not been initialized yet
            }
        }
    }


    @Override
    protected void onStop() {
        super.onStop();

        // Playback stops whenever the activity is no longer visible. Pending channel requests are
        // cancelled, so their callbacks do not replace fragments after the activity has stopped;
        // onRestart sends them again.
        mChannelMediaPlayer.stopPlayback();
        // Each request kind is cancelled by its own tag, and only while its flag shows that it is
        // still in flight.
        if(mOttChannelsLoading) {
            mApi.cancelAll("Api:getOTTChannels");
        }

        if(mSocialBroadcastsLoading) {
            mApi.cancelAll("Api:getSocialBroadcasts");
        }

        if(mRadioChannelsLoading) {
            mApi.cancelAll("Api:getRadioChannels");
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // The loads that onStop cancelled start again, so the loading screen gets its channels.
        if(mOttChannelsLoading || mSocialBroadcastsLoading) {
            loadChannels(mSocialBroadcasts);
        }
        else if(mRadioChannelsLoading) {
            loadRadioChannels();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The last throttle timer's thread ends with the activity.
        if(mChangeChannelTimer != null) {
            mChangeChannelTimer.cancel();
        }
    }

    /**
     * Selecting from a list or guide keeps a way back by default.
     */
    @Override
    public void onChannelSelected(Channel channel) {
        onChannelSelected(channel, true);
    }

    /**
     * TV Everywhere and Sling channels are handed to Utils to launch outside, and are neither
     * recorded in history nor made current. Every other channel becomes current, and the playback
     * fragment is brought into the container.
     */
    @Override
    public void onChannelSelected(Channel channel, boolean addToBackstack) {
        if(channel.isTvEverywhere()) {
            Utils.launchTvEverywhereChannel(this, channel);
        }
        else if(channel.isSling()) {
            Utils.launchSlingChannel(this, channel);
        }
        else {
            // Store history and set current
            History.getInstance(this).setHistoryChannelId(channel.getId());
            mChannelProvider.setCurrent(channel);

            // Stop playback if another stream was playing
            Uri previousUri = mChannelMediaPlayer.getUri();
            // Playback is kept only when Utils.isPreviousUri reports that the player's current Uri
            // already belongs to this channel, so reselecting the playing channel does not restart
            // its stream.
            if(!Utils.isPreviousUri(previousUri, channel)) {
                mChannelMediaPlayer.stopPlayback();
            }

            FragmentManager fragmentManager = getSupportFragmentManager();
            // A guide opened over another screen leaves by its own back stack entry, so Back never
            // adds a screen that is showing already. When that screen was playback, it shows again.
            if(fragmentManager.popBackStackImmediate("channel_guide_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    && mChannelPlaybackFragment.isAdded()) {
                return;
            }
            // Reached when no guide entry was stacked, or when popping it did not bring back the
            // playback fragment, for example a guide that was opened over the channel list.
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container, mChannelPlaybackFragment, "channel_playback_fragment");
            // Example: from the channel list, which is the root and has no entries, the count is
            // 0, so an entry is added and Back returns to the list. From a screen reached through
            // an existing entry, nothing more is added.
            if(addToBackstack && getSupportFragmentManager().getBackStackEntryCount() == 0) {
                // The root fragment is not in the backstack, so keep a way back to it
                fragmentTransaction.addToBackStack(null);
            }
            fragmentTransaction.commit();
        }
    }

    /**
     * Opens the guide only when it is not already showing. It always uses the named back stack
     * entry that onChannelSelected pops.
     */
    @Override
    public void onChannelGuideRequested() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("channel_guide_fragment");
        if(fragment == null || !fragment.isVisible()) {
            ChannelGuideFragment channelGuideFragment = ChannelGuideFragment.newInstance(mSocialBroadcasts);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction ;
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container, channelGuideFragment, "channel_guide_fragment");
            fragmentTransaction.addToBackStack("channel_guide_fragment");
            fragmentTransaction.commit();
        }
    }

    /**
     * Unlike onChannelSelected, this leaves the fragment stack as it is. An ordinary channel
     * becomes current and the playback fragment is told to switch, while TV Everywhere and Sling
     * channels launch outside.
     */
    @Override
    public void onChannelNumberRequested(int channelNumber) {
        Channel channel = mChannelProvider.getByNumber(channelNumber);
        if(channel.isTvEverywhere()) {
            Utils.launchTvEverywhereChannel(this, channel);
        }
        else if(channel.isSling()) {
            Utils.launchSlingChannel(this, channel);
        }
        else {
            // Store history and set current
            History.getInstance(this).setHistoryChannelId(channel.getId());
            mChannelProvider.setCurrent(channel);
            mChannelPlaybackFragment.changeChannel();
        }
    }

    @Override
    public ChannelMediaPlayer getChannelMediaPlayer() {
        return mChannelMediaPlayer;
    }

    /**
     * Releasing a key ends the throttle early, so the next press changes channel at once. The
     * playback fragment then switches to whatever channel the key-down presses left current.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Channel changes are applied when the channel key is released
        mChangeChannelAllowed = true;
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("channel_playback_fragment");
        if(fragment != null && fragment.isVisible()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP: // arrow up
                case KeyEvent.KEYCODE_DPAD_DOWN: // arrow down
                case KeyEvent.KEYCODE_CHANNEL_DOWN: // Channel down
                case KeyEvent.KEYCODE_CHANNEL_UP: // Channel up
                case KeyEvent.KEYCODE_PAGE_UP: // Page up
                case KeyEvent.KEYCODE_PAGE_DOWN: // Page down
                    // Key down only moved the provider's current channel and showed its info. The
                    // stream switch happens here, once per release.
                    mChannelPlaybackFragment.changeChannel();
                    break;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Keys handled here return true, the starting value of superHandled. Only keys that fall
     * through to super.onKeyDown return its answer. The guide key works as a toggle; other keys go
     * first to a visible playback fragment and then to a visible guide.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean superHandled = true;

        Log.d(TAG, event.toString());

        // The label lets the inner switches leave the whole dispatch, which skips the guide checks
        // and the call to super.
        keySwitch:
        switch (keyCode) {
            case KeyEvent.KEYCODE_GUIDE:
            case KeyEvent.KEYCODE_BUTTON_7:
                // With no channels loaded the guide cannot open, so this case falls through to
                // default.
                if(mChannelProvider.getSize() > 0) {
                    Fragment fragment;
                    fragment = getSupportFragmentManager().findFragmentByTag("channel_guide_fragment");
                    if (fragment == null || !fragment.isVisible()) {
                        ChannelGuideFragment channelGuideFragment = ChannelGuideFragment.newInstance(mSocialBroadcasts);
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction ;
                        fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.replace(R.id.container, channelGuideFragment, "channel_guide_fragment");
                        fragmentTransaction.addToBackStack("channel_guide_fragment");
                        fragmentTransaction.commit();
                    }

                    // fragment was looked up before the commit above, so this tests the state at
                    // the moment of the key press. A hidden guide is opened; a shown guide returns
                    // to playback of the current channel. One press never does both.
                    if(fragment != null && fragment.isVisible()) {
                        Channel channel = mChannelProvider.getCurrent();
                        onChannelSelected(channel);
                    }
                    break;
                }
                // Without channels the key is handled like any other key
            default:
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("channel_playback_fragment");
                if(fragment != null && fragment.isVisible()) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_NOTIFICATION:
                            mChannelPlaybackFragment.showChannelInfo();
                            break keySwitch;
                        case KeyEvent.KEYCODE_0:
                            mChannelPlaybackFragment.handleDigit(0);
                            break keySwitch;
                        case KeyEvent.KEYCODE_1:
                            mChannelPlaybackFragment.handleDigit(1);
                            break keySwitch;
                        case KeyEvent.KEYCODE_2:
                            mChannelPlaybackFragment.handleDigit(2);
                            break keySwitch;
                        case KeyEvent.KEYCODE_3:
                            mChannelPlaybackFragment.handleDigit(3);
                            break keySwitch;
                        case KeyEvent.KEYCODE_4:
                            mChannelPlaybackFragment.handleDigit(4);
                            break keySwitch;
                        case KeyEvent.KEYCODE_5:
                            mChannelPlaybackFragment.handleDigit(5);
                            break keySwitch;
                        case KeyEvent.KEYCODE_6:
                            mChannelPlaybackFragment.handleDigit(6);
                            break keySwitch;
                        case KeyEvent.KEYCODE_7:
                            mChannelPlaybackFragment.handleDigit(7);
                            break keySwitch;
                        case KeyEvent.KEYCODE_8:
                            mChannelPlaybackFragment.handleDigit(8);
                            break keySwitch;
                        case KeyEvent.KEYCODE_9:
                            mChannelPlaybackFragment.handleDigit(9);
                            break keySwitch;
                        case KeyEvent.KEYCODE_DPAD_UP: // arrow up
                        case KeyEvent.KEYCODE_PAGE_UP: // Page up
                        case KeyEvent.KEYCODE_CHANNEL_UP: // Channel up
                            // next() and previous() give the neighbouring channel. Outside
                            // channels launch at once, while ordinary ones go through the throttle
                            // in changeChannel.
                            Channel channel = mChannelProvider.next();
                            if(channel.isTvEverywhere()) {
                                Utils.launchTvEverywhereChannel(this, channel);
                            }
                            else if(channel.isSling()) {
                                Utils.launchSlingChannel(this, channel);
                            }
                            else {
                                changeChannel(channel);
                            }
                            break keySwitch;
                        case KeyEvent.KEYCODE_DPAD_DOWN: // arrow down
                        case KeyEvent.KEYCODE_PAGE_DOWN: // Page down
                        case KeyEvent.KEYCODE_CHANNEL_DOWN: // Channel down
                            channel = mChannelProvider.previous();
                            if(channel.isTvEverywhere()) {
                                Utils.launchTvEverywhereChannel(this, channel);
                            }
                            else if(channel.isSling()) {
                                Utils.launchSlingChannel(this, channel);
                            }
                            else {
                                changeChannel(channel);
                            }
                            break keySwitch;
                    }
                }

                // Reached when the playback fragment is not visible or did not use the key. Digits
                // and the page keys go to the guide; every other key, the arrows included, falls
                // to super.
                ChannelGuideFragment channelGuideFragment = (ChannelGuideFragment) getSupportFragmentManager().findFragmentByTag("channel_guide_fragment");
                if(channelGuideFragment != null && channelGuideFragment.isVisible()) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_0:
                            channelGuideFragment.handleDigit(0);
                            break keySwitch;
                        case KeyEvent.KEYCODE_1:
                            channelGuideFragment.handleDigit(1);
                            break keySwitch;
                        case KeyEvent.KEYCODE_2:
                            channelGuideFragment.handleDigit(2);
                            break keySwitch;
                        case KeyEvent.KEYCODE_3:
                            channelGuideFragment.handleDigit(3);
                            break keySwitch;
                        case KeyEvent.KEYCODE_4:
                            channelGuideFragment.handleDigit(4);
                            break keySwitch;
                        case KeyEvent.KEYCODE_5:
                            channelGuideFragment.handleDigit(5);
                            break keySwitch;
                        case KeyEvent.KEYCODE_6:
                            channelGuideFragment.handleDigit(6);
                            break keySwitch;
                        case KeyEvent.KEYCODE_7:
                            channelGuideFragment.handleDigit(7);
                            break keySwitch;
                        case KeyEvent.KEYCODE_8:
                            channelGuideFragment.handleDigit(8);
                            break keySwitch;
                        case KeyEvent.KEYCODE_9:
                            channelGuideFragment.handleDigit(9);
                            break keySwitch;
                        case KeyEvent.KEYCODE_PAGE_UP: // Page up
                            channelGuideFragment.moveChannelPageUp();
                            break keySwitch;
                        case KeyEvent.KEYCODE_PAGE_DOWN: // Page down
                            channelGuideFragment.moveChannelPageDown();
                            break keySwitch;
                    }
                }

                // Every key not consumed above ends here, including the guide keys when no
                // channels are loaded.
                superHandled = super.onKeyDown(keyCode, event);
                break;
        }
        return superHandled;
    }

    /**
     * Limits channel stepping. The first press is applied at once (history, current channel, info
     * overlay); later presses are ignored until onKeyUp runs or 250 ms pass. Example: a held key
     * repeating every 100 ms changes channel at 0, 300 and 600 ms. Nothing here switches the
     * stream; onKeyUp does that.
     */
    private void changeChannel(Channel channel) {
        if(mChangeChannelAllowed) {
            History.getInstance(ChannelActivity.this).setHistoryChannelId(channel.getId());
            mChannelProvider.setCurrent(channel);
            mChannelPlaybackFragment.showChannelInfo(true);

            mChangeChannelAllowed = false;
            // Cancelling the previous timer keeps a single timer thread alive. A new Timer is
            // needed because a cancelled java.util.Timer cannot schedule again.
            if(mChangeChannelTimer != null) {
                mChangeChannelTimer.cancel();
                mChangeChannelTimer = null;
            }

            mChangeChannelTimer = new Timer();
            mChangeChannelTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mChangeChannelAllowed = true;
                }
            }, 250);
        }
    }

    /**
     * When the guide is showing, closePopup gets the first chance. A true result means it used the
     * press; only otherwise does normal back navigation run.
     */
    @Override
    public void onBackPressed() {
        ChannelGuideFragment channelGuide = (ChannelGuideFragment)getSupportFragmentManager().findFragmentByTag("channel_guide_fragment");
        if(channelGuide != null && channelGuide.isVisible()) {
            if(!channelGuide.closePopup()) {
                super.onBackPressed();
            }
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Example: a JSON failure after an earlier server error reuses the same instance, replacing
     * its title and message instead of creating a second fragment.
     */
    private ErrorFragment getErrorFragment(String title, CharSequence message) {
        if(mErrorFragment == null) {
            mErrorFragment = ErrorFragment.newInstance(title, message);
        }
        else {
            mErrorFragment.setTitle(title);
            mErrorFragment.setMessage(message);
        }

        return mErrorFragment;
    }

    /**
     * executePendingTransactions attaches the fragment before this returns, so it is in place when
     * each caller calls setButtonDefaultAction right afterwards.
     */
    private void showErrorFragment(ErrorFragment errorFragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, errorFragment);
        fragmentTransaction.commit();
        fragmentManager.executePendingTransactions();
    }

    /**
     * Requests OTT channels, or social broadcasts when socialBroadcasts is true, and fills the
     * provider with them, grouped by category name. The flag for the request kind is set before
     * sending and cleared only in the success callback. An error therefore leaves it set, and a
     * later onRestart sends the request again.
     */
    private void loadChannels(final boolean socialBroadcasts) {
        // Clearing first keeps a reload from onCreate or onRestart from duplicating channels.
        mChannelProvider.clear();

        if(socialBroadcasts) {
            mSocialBroadcastsLoading = true;
        }
        else {
            mOttChannelsLoading = true;
        }

        mApi.getChannels(socialBroadcasts, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if(socialBroadcasts) {
                    mSocialBroadcastsLoading = false;
                }
                else {
                    mOttChannelsLoading = false;
                }

                // Channels are put into the map that getCategories returns, one list per category
                // name.
                Map<String, ArrayList<Channel>> categories = mChannelProvider.getCategories();

                try {
                    // A body whose status is not 200 is shown as an error titled from its status
                    // and title, with reason as the message. For example, status 403 with title
                    // Forbidden gives the title "403. Forbidden".
                    if(response.getInt("status") != 200) {
                        ErrorFragment errorFragment = getErrorFragment(response.getString("status") + ". " + response.getString("title"), response.getString("reason"));
                        showErrorFragment(errorFragment);
                        errorFragment.setButtonDefaultAction();
                        return;
                    }

                    JSONArray jsonChannels = response.getJSONArray("channels");
                    for(int i = 0 ; i < jsonChannels.length() ; i++) {
                        JSONObject jsonChannel = jsonChannels.getJSONObject(i);

                        // category.name, name, id and img.medium are required. If any is missing,
                        // getJSONObject or getString throws and the whole load ends on the JSON
                        // error screen, while channels added before it stay in the provider.
                        String jsonCategory = jsonChannel.getJSONObject("category").getString("name");

                        int channelNumber;
                        // A channel without a numeric stb_number takes its id as its number. For
                        // example, an entry with id 42 and no stb_number becomes channel 42.
                        try {
                            channelNumber = jsonChannel.getInt("stb_number");
                        }
                        catch (JSONException e) {
                            channelNumber = jsonChannel.getInt("id");
                        }

                        Channel channel = new Channel(channelNumber, jsonChannel.getString("name"));

                        channel.setId(jsonChannel.getInt("id"));
                        channel.setImageUrl(jsonChannel.getJSONObject("img").getString("medium"));

                        // Only the two named types mark a channel as external. Any other
                        // channel_type leaves it a regular channel that plays here.
                        if(jsonChannel.has("channel_type")) {
                            String channelType = jsonChannel.getString("channel_type");
                            if(channelType.equals("tveverywhere_channel")) {
                                channel.setIsTvEverywhere(true);
                                if(jsonChannel.has("tve_url")) {
                                    channel.setTveUrl(jsonChannel.getString("tve_url"));
                                }
                                if(jsonChannel.has("tve_program_id")) {
                                    channel.setTveProgramId(jsonChannel.getString("tve_program_id"));
                                }
                            }
                            else if(channelType.equals("sling_channel")) {
                                channel.setIsSling(true);
                            }
                        }

                        // Each of these flags is set only when its key is present, so a missing
                        // key leaves the Channel's own default.
                        if(jsonChannel.has("is_hd")) {
                            channel.setIsHd(jsonChannel.getBoolean("is_hd"));
                        }

                        if(jsonChannel.has("is_adult")) {
                            channel.setIsAdult(jsonChannel.getBoolean("is_adult"));
                        }

                        if(jsonChannel.has("is_catchup_tv")) {
                            channel.setIsCatchUpTv(jsonChannel.getBoolean("is_catchup_tv"));
                        }

                        if(jsonChannel.has("is_premium")) {
                            channel.setIsPremium(jsonChannel.getBoolean("is_premium"));
                        }

                        if(jsonChannel.has("is_omniverse")) {
                            channel.setOmniverse(jsonChannel.getBoolean("is_omniverse"));
                        }

                        if(jsonChannel.has("dvr")) {
                            channel.setDvr(jsonChannel.getBoolean("dvr"));
                        }

                        mChannelProvider.add(channel);

                        // The first channel of a category creates its list and later ones are
                        // appended, so the order within a category follows the response.
                        ArrayList<Channel> categoryChannels = categories.get(jsonCategory);
                        if(categoryChannels == null) {
                            categoryChannels = new ArrayList<>();
                            categoryChannels.add(channel);
                            categories.put(jsonCategory, categoryChannels);
                        }
                        else {
                            categoryChannels.add(channel);
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                    ErrorFragment errorFragment = getErrorFragment(getResources().getString(R.string.json_error_title), getResources().getString(R.string.json_error_message));
                    showErrorFragment(errorFragment);
                    errorFragment.setButtonDefaultAction();
                    return;
                }

                // Reads the field rather than the parameter; the two hold the same value on every
                // call in this class. OTT channels continue with the radio request, and social
                // broadcasts go straight to the first screen.
                if(mSocialBroadcasts) {
                    launchRequestedFragment();
                }
                else {
                    loadRadioChannels();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
                ErrorFragment errorFragment = getErrorFragment(getResources().getString(R.string.communication_error_title), getResources().getString(R.string.communication_error_details));
                showErrorFragment(errorFragment);
                errorFragment.setButtonDefaultAction();
            }
        });
    }


    /**
     * Second step of the OTT load. It appends radio stations, marked as radio and grouped by genre
     * name, to the channels already in the provider, then sorts everything by number and shows the
     * first screen. It does not clear the provider, which lets onRestart resume here without
     * reloading the OTT list.
     */
    private void loadRadioChannels() {
        mRadioChannelsLoading = true;
        mLoadingFragment.setMessage(getResources().getString(R.string.loading_radio_channels_list));

        mApi.getRadioChannels(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mRadioChannelsLoading = false;

                Map<String, ArrayList<Channel>> genres = mChannelProvider.getGenres();

                try {
                    if(response.getInt("status") != 200) {
                        ErrorFragment errorFragment = getErrorFragment(response.getString("status") + ". " + response.getString("title"), response.getString("reason"));
                        showErrorFragment(errorFragment);
                        errorFragment.setButtonDefaultAction();
                        return;
                    }

                    // genre.name, name, id and img.large are required for each radio. The
                    // stb_number-to-id fallback and the failure handling are the same as in the
                    // channel loop.
                    JSONArray jsonRadios = response.getJSONArray("radios");
                    for(int i = 0 ; i < jsonRadios.length() ; i++) {
                        JSONObject jsonRadio = jsonRadios.getJSONObject(i);

                        String jsonGenre = jsonRadio.getJSONObject("genre").getString("name");

                        int radioNumber;
                        try {
                            radioNumber = jsonRadio.getInt("stb_number");
                        }
                        catch (JSONException e) {
                            radioNumber = jsonRadio.getInt("id");
                        }

                        Channel channel = new Channel(radioNumber, jsonRadio.getString("name"));
                        channel.setIsRadio(true);
                        channel.setId(jsonRadio.getInt("id"));
                        channel.setImageUrl(jsonRadio.getJSONObject("img").getString("large"));
                        channel.setGenre(jsonGenre);

                        mChannelProvider.add(channel);

                        ArrayList<Channel> genreChannels = genres.get(jsonGenre);
                        if(genreChannels == null) {
                            genreChannels = new ArrayList<Channel>();
                            genreChannels.add(channel);
                            genres.put(jsonGenre, genreChannels);
                        }
                        else {
                            genreChannels.add(channel);
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                    ErrorFragment errorFragment = getErrorFragment(getResources().getString(R.string.json_error_title), getResources().getString(R.string.json_error_message));
                    showErrorFragment(errorFragment);
                    errorFragment.setButtonDefaultAction();
                    return;
                }

                // Sorts the list that getChannels returns into ascending number order, mixing
                // radios with TV channels. For example, numbers 12 and 5 compare as 12 - 5 = 7, so
                // 5 comes first. The social broadcast path skips this step.
                List<Channel> channels = mChannelProvider.getChannels();
                Collections.sort(channels, new Comparator<Channel>() {
                    @Override
                    public int compare(Channel channel1, Channel channel2) {
                        return channel1.getNumber() - channel2.getNumber();
                    }

                });
                launchRequestedFragment();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
                ErrorFragment errorFragment = getErrorFragment(getResources().getString(R.string.communication_error_title), getResources().getString(R.string.communication_error_details));
                showErrorFragment(errorFragment);
                errorFragment.setButtonDefaultAction();
            }
        });
    }

    /**
     * Final step of every successful load. An empty provider shows an error titled for the channel
     * type, with an empty message. Otherwise the current channel is set from history and then, if
     * requested, from EXTRA_CHANNEL_ID, and the screen named by INITIAL_FRAGMENT replaces the
     * loading screen.
     */
    private void launchRequestedFragment() {
        if(ChannelProvider.getInstance().getSize() == 0) {
            String title;
            if(mSocialBroadcasts) {
                title = getString(R.string.no_social_broadcasts_available);
            }
            else {
                title = getString(R.string.no_ott_channels_available);
            }

            ErrorFragment errorFragment = getErrorFragment(title, "");
            showErrorFragment(errorFragment);
            errorFragment.setButtonDefaultAction();
        }
        else {
            // Get history
            int channelId = History.getInstance(ChannelActivity.this).getHistoryChannelId();

            // Restore the last watched channel
            if(channelId > 0) {
                // setCurrentById signals an unknown id with IndexOutOfBoundsException. Here it is
                // only logged, and the requested screen still opens.
                try {
                    ChannelProvider.getInstance().setCurrentById(channelId);
                }
                catch (IndexOutOfBoundsException e) {
                    Log.e(TAG, "Could not set previously stored channel ID " + channelId + ", defaulting to first channel");
                }
            }

            int initialFragment = getIntent().getIntExtra(INITIAL_FRAGMENT, INITIAL_FRAGMENT_CHANNEL_LIST);
            switch(initialFragment) {
                // The list is the root screen: untagged and with no back stack entry, so Back from
                // it leaves the activity.
                case INITIAL_FRAGMENT_CHANNEL_LIST:
                    // Display channel list
                    ChannelListFragment channelListFragment = ChannelListFragment.newInstance(mSocialBroadcasts);
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.container, channelListFragment);
                    fragmentTransaction.commit();
                    break;
                case INITIAL_FRAGMENT_CHANNEL_GUIDE:
                    // Set requested channel ID, if it has been requested (otherwise, defaults to history or first one)
                    int requestedChannelIdForGuide = getIntent().getIntExtra(EXTRA_CHANNEL_ID, 0);
                    // Applied after the history id, so a requested id wins. A value of 0 or a
                    // missing extra keeps the choice made from history.
                    if(requestedChannelIdForGuide > 0) {
                        try {
                            ChannelProvider.getInstance().setCurrentById(requestedChannelIdForGuide);
                        }
                        catch (IndexOutOfBoundsException e) {
                            Log.e(TAG, "Could not set initial channel ID " + requestedChannelIdForGuide + ", defaulting to first channel");
                        }
                    }

                    // Display channel guide
                    ChannelGuideFragment channelGuideFragment = ChannelGuideFragment.newInstance(mSocialBroadcasts);
                    FragmentManager guideFragmentManager = getSupportFragmentManager();
                    FragmentTransaction guideFragmentTransaction = guideFragmentManager.beginTransaction();
                    // Tagged so key handling can find it, but with no back stack entry, so it is
                    // the root here. A later onChannelSelected then finds no named entry to pop
                    // and adds one for the player, so Back returns to this guide.
                    guideFragmentTransaction.replace(R.id.container, channelGuideFragment, "channel_guide_fragment");
                    guideFragmentTransaction.commit();
                    break;
                case INITIAL_FRAGMENT_CHANNEL_PLAYER:
                    // Set requested channel ID, if it has been requested (otherwise, defaults to history or first one)
                    int requestedChannelIdForPlayer = getIntent().getIntExtra(EXTRA_CHANNEL_ID, 0);
                    if(requestedChannelIdForPlayer > 0) {
                        try {
                            ChannelProvider.getInstance().setCurrentById(requestedChannelIdForPlayer);
                        }
                        catch (IndexOutOfBoundsException e) {
                            Log.e(TAG, "Could not set initial channel ID " + requestedChannelIdForPlayer + ", defaulting to first channel");
                        }
                    }

                    // Display channel player
                    Channel channel = ChannelProvider.getInstance().getCurrent();
                    // false keeps the player as the root, with no entry to go back to. If the
                    // current channel is TV Everywhere or Sling, it is launched outside instead of
                    // played here.
                    onChannelSelected(channel, false);
                    break;
            }
        }
    }

    public interface OnLoadCompleteListener {
        public void onLoaded();
    }
}
