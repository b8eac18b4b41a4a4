/*
 * Home screen activity that shows a horizontal main menu, a rotating recommendation card over a
 * cover image, and a small weather widget fed by a cursor loader. onCreate wires the views, the
 * one-row focus-aware menu layout and, when online, the auto-update check. onResume registers the
 * weather and connectivity broadcast receivers and branches on connectivity. The online path
 * fetches settings and then builds the menu, starts recommendation rotation and weather setup, and
 * registers for GCM. The offline path shows a connecting overlay with a 30 second timeout until
 * the connectivity receiver switches to the online path; onPause unregisters the receivers and
 * cancels both timers.
 */
package com.raltatia.ui.welcome;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.github.snowdream.android.app.AbstractUpdateListener;
import com.github.snowdream.android.app.DownloadTask;
import com.github.snowdream.android.app.UpdateFormat;
import com.github.snowdream.android.app.UpdateInfo;
import com.github.snowdream.android.app.UpdateManager;
import com.github.snowdream.android.app.UpdateOptions;
import com.github.snowdream.android.app.UpdatePeriod;
import com.raltatia.ui.R;
import com.raltatia.ui.activity.AccountActivity;
import com.raltatia.ui.activity.ChannelActivity;
import com.raltatia.ui.activity.LoginActivity;
import com.raltatia.ui.activity.NetworkDisconnectedActivity;
import com.raltatia.ui.activity.NoNetworkActivity;
import com.raltatia.ui.application.MyApplication;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.backend.Recommendations;
import com.raltatia.ui.gcm.RegistrationIntentService;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.model.Recommendation;
import com.raltatia.ui.notify.DeviceNotifier;
import com.raltatia.ui.notify.PlaybackTimer;
import com.raltatia.ui.receiver.ConnectivityActionReceiver;
import com.raltatia.ui.speedtest.SpeedTestActivity;
import com.raltatia.ui.video.CategoryListingActivity;
import com.raltatia.ui.video.NetworkListingActivity;
import com.raltatia.ui.video.TopLevelCategoriesActivity;
import com.raltatia.ui.video.VideoPlaybackActivity;
import com.raltatia.ui.weather.WeatherContract;
import com.raltatia.ui.weather.WeatherSyncAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own loader callback, so the weather query built in onCreateLoader and the row read
 * in onLoadFinished stay here. Both restartLoader calls in this class use id 0, and onCreateLoader
 * ignores the id, so each restart replaces the one weather query with a fresh one.
 */
