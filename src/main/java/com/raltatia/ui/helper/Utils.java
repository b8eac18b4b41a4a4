package com.raltatia.ui.helper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.raltatia.ui.R;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.model.Channel;
import com.raltatia.ui.model.Event;
import com.raltatia.ui.model.Video;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Calendar;
import java.util.Collections;

/**
 * Helpers shared by the screens: network state, the stored log-in that Api reads, the cached
 * weather location and units, hand-off of TV Everywhere and Sling channels to their apps, Cast
 * media info and the device's addresses. Everything is kept in the default shared preferences.
 */
public class Utils {
    private static final String TAG = Utils.class.getName();

    private static final String PREFERENCE_LOCATION = "location";
    private static final String PREFERENCE_LOCATION_IP = "location_ip";
    private static final String PREFERENCE_UNITS = "units";

    private static final String SLING_PACKAGE = "com.sling";

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * From now on Api.isLoggedIn() is true and its requests carry apiAuthKey.
     */
    public static void login(Context context, String apiAuthKey, String username) {
        getPreferences(context).edit()
                .putString(Api.PREFERENCE_API_AUTH_KEY, apiAuthKey)
                .putString(Api.PREFERENCE_USERNAME, username)
                .apply();
    }

    /**
     * Forgets the log-in. With showWelcome the app starts again on its launcher screen, whose menu
     * then offers the log-in; a forced logout passes false and shows its own screen.
     */
    public static void logout(Context context, boolean showWelcome) {
        getPreferences(context).edit()
                .remove(Api.PREFERENCE_API_AUTH_KEY)
                .remove(Api.PREFERENCE_USERNAME)
                .apply();

        if (showWelcome) {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            }
        }
    }

    /**
     * The weather location as "city,country code", e.g. "Lisbon,PT"; null until set.
     */
    public static String getCachedLocation(Context context) {
        return getPreferences(context).getString(PREFERENCE_LOCATION, null);
    }

    public static void setLocation(Context context, String location) {
        getPreferences(context).edit().putString(PREFERENCE_LOCATION, location).apply();
    }

    /**
     * The device IP address the cached location was looked up from.
     */
    public static String getCachedLocationIp(Context context) {
        return getPreferences(context).getString(PREFERENCE_LOCATION_IP, null);
    }

    public static void setLocationIp(Context context, String ip) {
        getPreferences(context).edit().putString(PREFERENCE_LOCATION_IP, ip).apply();
    }

    /**
     * units is the value of R.string.pref_units_metric or R.string.pref_units_imperial.
     */
    public static void setWeatherUnits(Context context, String units) {
        getPreferences(context).edit().putString(PREFERENCE_UNITS, units).apply();
    }

    /**
     * Formats a temperature given in degrees Celsius in the stored units, rounded to a whole
     * degree: 21.6 gives "22°", or "71°" with imperial units. Metric is the default.
     */
    public static String formatTemperature(Context context, double temperature) {
        String metric = context.getString(R.string.pref_units_metric);
        if (!getPreferences(context).getString(PREFERENCE_UNITS, metric).equals(metric)) {
            temperature = temperature * 9 / 5 + 32;
        }
        return String.format("%.0f\u00B0", temperature);
    }

    /**
     * Google Play services, which GCM push messages need, are taken to be always present.
     */
    public static boolean checkGooglePlayServices(Context context) {
        return true;
    }

    /**
     * Opens the channel's TV Everywhere address in the app that handles it, with its program id.
     */
    public static void launchTvEverywhereChannel(Context context, Channel channel) {
        if (TextUtils.isEmpty(channel.getTveUrl())) {
            showNoAppToast(context, channel);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(channel.getTveUrl()));
        intent.putExtra("program_id", channel.getTveProgramId());
        startExternalActivity(context, intent, channel);
    }

    /**
     * Starts the Sling app, or opens its store page when it is not installed.
     */
    public static void launchSlingChannel(Context context, Channel channel) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(SLING_PACKAGE);
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + SLING_PACKAGE));
        }
        startExternalActivity(context, intent, channel);
    }

    private static void startExternalActivity(Context context, Intent intent, Channel channel) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, e.toString());
            showNoAppToast(context, channel);
        }
    }

    private static void showNoAppToast(Context context, Channel channel) {
        Toast.makeText(context, "No app can play " + channel.getName(), Toast.LENGTH_LONG).show();
    }

    /**
     * True when the player already plays the channel's stream.
     */
    public static boolean isPreviousUri(Uri previousUri, Channel channel) {
        return previousUri != null && channel.getUrl() != null && previousUri.toString().equals(channel.getUrl());
    }

    /**
     * The channel's live stream for a Cast device, or null when its stream is not known.
     */
    public static MediaInfo getChannelMediaInfo(Channel channel) {
        if (channel.getUrl() == null) {
            return null;
        }
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC);
        metadata.putString(MediaMetadata.KEY_TITLE, channel.getName());
        Event event = channel.getCurrentEvent();
        if (event != null) {
            metadata.putString(MediaMetadata.KEY_SUBTITLE, event.getName());
        }
        if (channel.getImageUrl() != null) {
            metadata.addImage(new WebImage(Uri.parse(channel.getImageUrl())));
        }
        return new MediaInfo.Builder(channel.getUrl())
                .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                .setContentType(channel.isRadio() ? "audio/mpeg" : "application/x-mpegurl")
                .setMetadata(metadata)
                .build();
    }

    /**
     * The video for a Cast device, or null when its stream is not known.
     */
    public static MediaInfo getVideoMediaInfo(Video video) {
        if (video.getUrl() == null) {
            return null;
        }
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        metadata.putString(MediaMetadata.KEY_TITLE, video.getName());
        metadata.putString(MediaMetadata.KEY_SUBTITLE, video.getDescription());
        if (video.getBigImageUrl() != null) {
            metadata.addImage(new WebImage(Uri.parse(video.getBigImageUrl())));
        }
        return new MediaInfo.Builder(video.getUrl())
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType("application/x-mpegurl")
                .setMetadata(metadata)
                .build();
    }

    public static void initVideoCastManager(Context context, String applicationId) {
        VideoCastManager.initialize(context, applicationId, null, null);
    }

    /**
     * Pixels per dp: 1.5 on a 240 dpi screen.
     */
    public static float getLogicalDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * The latest full or half hour of local time at or before now, in epoch seconds: at 10:47:12
     * it is 10:30:00. The guide's time window starts there.
     */
    public static int getMinFromTs() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE) < 30 ? 0 : 30);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return (int) (calendar.getTimeInMillis() / 1000);
    }

    /**
     * A recording toast; recording marks one that sets a recording up with a red dot.
     */
    public static void showRecordingToast(Context context, String message, boolean recording) {
        CharSequence text = message;
        if (recording) {
            SpannableString marked = new SpannableString("\u25CF " + message);
            marked.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text = marked;
        }
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * The Wi-Fi MAC address as the Wi-Fi service reports it (02:00:00:00:00:00 on newer systems),
     * or null without Wi-Fi.
     */
    public static String getWiFiMacAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
        return wifiInfo == null ? null : wifiInfo.getMacAddress();
    }

    /**
     * The MAC address of the named interface, or with a null name of the first interface that has
     * one, as "AA:BB:CC:DD:EE:FF"; null when there is none.
     */
    public static String getMACAddress(String interfaceName) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (interfaceName != null && !networkInterface.getName().equalsIgnoreCase(interfaceName)) {
                    continue;
                }
                byte[] mac = networkInterface.getHardwareAddress();
                if (mac == null || mac.length == 0) {
                    continue;
                }
                StringBuilder address = new StringBuilder();
                for (byte b : mac) {
                    address.append(address.length() > 0 ? ":" : "").append(String.format("%02X", b));
                }
                return address.toString();
            }
        } catch (SocketException e) {
            Log.e(TAG, e.toString());
        }
        return null;
    }

    /**
     * The first address of the device that is not a loopback one, IPv4 or IPv6 (without its zone),
     * or "" when there is none.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address.isLoopbackAddress()) {
                        continue;
                    }
                    String host = address.getHostAddress();
                    boolean isIPv4 = host.indexOf(':') < 0;
                    if (useIPv4 && isIPv4) {
                        return host;
                    } else if (!useIPv4 && !isIPv4) {
                        int zone = host.indexOf('%');
                        return (zone < 0 ? host : host.substring(0, zone)).toUpperCase();
                    }
                }
            }
        } catch (SocketException e) {
            Log.e(TAG, e.toString());
        }
        return "";
    }

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
