/*
 * Reports this device's identity and playback seconds to the backend through Api.notifyDevice,
 * then turns the JSON reply into a login callback or a full-screen DeviceNotifiedActivity.
 * sendNotification stamps mLastNotified; shouldNotify compares that stamp against a ten-minute
 * window, and resetLastNotified clears it. The device id is built once from ANDROID_ID,
 * Build.SERIAL or the installation id, hashed to a UUID and cached in mDeviceId. Replies with
 * status 200 may force a logout or carry autologin data. Other statuses pick a screen by their
 * title.
 */
package com.raltatia.ui.notify;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltatia.ui.R;
import com.raltatia.ui.activity.DeviceNotifiedActivity;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.helper.Installation;
import com.raltatia.ui.helper.Utils;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceNotifier {

    private static final String TAG = DeviceNotifier.class.getName();
    /**
     * Sent in place of a MAC address when every lookup in getMACAddress returns null.
     */
    private static final String UNKNOWN_MAC_ADDRESS = "00:00:00:00:00:00";

    private Context mContext;
    private Api mApi;
    /**
     * Elapsed-realtime milliseconds of the last send attempt. The starting value -1 makes
     * shouldNotify true only once the device has been up ten minutes: at 300000 ms since boot, -1
     * <= -300000 is false, while at 700000 ms, -1 <= 100000 is true.
     */
    private long mLastNotified = -1;
    /**
     * Filled by setDeviceId on the first getDeviceId call and reused after that.
     */
    private String mDeviceId;

    public DeviceNotifier(Context context) {
        mContext = context;
        mApi = Api.getInstance(mContext);
    }

    /**
     * Receives the autologin outcome of a status-200 reply. Neither method runs on a forced
     * logout, on other statuses, on a parse error, or when no listener was passed.
     */
    public interface OnNotifyDeviceListener {
        void onNoApiAuth();

        void onApiAuthKey(String apiAuthKey, String username);
    }

    /**
     * The time is stamped before the connectivity check, so a send skipped for lack of network
     * still restarts the ten-minute window in shouldNotify. The reply arrives later in the Volley
     * listeners below, and playback is passed through unchanged.
     */
    public void sendNotification(long playback, @Nullable OnNotifyDeviceListener listener) {
        mLastNotified = SystemClock.elapsedRealtime();
        if (!Utils.isNetworkConnected(mContext)) {
            Log.w(TAG, "No connectivity, skipping device notification with playback time " + playback);
            return;
        }
        Log.d(TAG, "Sending device notification with playback time " + playback);
        // The device id is computed and cached on its first use here; the MAC address and device
        // name are looked up afresh on every send.
        mApi.notifyDevice(
            getDeviceId(),
            getDeviceName(),
            getMACAddress(),
            Build.SERIAL,
            playback,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // A reply without an integer status throws JSONException, which the catch
                        // below only logs.
                        int status = response.getInt("status");
                        if (status == 200) {
                            // A forced logout takes precedence over autologin data, and the
                            // listener is not called in that case.
                            if (response.has("force_logout") && response.getBoolean("force_logout")) {
                                Utils.logout(mContext, false);
                                showForcedLogoutScreen();

                            } else if (listener != null) {
                                // Check for autologin data and provide result in
                                // one of the callbacks
                                if (response.has("autologin")) {
                                    JSONObject userData = response.getJSONObject("autologin");
                                    // A missing "api_auth_key" throws instead of reaching
                                    // onNoApiAuth(), so neither callback runs. A JSON null is no
                                    // key, not the text "null".
                                    String apiAuthKey = userData.get("api_auth_key") == JSONObject.NULL
                                            ? null : userData.getString("api_auth_key");
                                    if (apiAuthKey == null || apiAuthKey.isEmpty()) {
                                        listener.onNoApiAuth();
                                    } else {
                                        String username = userData.getString("username");
                                        listener.onApiAuthKey(apiAuthKey, username);
                                    }
                                } else {
                                    listener.onNoApiAuth();
                                }
                            }

                        } else {
                            // title is required for every non-200 status, so a reply without it
                            // ends in the catch. reason defaults to an empty string, which the
                            // account and device locked screens treat as no reason given.
                            String title = response.getString("title");
                            String reason = response.has("reason") ? response.getString("reason") : "";

                            // Only a 403 with one of these four exact titles gets a dedicated
                            // screen. Anything else, for example status 500 with title Server
                            // Error, falls through to showDeviceForbiddenScreen with the raw
                            // reason and is logged.
                            if (status == 403 && title.compareTo("Account Locked") == 0) {
                                showAccountLockedScreen(reason);

                            } else if (status == 403 && title.compareTo("Device Limit Reached") == 0) {
                                showDeviceLockedScreen(reason);

                            } else if (status == 403 && title.compareTo("Playback Time Limit") == 0) {
                                // The upgrade link must sit inside a context object; if it is
                                // missing, the reply ends in the catch and no screen is shown.
                                JSONObject responseContext = response.getJSONObject("context");
                                String upgradeLink = responseContext.getString("upgrade");
                                showPlaybackTimeLimitScreen(upgradeLink);

                            } else if (status == 403 && title.compareTo("Forbidden") == 0) {
                                showDeviceDisabledScreen();

                            } else {
                                showDeviceForbiddenScreen(reason);
                                Log.e(TAG, response.getString("status") + ". " + response.getString("title") + ": " + reason);
                            }
                        }
                    } catch (JSONException e) {
                        // Parse failures are only logged, and no screen or callback follows them.
                        Log.e(
                            TAG,
                            !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : "JSONException",
                            e
                        );
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Failures reported by Volley are only logged, and the listener is not told
                    // about them.
                    Log.e(
                        TAG,
                        !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : "VolleyError",
                        error
                    );
                }
            }
        );
    }

    public void sendNotification(long playback) {
        sendNotification(playback, null);
    }

    /**
     * The no-argument form reports zero playback seconds and passes no listener.
     */
    public void sendNotification() {
        sendNotification(0);
    }

    public String getDeviceId() {
        // Return cached id
        if (mDeviceId == null) {
            setDeviceId();
        }
        return mDeviceId;
    }

    /**
     * Returns true when at least 600000 ms (ten minutes) have passed since the last stamp; for
     * example, a stamp at 1000000 turns this true from 1600000 onward.
     */
    public boolean shouldNotify() {
        long currentTime = SystemClock.elapsedRealtime();
        return mLastNotified <= currentTime - 600000;
    }

    public void resetLastNotified() {
        mLastNotified = -1;
    }

    /**
     * Joins ANDROID_ID and SERIAL with a dash when both are usable, otherwise takes whichever one
     * exists. Only when neither contributes does it use the installation id.
     * UUID.nameUUIDFromBytes hashes the result into a name-based UUID, so the same inputs always
     * give the same id.
     */
    private void setDeviceId() {
        final StringBuilder uuidSource = new StringBuilder();

        final String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        // One specific ANDROID_ID value is excluded and treated as if no id were available.
        if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
            uuidSource.append(androidId);
        }

        final String serialNumber = Build.SERIAL;
        if (serialNumber != null) {
            if (uuidSource.length() > 0) {
                uuidSource.append("-");
            }
            uuidSource.append(serialNumber);
        }

        // For devices where ANDROID_ID and SERIAL are not available or unusable,
        // fall back to the installation id.
        if (uuidSource.length() == 0) {
            uuidSource.append(Installation.id(mContext));
        }

        UUID uuid;
        try {
            uuid = UUID.nameUUIDFromBytes(uuidSource.toString().getBytes("utf8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch only wraps the
            // checked exception.
            throw new RuntimeException(e);
        }
        mDeviceId = uuid.toString();
    }

    private String getDeviceName() {
        // Example: "samsung GT-H9500 Android 4.1.7873"
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }

    /**
     * With Wi-Fi connected, it tries the Wi-Fi address first, then wlan0 when that result is null
     * or equals the value compared below, then the helper called with null. Without Wi-Fi, it
     * tries eth0 and then the helper called with null. Any remaining null becomes
     * UNKNOWN_MAC_ADDRESS, so the result is never null.
     */
    private String getMACAddress() {
        String macAddress = "";

        ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetwork = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetwork != null && wifiNetwork.isConnected()) {
            macAddress = Utils.getWiFiMacAddress(mContext);
            if (macAddress == null || macAddress.equals("02:00:00:00:00:00")) {
                macAddress = Utils.getMACAddress("wlan0");
                if (macAddress == null) {
                    macAddress = Utils.getMACAddress(null);
                }
            }
        } else {
            macAddress = Utils.getMACAddress("eth0");
            if (macAddress == null) {
                macAddress = Utils.getMACAddress(null);
            }
        }

        if (macAddress == null) {
            macAddress = UNKNOWN_MAC_ADDRESS;
        }

        return macAddress;
    }

    /**
     * An empty reason selects the generic string; otherwise the reason is inserted into the
     * operator-reason format string.
     */
    private void showAccountLockedScreen(String reason) {
        Intent intent = new Intent(mContext, DeviceNotifiedActivity.class);
        intent.putExtra("TYPE", DeviceNotifiedActivity.TYPE_ACCOUNT_LOCKED);
        intent.putExtra("TITLE", "Account Locked");
        if (reason.isEmpty()) {
            intent.putExtra(
                "MESSAGE",
                mContext.getResources().getString(R.string.account_locked_no_reason)
            );
        } else {
            intent.putExtra(
                "MESSAGE",
                String.format(
                    mContext.getResources().getString(R.string.account_locked_operator_reason),
                    reason
                )
            );

        }
        mContext.startActivity(intent);
    }

    private void showDeviceLockedScreen(String reason) {
        Intent intent = new Intent(mContext, DeviceNotifiedActivity.class);
        // TYPE_DEVICE_LOCKED is shared with the disabled and forbidden screens; only TITLE and
        // MESSAGE tell them apart.
        intent.putExtra("TYPE", DeviceNotifiedActivity.TYPE_DEVICE_LOCKED);
        // The title here is fixed text, while the disabled and forbidden screens take their titles
        // from string resources.
        intent.putExtra("TITLE", "Device Locked");
        if (reason.isEmpty()) {
            intent.putExtra(
                "MESSAGE",
                mContext.getResources().getString(R.string.device_locked_no_reason)
            );
        } else {
            intent.putExtra(
                "MESSAGE",
                String.format(
                    mContext.getResources().getString(R.string.device_locked_operator_reason),
                    reason
                )
            );
        }
        mContext.startActivity(intent);
    }

    /**
     * Used for a 403 titled Forbidden; the text comes entirely from resources, and no reason is
     * shown.
     */
    private void showDeviceDisabledScreen() {
        Intent intent = new Intent(mContext, DeviceNotifiedActivity.class);
        intent.putExtra("TYPE", DeviceNotifiedActivity.TYPE_DEVICE_LOCKED);
        intent.putExtra("TITLE", mContext.getString(R.string.device_disabled_title));
        String message = mContext.getResources().getString(R.string.device_disabled_message);
        intent.putExtra("MESSAGE", message);
        mContext.startActivity(intent);
    }

    /**
     * The fallback screen, where the reason is passed in unformatted and may be empty.
     */
    private void showDeviceForbiddenScreen(String reason) {
        Intent intent = new Intent(mContext, DeviceNotifiedActivity.class);
        intent.putExtra("TYPE", DeviceNotifiedActivity.TYPE_DEVICE_LOCKED);
        intent.putExtra("TITLE", mContext.getString(R.string.device_forbidden_title));
        intent.putExtra("MESSAGE", reason);
        mContext.startActivity(intent);
    }

    private void showForcedLogoutScreen() {
        Intent intent = new Intent(mContext, DeviceNotifiedActivity.class);
        // Only the type extra is set; no title or message extras are added.
        intent.putExtra("TYPE", DeviceNotifiedActivity.TYPE_FORCED_LOGOUT);
        mContext.startActivity(intent);
    }

    private void showPlaybackTimeLimitScreen(String upgradeLink) {
        Intent intent = new Intent(mContext, DeviceNotifiedActivity.class);
        // The upgrade link travels in the MESSAGE extra, and the type is given as a literal number
        // rather than a DeviceNotifiedActivity constant.
        intent.putExtra("TYPE", 260);
        intent.putExtra("MESSAGE", upgradeLink);
        mContext.startActivity(intent);
    }

}