public class WelcomeActivity extends NetworkDisconnectedActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    // For the weather view we're showing only a small subset of the stored data.
    // Specify the columns we need.
    private static final String[] WEATHER_DETAIL_COLUMNS = {
            "max",
            "weather_id",
            "city_name",
            "country_code",
    };

    // These indices are tied to WEATHER_DETAIL_COLUMNS.  If WEATHER_DETAIL_COLUMNS changes, these
    // must change.
    public static final int COL_WEATHER_MAX_TEMP = 0;
    public static final int COL_WEATHER_CONDITION_ID = 1;
    public static final int COL_LOCATION_CITY_NAME = 2;
    public static final int COL_LOCATION_COUNTRY_CODE = 3;

    private static final String TAG = WelcomeActivity.class.getName();

    /**
     * Weather widget views. onLoadFinished sets them visible once a weather row exists; without a
     * row only the location view can be filled, from the cached location string.
     */
    private TextView mHighTempView;
    private TextView mWeatherIcon;
    private View mWeatherDelimiter;
    private TextView mLocationView;

    /**
     * Shared Api instance taken in onCreate. It answers login state and auth-key changes and
     * issues the settings and location requests.
     */
    private Api mApi;
    /**
     * Starts with an empty list in onCreate; setupMainMenu hands it the full item list each time
     * the online path runs.
     */
    private MainMenuAdapter mAdapter;
    private LinearLayout mRecommendation;
    private TextView mRecommendationTextLarge;
    private TextView mRecommendationTextSmall;
    private ImageView mRecommendationTextIcon;
    /**
     * Also the target of FOCUS_UP from the menu, and only while it is shown, so a hidden button is
     * never focused.
     */
    private LinearLayout mRecommendationButton;
    private RecyclerView mMainMenu;
    private ImageView mCoverImage;
    private FrameLayout mArrowLeft;
    private FrameLayout mArrowRight;
    /**
     * Connecting overlay and main content are always toggled in opposite directions: one is
     * VISIBLE while the other is GONE.
     */
    private FrameLayout mConnectingToNetwork;
    private RelativeLayout mMainContent;
    /**
     * Non-null only while a no-network timeout is pending; cancelConnectingToNetworkTimer nulls it
     * so a new one can be scheduled.
     */
    private Timer mConnectingToNetworkTimer;
    /**
     * Created in onCreate and cancelled in onPause. Each recommendation refresh replaces it,
     * because a cancelled Timer rejects new tasks.
     */
    private Timer mRecommendationsTimer;
    /**
     * Glide request manager bound to this activity. It loads both the cover image and the
     * recommendation text icon.
     */
    private RequestManager mGlide;

    // The previously selected menu item, reset when another item gets selected in touch mode.
    private View mPreviousMenuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be inflated before any findViewById call below, or each lookup would
        // return null.
        setContentView(R.layout.activity_welcome);

        // Setup recommnedation related views.
        mRecommendation = (LinearLayout) findViewById(R.id.recommendation);
        mRecommendationTextLarge = (TextView) findViewById(R.id.recommendation_text_large);
        mRecommendationTextSmall = (TextView) findViewById(R.id.recommendation_text_small);
        mRecommendationTextIcon = (ImageView) findViewById(R.id.recommendation_text_icon);
        mRecommendationButton = (LinearLayout) findViewById(R.id.recommendation_button);

        // Setup the cover image.
        mCoverImage = (ImageView) findViewById(R.id.cover_image);

        // Setup main menu arrow.
        mArrowLeft = (FrameLayout) findViewById(R.id.arrow_left);
        mArrowRight = (FrameLayout) findViewById(R.id.arrow_right);

        // Setup main menu.
        mMainMenu = (RecyclerView) findViewById(R.id.main_menu2);
        mMainMenu.setHasFixedSize(false);
        // With state saving off, the RecyclerView restores no saved scroll position that could
        // fight the first-item selection done in setupMainMenu.
        mMainMenu.setSaveEnabled(false);
        // The padding dimension is read in pixels and truncated to int before being passed to the
        // decoration, e.g. 12.6px becomes 12.
        MainMenuItemDecoration mainMenuItemDecoration = new MainMenuItemDecoration(
                (int) getResources().getDimension(R.dimen.main_menu_item_padding));
        mMainMenu.addItemDecoration(mainMenuItemDecoration);

        // Attach a snapping listener.
        MainMenuSnapHelper mainMenuSnapHelper = new MainMenuSnapHelper(false,
                new MainMenuSnapHelper.SnapListener() {
                    // Snapping still aligns items, but nothing extra happens when a snap settles.
                    @Override
                    public void onSnap(int position) {
                    }
                });
        mainMenuSnapHelper.attachToRecyclerView(mMainMenu);

        // Add main menu item scroll listener to show/hide the left/right arrows
        // depending on wether we are at the begining or ending of our list of menu items.
        mMainMenu.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // A one-element array matches the single span, so the layout manager fills it with
                // that span's position. The position is -1 when no item is fully visible, which
                // leaves both arrows visible.
                int[] firstVisibleItem = {-1};
                firstVisibleItem = ((StaggeredGridLayoutManager) recyclerView.getLayoutManager())
                        .findFirstCompletelyVisibleItemPositions(firstVisibleItem);
                // Example: with items 0 to 7 and item 0 fully visible, the left arrow hides; after
                // scrolling so item 1 is first, it shows again.
                if (firstVisibleItem[0] == 0) {
                    mArrowLeft.setVisibility(View.INVISIBLE);
                } else {
                    mArrowLeft.setVisibility(View.VISIBLE);
                }

                int[] lastVisibleItem = {-1};
                lastVisibleItem = ((StaggeredGridLayoutManager) recyclerView.getLayoutManager())
                        .findLastCompletelyVisibleItemPositions(lastVisibleItem);
                // Example: with 8 items, a last fully visible position of 7 equals count - 1, so
                // the right arrow hides; at 6 it stays visible.
                int count = recyclerView.getAdapter().getItemCount();
                if (lastVisibleItem[0] == count - 1) {
                    mArrowRight.setVisibility(View.INVISIBLE);
                } else {
                    mArrowRight.setVisibility(View.VISIBLE);
                }
            }
        });

        // One horizontal row, so position arithmetic in the focus interception maps directly to
        // left and right neighbours.
        StaggeredGridLayoutManager staggeredGridLayoutManager =
                new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL) {
                    @Override
                    public View onInterceptFocusSearch(View focused, int direction) {
                        // Returning null lets the normal focus search run. Returning the focused
                        // view keeps focus in place at the ends of the row.
                        View view;
                        int position = getPosition(focused);
                        switch (direction) {
                            // Up from any menu item jumps to the recommendation button if shown;
                            // otherwise null hands the choice to the default search.
                            case View.FOCUS_UP:
                                if (mRecommendationButton.isShown()) {
                                    view = mRecommendationButton;
                                } else {
                                    view = null;
                                }
                                break;
                            case View.FOCUS_RIGHT:
                                // Example: focused at position 3 of 5 moves to 4. At position 4, 5
                                // is not below 5, so focus stays put. If the neighbour has no
                                // attached view, findViewByPosition gives null and the default
                                // search takes over.
                                position++;
                                if (position < getItemCount()) {
                                    view = findViewByPosition(position);
                                } else {
                                    view = focused;
                                }
                                break;
                            // Left from position 0 keeps focus on the first item rather than
                            // letting it leave the row.
                            case View.FOCUS_LEFT:
                                if (position != 0) {
                                    view = findViewByPosition(position - 1);
                                } else {
                                    view = focused;
                                }
                                break;
                            default:
                                // Directions other than up, left and right, such as down, use the
                                // layout manager's normal behaviour.
                                view = super.onInterceptFocusSearch(focused, direction);
                        }

                        return view;
                    }
                };
        mMainMenu.setLayoutManager(staggeredGridLayoutManager);

        // Empty at first, so the menu renders nothing until setupMainMenu supplies items.
        List<MainMenuItem> mainMenuItems = new ArrayList<>();
        mAdapter = new MainMenuAdapter(this, mainMenuItems);
        mMainMenu.setAdapter(mAdapter);

        mApi = Api.getInstance(getApplicationContext());
        mGlide = Glide.with(this);

        // Get weather views.
        mWeatherIcon = (TextView) findViewById(R.id.weather_icon);
        // Weather icons are text strings drawn with this asset font. Without it the strings from
        // getWeatherIcon would show as plain characters.
        Typeface weatherFont = Typeface.createFromAsset(this.getAssets(), "fonts/weather.ttf");
        mWeatherIcon.setTypeface(weatherFont);
        mHighTempView = (TextView) findViewById(R.id.weather_high_temp);
        mWeatherDelimiter = findViewById(R.id.weather_delimiter);
        mLocationView = (TextView) findViewById(R.id.weather_location);

        // Keep track some wrapping views and timers.
        mConnectingToNetwork = (FrameLayout) findViewById(R.id.connecting_to_network);
        mMainContent = (RelativeLayout) findViewById(R.id.main_content);
        // Created here so the first recommendation refresh has a live timer. onRefresh cancels it
        // and swaps in a new one.
        mRecommendationsTimer = new Timer();

        // Only setup update if we are connected to the internet.
        if (Utils.isNetworkConnected(this)) {
            // The update check runs once per onCreate, and only when a network is connected at
            // that moment.
            setupAutoUpdater();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Request the api auth key (if needed).
        PlaybackTimer.getInstance(this).getDeviceNotifier()
                .sendNotification(0, new DeviceNotifier.OnNotifyDeviceListener() {
                    // When the server-issued auth key differs from the stored one, the user is
                    // logged in and the activity recreated. The rebuilt screen then reflects the
                    // new login state, for example Account instead of Login in the menu.
                    @Override public void onApiAuthKey(String authKey, String username) {
                        if (mApi.apiAuthKeyChanged(authKey)) {
                            Utils.login(WelcomeActivity.this, authKey, username);
                            recreate();
                        }
                    }
                    // No auth available: the current state is kept as is.
                    @Override public void onNoApiAuth() {}
                });

        // Listen for weather changes.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mWeatherChangedReceiver, new IntentFilter(WeatherSyncAdapter.ACTION_WEATHER_SYNCED));

        // Listen for network connectivity changes.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mNetworkConnectedReceiver, new IntentFilter(ConnectivityActionReceiver.ACTION_CONNECTIVITY_CONNECTED));

        // Receivers are registered before this branch, so a connectivity broadcast arriving during
        // the offline path can still switch to the online path.
        if (Utils.isNetworkConnected(this)) {
            onResumeNetworkConnectivity();

            // Redirect history if network is connected
            History.getInstance(this).redirectHistory();
            History.getInstance(this).clearHistory();
        } else {
            onResumeNoNetworkConnectivity();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops a pending timeout, so NoNetworkActivity is not launched while this screen is
        // paused.
        cancelConnectingToNetworkTimer();

        // Each unregister pairs with a registration in onResume. Keeping them balanced avoids a
        // second registration on the next resume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mWeatherChangedReceiver);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNetworkConnectedReceiver);

        // Stops rotation while paused. The cancelled timer stays in the field and is replaced by
        // the next refresh callback.
        if (mRecommendationsTimer != null) {
            mRecommendationsTimer.cancel();
        }

        // Cleanup glide resources.
        Glide.clear(mCoverImage);
        Glide.clear(mRecommendationTextIcon);
    }

    /**
     * A completed weather sync restarts the loader, so the widget re-reads the provider with the
     * new data.
     */
    private BroadcastReceiver mWeatherChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getLoaderManager().restartLoader(0, null, WelcomeActivity.this);
        }
    };

    /**
     * Only registered while resumed. When connectivity arrives it clears the pending timeout and
     * runs the full online setup.
     */
    private BroadcastReceiver mNetworkConnectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            cancelConnectingToNetworkTimer();
            onResumeNetworkConnectivity();
        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // The URI combines the cached location string with the current time in milliseconds. The
        // query always targets that location at now.
        String locationQuery = Utils.getCachedLocation(this);

        Uri weatherForLocationUri = WeatherContract.WeatherEntry.buildWeatherLocationWithDate(
                locationQuery, System.currentTimeMillis());

        // Only the projection is set; selection, arguments and sort order are null, so column
        // indices match WEATHER_DETAIL_COLUMNS.
        return new CursorLoader(this,
                weatherForLocationUri,
                WEATHER_DETAIL_COLUMNS,
                null,
                null,
                null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Only the first row is read. A null or empty cursor falls through to the location-only
        // fallback.
        if (cursor != null && cursor.moveToFirst()) {
            int weatherId = cursor.getInt(COL_WEATHER_CONDITION_ID);
            String weatherIcon = getWeatherIcon(weatherId);
            mWeatherIcon.setText(weatherIcon);
            mWeatherIcon.setVisibility(View.VISIBLE);

            double high = cursor.getDouble(COL_WEATHER_MAX_TEMP);
            String highString = Utils.formatTemperature(this, high);
            mHighTempView.setText(highString);
            mHighTempView.setVisibility(View.VISIBLE);

            mWeatherDelimiter.setVisibility(View.VISIBLE);

            // Example: a row with city Paris and code FR shows "Paris, FR", with a space after the
            // comma.
            String location = cursor.getString(COL_LOCATION_CITY_NAME) + ", " + cursor.getString(COL_LOCATION_COUNTRY_CODE);
            mLocationView.setText(location);
            mLocationView.setVisibility(View.VISIBLE);
        } else {
            // We don't have any data yet, let's just set to the location.
            String locationQuery = Utils.getCachedLocation(this);
            // Shows the cached query in its stored form, e.g. "Paris,FR" without a space. A null
            // or empty cache leaves the view untouched.
            if (locationQuery != null && !locationQuery.isEmpty()) {
                mLocationView.setText(locationQuery);
                mLocationView.setVisibility(View.VISIBLE);
            }
       }
    }

    /**
     * No cursor is kept after onLoadFinished, so nothing needs releasing here.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Offline state: the overlay replaces the main content until the connectivity receiver or the
     * timeout acts.
     */
    private void onResumeNoNetworkConnectivity() {
        mConnectingToNetwork.setVisibility(View.VISIBLE);
        mMainContent.setVisibility(View.GONE);

        // Cancel any existing timers.
        cancelConnectingToNetworkTimer();

        // If we don't have network connectivity after 30 seconds then show the no network screen.
        mConnectingToNetworkTimer = new Timer();
        // The task runs once on the timer's own thread after 30000 ms, unless onPause or the
        // connectivity receiver cancels it first.
        mConnectingToNetworkTimer.schedule(new TimerTask() {
            @Override public void run() {
                Log.d(TAG, "Connecting to network expired ...");

                Intent intent = new Intent(WelcomeActivity.this, NoNetworkActivity.class);
                startActivity(intent);
            }
        }, 30000);
    }

    /**
     * The application object holds the settings flag, channel ids and recommendations, so they
     * outlive this activity instance.
     */
    private void onResumeNetworkConnectivity() {
        final MyApplication app = (MyApplication) getApplication();

        // Display the welcome activity as normal.
        mConnectingToNetwork.setVisibility(View.GONE);
        mMainContent.setVisibility(View.VISIBLE);

        // Settings are fetched until one successful parse sets the flag. After that, each resume
        // builds the menu straight from the stored channel ids.
        if (app.isSettingsRetrieved()) {
            setupMainMenu();
        } else {
            // Query back-end for settings to determine which channels certain items of
            // the main menu open, for example, Shopping.
            Response.Listener<JSONObject> onSuccess = new Response.Listener<JSONObject>() {
                @Override public void onResponse(JSONObject response) {
                    try {
                        // Every branch ends in exactly one setupMainMenu call. A missing settings
                        // or main_menu object throws JSONException, and the catch still builds the
                        // menu. Example: status 200 with only shopping_channel_id 12 stores 12,
                        // leaves the other ids as they were, and the menu gains the shop item.
                        int status = response.getInt("status");
                        if (status == 200) {
                            JSONObject settings = response.getJSONObject("settings");
                            JSONObject mainMenu = settings.getJSONObject("main_menu");
                            if (mainMenu.has("mma_channel_id")) {
                                app.setMainMenuMMAChannelId(mainMenu.getInt("mma_channel_id"));
                            }
                            if (mainMenu.has("music_channel_id")) {
                                app.setMainMenuMusicChannelId(mainMenu.getInt("music_channel_id"));
                            }
                            if (mainMenu.has("shopping_channel_id")) {
                                app.setMainMenuShopChannelId(mainMenu.getInt("shopping_channel_id"));
                            }
                            // Set only after a full parse, so a non-200 status, a parse error or a
                            // network failure means the next resume asks again.
                            app.setSettingsRetrieved(true);
                            setupMainMenu();
                        } else {
                            setupMainMenu();
                        }
                    } catch (JSONException e) {
                        // Falls back to toString when the exception has no message, so the log
                        // line is never empty.
                        Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                        setupMainMenu();
                    }
                }
            };
            // A failed request still builds the menu from whatever channel ids are already stored.
            Response.ErrorListener onFailure = new Response.ErrorListener() {
                @Override public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
                    setupMainMenu();
                }
            };
            mApi.getSettings(onSuccess, onFailure);
        }

        // Setup recommenations.
        app.getRecommendations().refreshIfNeeded(new Recommendations.RefreshedListener() {
            // Renders the next recommendation right away, then sets up periodic rotation. A null
            // next recommendation leaves the card as it was, but rotation is still scheduled.
            @Override public void onRefresh(Recommendations recommendations) {
                // Setup the current recommendation and schedule the next rotation, if any.
                Recommendation recommendation = recommendations.getNext();
                if (recommendation != null) {
                    renderRecommendation(recommendation);
                }
                // A cancelled Timer throws on schedule, so the old one is discarded and a fresh
                // one takes the task.
                if (mRecommendationsTimer != null) {
                    mRecommendationsTimer.cancel();
                    mRecommendationsTimer = new Timer();
                }
                // The timer thread cannot touch views, so each tick posts to the UI thread. There
                // it refreshes if needed and renders the next recommendation.
                TimerTask recommendationsTask = new TimerTask() {
                    @Override public void run() {
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                app.getRecommendations().refreshIfNeeded(new Recommendations.RefreshedListener() {
                                    @Override public void onRefresh(Recommendations recommendations) {
                                        Recommendation recommendation = recommendations.getNext();
                                        if (recommendation != null) {
                                            renderRecommendation(recommendation);
                                        }
                                    }
                                });
                            }
                        });
                    }
                };
                // The interval is in seconds and Timer takes milliseconds. Example: 20 gives a
                // first run after 20000 ms and then every 20000 ms. The interval is read once,
                // when scheduling.
                mRecommendationsTimer.schedule(recommendationsTask, recommendations.getRotationInterval() * 1000, recommendations.getRotationInterval() * 1000);
            }
        });

        // Setup the weather.
        setupWeather();

        // If we have Google Play Services then register for GCM.
        boolean hasPlayServices = Utils.checkGooglePlayServices(this);
        // GCM registration is started on every online resume when Play Services are available, not
        // only the first time.
        if (hasPlayServices) {
            // Start IntentService to register this application with GCM.
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }
    }

    /**
     * The cover image swaps at once with a 500 ms crossfade. The card animates separately, and its
     * content is only replaced while it is collapsed.
     */
    private void renderRecommendation(final Recommendation recommendation) {
        // Load the cover image.
        mGlide.load(recommendation.getCoverImage()).crossFade(500).into(mCoverImage);

        // Render the recommendation.
        mRecommendation.setVisibility(View.VISIBLE);
        // Forcing full opacity first means the fade-out starts from a visible card, even if an
        // earlier animation was interrupted part way.
        mRecommendation.setAlpha(1.0f);
        // The card shrinks and fades for 300 ms. The end action swaps texts, icon and button while
        // the card is at scale 0, then expands it over 500 ms.
        mRecommendation.animate().withLayer()
                .alpha(0.0f)
                .scaleX(0.0f)
                .scaleY(0.0f)
                .setDuration(300)
                .withEndAction(new Runnable() {
                    @Override public void run() {
                        // Text large.
                        mRecommendationTextLarge.setText(Html.fromHtml(recommendation.getTextLarge()));

                        // Text icon.
                        final String textIcon = recommendation.getTextIcon();
                        // The line budget depends on the icon. With an icon, large text gets 2
                        // lines and small text 1; without one, 4 and 2.
                        if (textIcon != null && !textIcon.isEmpty()) {
                            mRecommendationTextIcon.setVisibility(View.VISIBLE);
                            mGlide.load(textIcon).dontAnimate().into(mRecommendationTextIcon);
                            mRecommendationTextLarge.setMaxLines(2);
                            mRecommendationTextSmall.setMaxLines(1);
                        } else {
                            mRecommendationTextIcon.setVisibility(View.GONE);
                            mRecommendationTextLarge.setMaxLines(4);
                            mRecommendationTextSmall.setMaxLines(2);
                        }

                        // Text small.
                        String textSmall = recommendation.getTextSmall();
                        // Small text is parsed as HTML like the large text. A null or empty value
                        // hides the view instead of showing a blank line.
                        if (textSmall != null && !textSmall.isEmpty()) {
                            mRecommendationTextSmall.setText(Html.fromHtml(textSmall));
                            mRecommendationTextSmall.setVisibility(View.VISIBLE);
                        } else {
                            mRecommendationTextSmall.setVisibility(View.GONE);
                        }

                        // Recommendation button.
                        final String target = recommendation.getActionTarget();
                        // The button appears only for a non-empty target. The click listener is
                        // replaced on each render and captures this recommendation's target and
                        // action id.
                        if (target != null && !target.isEmpty()) {
                            mRecommendationButton.setVisibility(View.VISIBLE);
                            mRecommendationButton.setOnClickListener(new View.OnClickListener() {
                                @Override public void onClick(View v) {
                                    // Target strings map to screens. Example:
                                    // "video_library_category" with action id 7 opens
                                    // CategoryListingActivity with category id 7.
                                    switch (target) {
                                        case "channels":
                                        {
                                            Intent intent = new Intent(WelcomeActivity.this, ChannelActivity.class);
                                            intent.putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_LIST);
                                            startActivity(intent);
                                            break;
                                        }

                                        // "channel" and "radio" build the same intent: the channel
                                        // player with the action id.
                                        case "channel":
                                        {
                                            Intent intent = new Intent(WelcomeActivity.this, ChannelActivity.class);
                                            intent.putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_PLAYER);
                                            intent.putExtra(ChannelActivity.EXTRA_CHANNEL_ID, recommendation.getActionId());
                                            startActivity(intent);
                                            break;
                                        }

                                        case "radio":
                                        {
                                            Intent intent = new Intent(WelcomeActivity.this, ChannelActivity.class);
                                            intent.putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_PLAYER);
                                            intent.putExtra(ChannelActivity.EXTRA_CHANNEL_ID, recommendation.getActionId());
                                            startActivity(intent);
                                            break;
                                        }

                                        case "video_library":
                                        {
                                            Intent intent = new Intent(WelcomeActivity.this, TopLevelCategoriesActivity.class);
                                            startActivity(intent);
                                            break;
                                        }

                                        case "video_library_category":
                                        {
                                            Intent intent = new Intent(WelcomeActivity.this, CategoryListingActivity.class);
                                            intent.putExtra(CategoryListingActivity.EXTRA_CATEGORY_ID, recommendation.getActionId());
                                            startActivity(intent);
                                            break;
                                        }

                                        case "video_library_network":
                                        {
                                            Intent intent = new Intent(WelcomeActivity.this, NetworkListingActivity.class);
                                            intent.putExtra(NetworkListingActivity.EXTRA_CATEGORY_ID, recommendation.getActionId());
                                            startActivity(intent);
                                            break;
                                        }

                                        case "video_library_player":
                                        {
                                            Intent intent = new Intent(WelcomeActivity.this, VideoPlaybackActivity.class);
                                            intent.putExtra(VideoPlaybackActivity.ARG_VIDEO_ID, recommendation.getActionId());
                                            startActivity(intent);
                                            break;
                                        }

                                        // "guide" and any unrecognised target both open the
                                        // channel guide.
                                        case "guide":
                                        default:
                                        {
                                            Intent intent = new Intent(WelcomeActivity.this, ChannelActivity.class);
                                            intent.putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_GUIDE);
                                            startActivity(intent);
                                            break;
                                        }
                                    }
                                }
                            });
                        } else {
                            mRecommendationButton.setVisibility(View.GONE);
                        }

                        // Expands the card back to full size and opacity once the new content is
                        // in place.
                        mRecommendation.animate().withLayer()
                                .alpha(1.0f)
                                .scaleX(1.0f)
                                .scaleY(1.0f)
                                .setDuration(500)
                                .start();
                    }
                })
                .start();
    }

    /**
     * The one-shot layout listener is added before setItems, so it fires after the new items are
     * laid out and selects the first one.
     */
    private void setupMainMenu() {
        // We wait for the main menu to layout at which point we need to set the focus(selection)
        // to the top left most menu item (the first item).
        mMainMenu.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Uses the first visible position, not the first fully visible one. If no holder
                // exists yet, nothing is selected but the listener is still removed.
                int[] firstVisibleItem = {-1};
                firstVisibleItem = ((StaggeredGridLayoutManager) mMainMenu.getLayoutManager())
                        .findFirstVisibleItemPositions(firstVisibleItem);

                RecyclerView.ViewHolder holder = mMainMenu.findViewHolderForAdapterPosition(firstVisibleItem[0]);
                if (holder != null) {
                    // In touch mode the click animation highlights the item and then scrolls back
                    // to it. Otherwise the item takes focus for D-pad navigation.
                    if (holder.itemView.isInTouchMode()) {
                        final int[] finalFirstVisibleItem = firstVisibleItem;
                        MainMenuItemOnClickListener selectListener = new MainMenuItemOnClickListener() {
                            @Override
                            void onAnimationEnd() {
                                mMainMenu.scrollToPosition(finalFirstVisibleItem[0]);
                            }
                        };
                        selectListener.onClick(holder.itemView);
                    } else {
                        holder.itemView.requestFocus();
                    }
                }

                // Removing itself keeps later layouts from selecting the first item again.
                mMainMenu.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // Order: login or account, guide, video library, live channels, optional shop, MMA and
        // music, speed test, settings. That gives 6 to 9 items; e.g. only a shop id above 0 gives
        // 7.
        List<MainMenuItem> items = new ArrayList<>();

        // Login state picks exactly one of Account and Login as the first item.
        if (mApi.isLoggedIn()) {
            MainMenuItem accountItem = new MainMenuItem(getString(R.string.title_my_account));
            accountItem.setIcon(R.drawable.main_menu_account);
            accountItem.setOnClickListener(new MainMenuItemOnClickListener() {
                @Override
                void onAnimationEnd() {
                    Intent intent = new Intent(WelcomeActivity.this, AccountActivity.class);
                    startActivity(intent);
                }
            });
            items.add(accountItem);
        } else {
            MainMenuItem loginItem = new MainMenuItem(getString(R.string.title_login));
            loginItem.setIcon(R.drawable.main_menu_login);
            loginItem.setOnClickListener(new MainMenuItemOnClickListener() {
                @Override
                void onAnimationEnd() {
                    Intent intent = new Intent(WelcomeActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
            });
            items.add(loginItem);
        }

        MainMenuItem guideItem = new MainMenuItem(getString(R.string.title_channel_guide));
        guideItem.setIcon(R.drawable.main_menu_guide);
        guideItem.setOnClickListener(new MainMenuItemOnClickListener() {
            @Override
            void onAnimationEnd() {
                Intent intent = new Intent(WelcomeActivity.this, ChannelActivity.class);
                intent.putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_GUIDE);
                startActivity(intent);
            }
        });
        items.add(guideItem);

        MainMenuItem videoLibraryItem = new MainMenuItem(getString(R.string.title_video_library));
        videoLibraryItem.setIcon(R.drawable.main_menu_ondemand);
        videoLibraryItem.setOnClickListener(new MainMenuItemOnClickListener() {
            @Override
            void onAnimationEnd() {
                Intent intent = new Intent(WelcomeActivity.this, TopLevelCategoriesActivity.class);
                startActivity(intent);
            }
        });
        items.add(videoLibraryItem);

        MainMenuItem channelsItem = new MainMenuItem(getString(R.string.title_live_channels));
        channelsItem.setIcon(R.drawable.main_menu_channels);
        channelsItem.setOnClickListener(new MainMenuItemOnClickListener() {
            @Override
            void onAnimationEnd() {
                Intent intent = new Intent(WelcomeActivity.this, ChannelActivity.class);
                intent.putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_LIST);
                startActivity(intent);
            }
        });
        items.add(channelsItem);

        // Channel ids are read from the application at build time. An item is added only for an id
        // above 0, so unset, zero or negative ids leave it out.
        final int shopChannelId = ((MyApplication) WelcomeActivity.this.getApplication())
                .getMainMenuShopChannelId();
        if (shopChannelId > 0) {
            MainMenuItem shopItem = new MainMenuItem("Let's Shop");
            shopItem.setIcon(R.drawable.main_menu_shop);
            shopItem.setOnClickListener(new MainMenuItemOnClickListener() {
                @Override
                void onAnimationEnd() {
                    Intent intent = new Intent(WelcomeActivity.this, ChannelActivity.class);
                    intent.putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_PLAYER);
                    intent.putExtra(ChannelActivity.EXTRA_CHANNEL_ID, shopChannelId);
                    startActivity(intent);
                }
            });
            items.add(shopItem);
        }

        final int mmaChannelId = ((MyApplication) WelcomeActivity.this.getApplication())
                .getMainMenuMMAChannelId();
        if (mmaChannelId > 0) {
            MainMenuItem mmaItem = new MainMenuItem("MMA");
            mmaItem.setIcon(R.drawable.main_menu_mma);
            mmaItem.setOnClickListener(new MainMenuItemOnClickListener() {
                @Override
                void onAnimationEnd() {
                    Intent intent = new Intent(WelcomeActivity.this, ChannelActivity.class);
                    intent.putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_PLAYER);
                    intent.putExtra(ChannelActivity.EXTRA_CHANNEL_ID, mmaChannelId);
                    startActivity(intent);
                }
            });
            items.add(mmaItem);
        }

        // Unlike shop and MMA, which open the player, music opens the guide fragment with the
        // channel id attached.
        final int musicChannelId = ((MyApplication) WelcomeActivity.this.getApplication())
                .getMainMenuMusicChannelId();
        if (musicChannelId > 0) {
            MainMenuItem musicItem = new MainMenuItem("Music");
            musicItem.setIcon(R.drawable.main_menu_music);
            musicItem.setOnClickListener(new MainMenuItemOnClickListener() {
                @Override
                void onAnimationEnd() {
                    Intent intent = new Intent(WelcomeActivity.this, ChannelActivity.class);
                    intent.putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_GUIDE);
                    intent.putExtra(ChannelActivity.EXTRA_CHANNEL_ID, musicChannelId);
                    startActivity(intent);
                }
            });
            items.add(musicItem);
        }

        MainMenuItem speedTestItem = new MainMenuItem(getString(R.string.title_activity_speed_test));
        speedTestItem.setIcon(R.drawable.main_menu_speedtest);
        speedTestItem.setOnClickListener(new MainMenuItemOnClickListener() {
            @Override
            void onAnimationEnd() {
                Intent intent = new Intent(WelcomeActivity.this, SpeedTestActivity.class);
                startActivity(intent);
            }
        });
        items.add(speedTestItem);

        MainMenuItem settingsItem = new MainMenuItem(getString(R.string.welcome_settings));
        settingsItem.setIcon(R.drawable.main_menu_settings);
        settingsItem.setOnClickListener(new MainMenuItemOnClickListener() {
            @Override
            void onAnimationEnd() {
                Intent intent;
                // Tries the launch intent of the TV settings package. A null result or a
                // RuntimeException both fall back to the generic system settings action.
                try {
                    intent = getPackageManager().getLaunchIntentForPackage("com.android.tv.settings");
                    if (intent == null) {
                        intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                    }
                } catch (RuntimeException ex) {
                    intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                }

                startActivity(intent);
            }
        });
        items.add(settingsItem);

        // The adapter gets the whole new list, replacing any items from an earlier call.
        mAdapter.setItems(items);
    }

    /**
     * Cancel, purge and null make this a no-op when repeated, and let a new timer be created
     * afterwards.
     */
    private void cancelConnectingToNetworkTimer() {
        if (mConnectingToNetworkTimer != null) {
            mConnectingToNetworkTimer.cancel();
            mConnectingToNetworkTimer.purge();
            mConnectingToNetworkTimer = null;
        }
    }

    /**
     * Location is refetched when none is cached, no IP was cached, or the IP differs. Example:
     * cached IP a with current IP b refetches. Otherwise the sync adapter starts with the cached
     * location.
     */
    private void setupWeather() {
        String cachedLocation = Utils.getCachedLocation(this);
        if (cachedLocation == null || cachedLocation.isEmpty()) {
            updateWeatherLocation();
        } else {
            String oldIp = Utils.getCachedLocationIp(this);
            String newIp = Utils.getIPAddress(true);
            if (oldIp == null || oldIp.isEmpty() || oldIp.compareTo(newIp) != 0) {
                updateWeatherLocation();
            } else {
                WeatherSyncAdapter.initializeSyncAdapter(this);
            }
        }

        // Restarts the loader either way, so stored weather shows at once. A refetch completes
        // asynchronously, and its sync broadcast triggers another requery.
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Asks the backend for a location and, on status 200, caches it as city and country code along
     * with the current IP before starting weather sync.
     */
    private void updateWeatherLocation() {
        Response.Listener<JSONObject> onSuccess = new Response.Listener<JSONObject>() {
            @Override public void onResponse(JSONObject response) {
                try {
                    int status = response.getInt("status");
                    // A non-200 status is ignored. Nothing is cached, so the next setupWeather
                    // call tries again.
                    if (status == 200) {
                        JSONObject location = response.getJSONObject("location");
                        JSONObject country = location.getJSONObject("country");
                        String countryCode = country.getString("code");
                        String city = location.getString("city");
                        // Upper-casing first means "us" also selects imperial units; every other
                        // country code selects metric.
                        if (countryCode.toUpperCase().compareTo("US") == 0) {
                            Utils.setWeatherUnits(WelcomeActivity.this, WelcomeActivity.this.getString(R.string.pref_units_imperial));
                        } else {
                            Utils.setWeatherUnits(WelcomeActivity.this, WelcomeActivity.this.getString(R.string.pref_units_metric));
                        }
                        // Stored without a space, e.g. "Austin,US". This is the string the loader
                        // and the fallback location text read back.
                        String cityCountry = city + "," + countryCode;
                        Utils.setLocation(WelcomeActivity.this, cityCountry);
                        // Storing the IP lets setupWeather detect a changed address and refetch
                        // the location.
                        Utils.setLocationIp(WelcomeActivity.this, Utils.getIPAddress(true));

                        // Weather sync starts only after the location and units are cached.
                        WeatherSyncAdapter.initializeSyncAdapter(WelcomeActivity.this);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());
                }
            }
        };
        Response.ErrorListener onFailure = new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError error) {
                Log.e(TAG, !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : error.toString());
            }
        };
        mApi.getLocation(onSuccess, onFailure);
    }

    /**
     * Checks the configured URL for a JSON update description, with a package-name check. Results
     * go to AutoUpdateListener.
     */
    private void setupAutoUpdater() {
        String url = getString(R.string.update_check_url);
        UpdateManager updateManager = new UpdateManager(this);
        UpdateOptions options = new UpdateOptions.Builder(this)
                .checkUrl(url).updateFormat(UpdateFormat.JSON).updatePeriod(new UpdatePeriod(0))
                .checkPackageName(true).build();
        updateManager.check(this, options, new AutoUpdateListener());
    }

    /**
     * Specific ids are matched first, then the hundreds group. Examples: 521 gives showers; 800
     * gives sunny, not cloudy; 502 gives rain via group 5.
     */
    private String getWeatherIcon(int actualId) {
        String weatherIcon = "";
        switch (actualId) {
            case 511:
                weatherIcon = getString(R.string.weather_rain_mix); break;
            case 520:
            case 521:
            case 522:
            case 531:
                weatherIcon = getString(R.string.weather_showers); break;
            case 800:
                weatherIcon = getString(R.string.weather_sunny); break;
            case 801:
            case 802:
                weatherIcon = getString(R.string.weather_day_sunny_overcast); break;
            default:
                // Integer division picks the group, e.g. 804 / 100 = 8 gives cloudy. Ids with no
                // matching group, such as 950 or negatives, return the empty string.
                switch (actualId / 100) {
                    case 2: weatherIcon = getString(R.string.weather_thunderstorm); break;
                    case 3: weatherIcon = getString(R.string.weather_sprinkle); break;
                    case 5: weatherIcon = getString(R.string.weather_rain); break;
                    case 6: weatherIcon = getString(R.string.weather_snow); break;
                    case 7: weatherIcon = getString(R.string.weather_foggy); break;
                    case 8: weatherIcon = getString(R.string.weather_cloudy); break;
                }
                break;
        }

        return weatherIcon;
    }

    /**
     * Subclasses supply onAnimationEnd as the real action. In touch mode it runs after a 300 ms
     * selection animation; otherwise it runs immediately.
     */
    abstract class MainMenuItemOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            // We only do the click animation when the input mode is touch.
            if (v.isInTouchMode()) {
                // The previous item, if any, loses its selection and animates back to normal size,
                // so only one item looks selected.
                if (mPreviousMenuItem != null) {
                    // The end action runs after mPreviousMenuItem is set to v below, so it keeps
                    // the item it resets.
                    final View previousMenuItem = mPreviousMenuItem;
                    mPreviousMenuItem.setSelected(false);
                    mPreviousMenuItem.requestLayout();

                    // The previous item starts transparent at 1.5163934 scale and shrinks back to
                    // 1.0 over 300 ms.
                    mPreviousMenuItem.setAlpha(0f);
                    mPreviousMenuItem.setScaleX(1.5163934f);
                    mPreviousMenuItem.setScaleY(1.5163934f);
                    mPreviousMenuItem.animate()
                            .withLayer()
                            .alpha(1f).scaleX(1.0f).scaleY(1.0f)
                            .setDuration(300)
                            .withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    // The title TextView is looked up once and cached in the
                                    // view's tag, so later clicks skip findViewById.
                                    TextView tv = (TextView) previousMenuItem.getTag();
                                    if (tv == null) {
                                        tv = (TextView) previousMenuItem.findViewById(R.id.title);
                                        previousMenuItem.setTag(tv);
                                    }
                                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.main_menu_item_text_size));
                                }
                            })
                            .start();
                }

                // Selection and relayout happen before the animation, so the selected state shows
                // as the item grows.
                v.setSelected(true);
                v.requestLayout();

                v.setAlpha(0f);
                // The new item grows from 0.5163934 scale and alpha 0 to full size over 300 ms.
                v.setScaleX(0.5163934f);
                v.setScaleY(0.5163934f);
                v.animate()
                        .withLayer()
                        .alpha(1f).scaleX(1.0f).scaleY(1.0f)
                        .setDuration(300)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                TextView tv = (TextView) v.getTag();
                                if (tv == null) {
                                    tv = (TextView) v.findViewById(R.id.title);
                                    v.setTag(tv);
                                }
                                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.main_menu_item_text_size_focused));
                                // The click action waits for the animation, so navigation starts
                                // only after the selection effect finishes.
                                onAnimationEnd();
                            }
                        })
                        .start();

                // Set immediately, not at animation end, so a fast second tap treats this view as
                // the previous item.
                mPreviousMenuItem = v;
            } else {
                // Key or D-pad clicks skip the animation and run the action at once.
                onAnimationEnd();
            }
        }

        /**
         * The action a menu item performs, e.g. starting its activity.
         */
        abstract void onAnimationEnd();
    }

    /**
     * Keeps the checking toast and download progress dialog across the update library's callbacks.
     * Each callback returns early when no context is available.
     */
    class AutoUpdateListener extends AbstractUpdateListener {
        private Toast toast = null;
        private ProgressDialog progressDialog = null;

        /**
         * Shows a short checking message, kept so onShowUpdateUI can cancel it.
         */
        public void onStart() {
            Context context = getContext();
            if (null == context) {
                return;
            }

            toast = Toast.makeText(context, R.string.autoupdate_checking, Toast.LENGTH_SHORT);
            toast.show();
        }

        public void onFinish() {
        }

        /**
         * A null info or context shows nothing. Otherwise the checking toast is cancelled before
         * the dialog appears.
         */
        public void onShowUpdateUI(final UpdateInfo info) {
            if (null == info) {
                return;
            }

            Context context = getContext();
            if (null == context) {
                return;
            }

            if (null != toast) {
                toast.cancel();
                toast = null;
            }

            // The dialog cannot be cancelled, so the user must pick confirm or skip.
            final AlertDialog updateDialog = new AlertDialog.Builder(context)
                    .setTitle(context.getText(R.string.autoupdate_update_tips))
                    .setMessage(getUpdateTips(info))
                    .setPositiveButton(context.getText(R.string.autoupdate_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirm hands the info to informUpdate.
                            informUpdate(info);
                        }
                    }).setNeutralButton(context.getText(R.string.autoupdate_skip), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Skip calls informSkip with null rather than the update info.
                            informSkip(null);
                        }
                    })
                    .setCancelable(false)
                    .create();
            updateDialog.show();
        }

        /**
         * Shows a short no-update message when a context is available.
         */
        public void onShowNoUpdateUI() {
            Context context = getContext();
            if (null == context) {
                return;
            }

            Toast.makeText(context, R.string.autoupdate_no_update, Toast.LENGTH_SHORT).show();
        }

        /**
         * Ignored unless context, task and info are all present.
         */
        public void onShowUpdateProgressUI(UpdateInfo info, DownloadTask downloadTask, int progress) {
            Context context = getContext();
            if ((null == context) || (null == downloadTask) || (null == info)) {
                return;
            }

            // The dialog is created on the first progress callback and updated afterwards.
            // Example: 40 creates it at 40, later calls move it, and 100 dismisses it.
            if (null == progressDialog) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Downloading, please wait ...");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setCancelable(false);
                progressDialog.setProgress(progress);
                progressDialog.show();
            } else {
                progressDialog.setProgress(progress);

                // Only the update branch dismisses, so a dialog first created at 100 stays until
                // ExitApp.
                if (progress >= 100) {
                    progressDialog.dismiss();
                }
            }
        }

        // app exit method
        public void ExitApp() {
            // Dismisses the download dialog if one was created.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }
}
