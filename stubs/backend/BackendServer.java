/*
 * Stand-in for the operator's backend that com.raltatia.ui.backend.Api talks to, together with
 * the weather service and the app-update feed: one small HTTP server on 127.0.0.1 (port 8085 by
 * default) answering JSON bodies that carry "status" (and "title"/"reason" when it is not 200),
 * with the HTTP status set to the same value. Everything is computed from the data files in
 * stubs/backend/data; users, auth keys, devices, recordings and speed-test results are kept in
 * memory while it runs. No user has a subscription or a ticket: it answers unpaid.
 *
 * Start: mvn -q -o compile exec:java -Dexec.classpathScope=compile -Dexec.mainClass=backend.BackendServer
 * (optional arguments: port, data directory). Tests start it in-process with start(...).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Serves one process-wide instance: start builds it once by reading every data file and binding
 * the port, get hands it to tests, and stop shuts it down and clears it so a later start reads the
 * data afresh. Each request passes through the synchronized handle, which serves generated PNG
 * placeholders under /img/, throttles the speed-test download into slices of a twentieth of
 * bytes_per_second with 50 ms pauses between them, and hands every other path to route, which
 * dispatches on the first path segment. Before sending, handle swaps the placeholder in a reply
 * for the request's own Host, maps a NumberFormatException to 404 and any other JSON or runtime
 * error to 500. Guide events are computed rather than stored: each channel's programme list
 * repeats as an endless cycle, and an event's number along that cycle is packed into its id.
 * eventById turns that id back into the event, so recordings keep only the id.
 */
public class BackendServer {
    public static final int DEFAULT_PORT = 8085;
    public static final String DEFAULT_DATA_DIR = "stubs/backend/data";
    /** The request header that carries a logged-in user's auth key. */
    public static final String AUTH_KEY_HEADER = "X-Api-Auth-Key";

    /** Guide events are numbered from this instant; an event id is channel id * 1000000 + number. */
    private static final long ANCHOR = 1600000000L;
    private static final int EVENTS_PER_CHANNEL = 1000000;
    /** Written in the data and in built URLs, replaced by this server's own address when served. */
    private static final String BASE = "{base}";

    private static BackendServer sInstance;

    /** Registered users by username. */
    public final Map<String, JSONObject> users = new HashMap<>();
    /** Auth key to username. */
    public final Map<String, String> authKeys = new HashMap<>();
    /** Devices the operator linked to an account (device id to username): check-ins log them in. */
    public final Map<String, String> pairedDevices = new HashMap<>();
    /** Device ids each user checked in from, counted against the user's device_limit. */
    public final Map<String, Set<String>> userDevices = new HashMap<>();
    /** Devices the operator disabled: their check-ins are refused (403 Forbidden). Empty: a test may add one. */
    public final Set<String> disabledDevices = new HashSet<>();
    /** Seconds watched by guests, per device id. */
    public final Map<String, Long> guestPlayback = new HashMap<>();
    /** "username:packageId" of paid subscriptions. Empty: only a test may add one. */
    public final Set<String> subscriptions = new HashSet<>();
    /** "username:event:id" or "username:video:id" of bought pay-per-view tickets. Empty likewise. */
    public final Set<String> tickets = new HashSet<>();
    /** Recordings per username, by event id; each holds its event id, an optional "failed" and "no_video". */
    public final Map<String, Map<Integer, JSONObject>> recordings = new HashMap<>();
    /** Speed-test results as stored, with "sent" once a logged-in user sent them. */
    public final List<JSONObject> speedTestResults = new ArrayList<>();

    private final HttpServer mServer;
    private final JSONArray mChannels;
    private final JSONArray mRadios;
    private final JSONObject mGuide;
    private final JSONArray mCategories;
    private final List<JSONObject> mVideos = new ArrayList<>();
    private final JSONArray mPackages;
    /** The served settings, recommendations and update feed, as read from the data; a test may change them. */
    public final JSONObject mSettings;
    public final JSONObject mRecommendations;
    public final JSONObject mUpdate;
    private final JSONObject mWeather;
    private final long mModified = now();

    private BackendServer(int port, File dataDir) throws IOException, JSONException {
        JSONObject channels = read(dataDir, "channels.json");
        mChannels = channels.getJSONArray("channels");
        mRadios = channels.getJSONArray("radios");
        mGuide = read(dataDir, "guide.json");
        JSONObject videos = read(dataDir, "videos.json");
        mCategories = videos.getJSONArray("categories");
        expandVideos(videos.getJSONArray("videos"));
        mPackages = read(dataDir, "packages.json").getJSONArray("packages");
        mSettings = read(dataDir, "settings.json");
        mRecommendations = read(dataDir, "recommendations.json");
        mUpdate = read(dataDir, "update.json");
        mWeather = read(dataDir, "weather.json");
        loadUsers(read(dataDir, "users.json").getJSONArray("users"));

        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", exchange -> handle(exchange));
        mServer.start();
    }

    /** Starts the server once; later calls return the running one. */
    public static synchronized BackendServer start(int port, File dataDir) throws IOException, JSONException {
        if (sInstance == null) {
            sInstance = new BackendServer(port, dataDir);
        }
        return sInstance;
    }

    public static synchronized BackendServer get() {
        return sInstance;
    }

    public static synchronized void stop() {
        if (sInstance != null) {
            sInstance.mServer.stop(0);
            sInstance = null;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File dataDir = new File(args.length > 1 ? args[1] : DEFAULT_DATA_DIR);
        start(port, dataDir);
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + port + "/ with the data in " + dataDir);
    }

    ////////////////////////////////////////////////////////////////////
    //  HTTP                                                          //
    ////////////////////////////////////////////////////////////////////

    /** Requests are handled one at a time on the server's thread, so the state needs no locks. */
    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        String type = "application/json; charset=utf-8";
        byte[] bytes;
        int code;
        int chunk = Integer.MAX_VALUE;
        try {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (path.startsWith("/img/")) {
                type = "image/png";
                bytes = image(path);
                code = 200;
            } else if (path.equals("/speedtest/download")) {
                type = "application/octet-stream";
                bytes = new byte[mSettings.getJSONObject("speed_test").getInt("expected_byte_size")];
                new Random().nextBytes(bytes);
                // Sent at the link rate of the settings, a twentieth of a second's worth at a time.
                chunk = mSettings.getJSONObject("speed_test").getInt("bytes_per_second") / 20;
                code = 200;
            } else {
                String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
                String key = exchange.getRequestHeaders().getFirst(AUTH_KEY_HEADER);
                JSONObject json = route(exchange.getRequestMethod(), path.substring(1).split("/"), query,
                        body.trim().isEmpty() ? new JSONObject() : new JSONObject(body), key);
                code = json.optInt("status", 200);
                bytes = json.toString().replace(BASE, base).getBytes("UTF-8");
            }
        } catch (NumberFormatException e) {
            code = 404;
            bytes = errorBytes(404, "No such resource: " + path);
        } catch (JSONException | RuntimeException e) {
            code = 500;
            bytes = errorBytes(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        for (int i = 0, n; i < bytes.length; i += n) {
            n = Math.min(chunk, bytes.length - i);
            if (i > 0) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            out.write(bytes, i, n);
            out.flush();
        }
        out.close();
    }

    private JSONObject route(String method, String[] segments, Map<String, String> params, JSONObject body, String key) throws JSONException {
        String user = key == null ? null : authKeys.get(key);
        switch (segments[0]) {
            case "channels":
                if (segments.length == 1) {
                    return ok().put("channels", channelList("social".equals(params.get("type"))));
                }
                JSONObject channel = find(mChannels, Integer.parseInt(segments[1]));
                if (channel == null) {
                    return error(404, "No such channel");
                } else if (segments.length == 2) {
                    return ok().put("channel", channelDetails(channel, user));
                } else if (segments.length == 4 && segments[2].equals("events") && segments[3].equals("current")) {
                    long now = now();
                    List<JSONObject> events = events(channel, now, now + 1, user);
                    return events.isEmpty() ? error(404, "Nothing is airing on this channel")
                            : ok().put("event", events.get(0));
                }
                break;
            case "radios":
                if (segments.length == 1) {
                    JSONArray radios = new JSONArray();
                    for (int i = 0; i < mRadios.length(); i++) {
                        radios.put(withImages(mRadios.getJSONObject(i), "radio"));
                    }
                    return ok().put("radios", radios);
                }
                JSONObject radio = find(mRadios, Integer.parseInt(segments[1]));
                if (radio == null) {
                    return error(404, "No such radio channel");
                }
                return ok().put("radio", withImages(radio, "radio").put("live", radio.optBoolean("live", true))
                        .put("stream", BASE + "streams/radio-" + radio.getInt("id") + ".mp3"));
            case "guide":
                return guide(Long.parseLong(params.get("from")), Long.parseLong(params.get("duration")), user);
            case "devices":
                return notifyDevice(body, key, user);
            case "recommendations":
                return ok().put("rotation_interval", mRecommendations.getInt("rotation_interval"))
                        .put("recommendations", mRecommendations.getJSONArray("recommendations"));
            case "ads":
                return ok().put("ads", mSettings.getJSONObject("ads"));
            case "settings":
                return ok().put("settings", mSettings.getJSONObject("settings"));
            case "location":
                return ok().put("location", mSettings.getJSONObject("location"));
            case "users":
                return segments.length == 1 ? register(body) : resendActivationEmail(body.optString("email"));
            case "login":
                return login(body.optString("username"), body.optString("password"));
            case "speedtest":
                return speedTest(segments, body, user);
            case "dvrs":
                if (user == null) {
                    return error(401, "Please log in to use the DVR");
                }
                return segments.length == 1 ? dvrList(user) : dvr(method, Integer.parseInt(segments[1]), user);
            case "packages":
                if (segments.length == 1) {
                    return packageList(params.containsKey("channel_id") ? Integer.parseInt(params.get("channel_id")) : 0, user);
                }
                return packageDetails(Integer.parseInt(segments[1]), user);
            case "videos":
                return videos(segments, params, user);
            case "update":
                return mUpdate;
            case "weather":
                return weather(params.get("q"));
        }
        return error(404, "No such resource");
    }

    ////////////////////////////////////////////////////////////////////
    //  CHANNELS AND GUIDE                                            //
    ////////////////////////////////////////////////////////////////////

    private JSONArray channelList(boolean social) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < mChannels.length(); i++) {
            JSONObject channel = mChannels.getJSONObject(i);
            if (social == channel.getString("channel_type").equals("social_broadcast")) {
                list.put(withImages(channel, "channel"));
            }
        }
        return list;
    }

    /**
     * A premium channel shows its sources (HLS, and multicast where the channel has one) only to a
     * subscriber; others get the count of packages that hold it and a preview stream. Membership
     * fields describe the guest time limit.
     */
    private JSONObject channelDetails(JSONObject channel, String user) throws JSONException {
        int id = channel.getInt("id");
        JSONObject details = withImages(channel, "channel");
        details.put("live", channel.optBoolean("live", true));
        String stream = BASE + "streams/channel-" + id + ".m3u8";
        boolean premium = channel.optBoolean("is_premium");
        boolean paid = !premium || hasSubscription(user, id);
        details.put("premium", premium);
        if (premium) {
            details.put("has_subscription", paid);
            details.put("subscription_available_packages", packagesWith(id).size());
            if (!paid) {
                details.put("preview_hls_stream", BASE + "streams/channel-" + id + "-preview.m3u8");
            }
        }
        if (paid) {
            details.put("sources", new JSONObject().put("hls", stream).putOpt("multicast", channel.optString("multicast", null)));
        }
        JSONObject membership = channel.optJSONObject("membership");
        details.put("membership_required", membership != null ? "yes" : "no");
        if (membership != null) {
            details.put("membership_required_timeout", membership.getInt("timeout"));
            details.put("membership_required_message", membership.getString("message"));
            details.put("membership_required_info", membership.getString("info"));
        }
        details.put("cdn", new JSONObject().put("peering", channel.optBoolean("peering")));
        return details;
    }

    private JSONObject guide(long from, long duration, String user) throws JSONException {
        JSONArray events = new JSONArray();
        for (int i = 0; i < mChannels.length(); i++) {
            for (JSONObject event : events(mChannels.getJSONObject(i), from, from + duration, user)) {
                events.put(event);
            }
        }
        JSONArray dvrs = new JSONArray();
        if (user != null) {
            for (JSONObject recording : recordingsOf(user).values()) {
                int eventId = recording.getInt("event_id");
                dvrs.put(new JSONObject().put("event_id", eventId).put("status", dvrStatus(recording, eventById(eventId, user))));
            }
        }
        return ok().put("from", from).put("to", from + duration).put("events", events).put("dvrs", dvrs);
    }

    /**
     * The events of a channel overlapping [from, to), in start order. Each channel's programmes in
     * guide.json repeat back to back from ANCHOR, so an event keeps its id and times.
     */
    private List<JSONObject> events(JSONObject channel, long from, long to, String user) throws JSONException {
        List<JSONObject> events = new ArrayList<>();
        JSONArray programmes = mGuide.optJSONArray(channel.getString("id"));
        if (programmes != null) {
            for (long number = numberAt(programmes, from); startOf(programmes, number) < to; number++) {
                events.add(event(channel, programmes, number, user));
            }
        }
        return events;
    }

    private JSONObject eventById(int eventId, String user) throws JSONException {
        JSONObject channel = find(mChannels, eventId / EVENTS_PER_CHANNEL);
        JSONArray programmes = channel == null ? null : mGuide.optJSONArray(channel.getString("id"));
        return programmes == null ? null : event(channel, programmes, eventId % EVENTS_PER_CHANNEL, user);
    }

    /** The event in the form ApiHelper.getEventFromJson reads, plus channel_id, channel_type, end and modified. */
    private JSONObject event(JSONObject channel, JSONArray programmes, long number, String user) throws JSONException {
        JSONObject programme = programmes.getJSONObject((int) (number % programmes.length()));
        int id = channel.getInt("id") * EVENTS_PER_CHANNEL + (int) number;
        long start = startOf(programmes, number);
        boolean ppv = programme.optBoolean("ppv");
        JSONObject event = new JSONObject()
                .put("id", id)
                .put("channel_id", channel.getInt("id"))
                .put("channel_type", channel.getString("channel_type"))
                .put("name", programme.getString("name"))
                .put("description", programme.getString("description"))
                .put("start", start)
                .put("duration", programme.getInt("duration"))
                .put("end", start + programme.getInt("duration"))
                .put("img", images("event", programme.getString("name")))
                .put("ppv", ppv)
                .put("has_ticket", !ppv || tickets.contains(user + ":event:" + id))
                .put("modified", mModified);
        JSONObject recording = user == null ? null : recordingsOf(user).get(id);
        if (recording != null) {
            event.put("dvr", new JSONObject().put("status", dvrStatus(recording, event)));
        }
        return event;
    }

    private static long cycle(JSONArray programmes) throws JSONException {
        long cycle = 0;
        for (int i = 0; i < programmes.length(); i++) {
            cycle += programmes.getJSONObject(i).getInt("duration");
        }
        return cycle;
    }

    private static long startOf(JSONArray programmes, long number) throws JSONException {
        int count = programmes.length();
        long start = ANCHOR + (number / count) * cycle(programmes);
        for (int i = 0; i < number % count; i++) {
            start += programmes.getJSONObject(i).getInt("duration");
        }
        return start;
    }

    /** The number of the event airing at time. */
    private static long numberAt(JSONArray programmes, long time) throws JSONException {
        int count = programmes.length();
        long number = Math.floorDiv(time - ANCHOR, cycle(programmes)) * count;
        while (startOf(programmes, number + 1) <= time) {
            number++;
        }
        return number;
    }

    ////////////////////////////////////////////////////////////////////
    //  ACCOUNTS AND DEVICES                                          //
    ////////////////////////////////////////////////////////////////////

    private void loadUsers(JSONArray list) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            JSONObject user = list.getJSONObject(i);
            String username = user.getString("username");
            users.put(username, user);
            JSONArray devices = user.optJSONArray("devices");
            for (int j = 0; devices != null && j < devices.length(); j++) {
                pairedDevices.put(devices.getString(j), username);
            }
            // Recordings are given relative to the event airing now on their channel.
            JSONArray userRecordings = user.optJSONArray("recordings");
            for (int j = 0; userRecordings != null && j < userRecordings.length(); j++) {
                JSONObject recording = userRecordings.getJSONObject(j);
                int channelId = recording.getInt("channel_id");
                JSONArray programmes = mGuide.getJSONArray(String.valueOf(channelId));
                int eventId = channelId * EVENTS_PER_CHANNEL
                        + (int) (numberAt(programmes, now()) + recording.getInt("events_from_now"));
                recordingsOf(username).put(eventId, new JSONObject().put("event_id", eventId)
                        .put("failed", recording.optBoolean("failed")).put("no_video", recording.optBoolean("no_video")));
            }
        }
    }

    private JSONObject login(String username, String password) throws JSONException {
        JSONObject user = users.get(username);
        if (user == null || !user.getString("password").equals(password)) {
            return error(401, "Wrong username or password");
        }
        return ok().put("auth_key", newAuthKey(username)).put("username", username);
    }

    private String newAuthKey(String username) {
        String key = UUID.randomUUID().toString().replace("-", "");
        authKeys.put(key, username);
        return key;
    }

    /** Checks every field and answers 400 with the messages per field, or creates the account. */
    private JSONObject register(JSONObject body) throws JSONException {
        String username = body.optString("username");
        String email = body.optString("email");
        String password = body.optString("password");
        String affiliateId = body.optString("affiliate_id");
        JSONObject errors = new JSONObject();
        if (username.isEmpty()) {
            errors.put("username", new JSONArray().put("This field is required."));
        } else if (!username.matches("[A-Za-z0-9_.-]{3,30}")) {
            errors.put("username", new JSONArray().put("Use 3 to 30 letters, digits, dots, dashes or underscores."));
        } else if (users.containsKey(username)) {
            errors.put("username", new JSONArray().put("This username is already taken."));
        }
        if (email.isEmpty()) {
            errors.put("email", new JSONArray().put("This field is required."));
        } else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            errors.put("email", new JSONArray().put("Enter a valid e-mail address."));
        } else if (userByEmail(email) != null) {
            errors.put("email", new JSONArray().put("An account with this e-mail address already exists."));
        }
        if (password.length() < 6) {
            errors.put("password", new JSONArray().put("Use at least 6 characters."));
        }
        if (!affiliateId.isEmpty() && !affiliateId.matches("[0-9]+")) {
            errors.put("affiliate_id", new JSONArray().put("The affiliate ID is a number."));
        }
        if (errors.length() > 0) {
            return error(400, "Please correct the marked fields.").put("errors", errors);
        }
        JSONObject defaults = mSettings.getJSONObject("new_user");
        users.put(username, new JSONObject(defaults.toString()).put("username", username).put("email", email)
                .put("password", password).put("affiliate_id", affiliateId));
        return ok().put("user", new JSONObject().put("username", username).put("email", email));
    }

    private JSONObject resendActivationEmail(String email) throws JSONException {
        return userByEmail(email) == null ? error(404, "No account uses this e-mail address.") : ok();
    }

    private JSONObject userByEmail(String email) throws JSONException {
        for (JSONObject user : users.values()) {
            if (user.getString("email").equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    /**
     * A device check-in. A disabled device is refused. With an auth key: an unknown key logs the
     * device out, a locked account or one past its device limit is refused. Without: a device the
     * operator linked to an account gets that account's new key, and a guest past the playback
     * limit is refused.
     */
    private JSONObject notifyDevice(JSONObject body, String key, String username) throws JSONException {
        String deviceId = body.getString("device_id");
        if (disabledDevices.contains(deviceId)) {
            return error(403, "This device is disabled.");
        }
        if (key != null) {
            if (username == null) {
                return ok().put("force_logout", true);
            }
            JSONObject user = users.get(username);
            if (user.has("locked")) {
                return error(403, user.getString("locked")).put("title", "Account Locked");
            }
            Set<String> devices = userDevices.get(username);
            if (devices == null) {
                devices = new HashSet<>();
                userDevices.put(username, devices);
            }
            if (!devices.contains(deviceId) && devices.size() >= user.getInt("device_limit")) {
                return error(403, "This account is already used on " + devices.size() + " devices.")
                        .put("title", "Device Limit Reached");
            }
            devices.add(deviceId);
            return ok();
        }
        String paired = pairedDevices.get(deviceId);
        if (paired != null) {
            // A device paired to "" gets a JSON null key: autologin data with no key in it.
            Object autoLoginKey = paired.isEmpty() ? JSONObject.NULL : newAuthKey(paired);
            return ok().put("autologin", new JSONObject().put("api_auth_key", autoLoginKey).put("username", paired));
        }
        Long watched = guestPlayback.get(deviceId);
        watched = (watched == null ? 0 : watched) + body.optLong("playback");
        guestPlayback.put(deviceId, watched);
        if (watched > mSettings.getLong("guest_playback_limit")) {
            return error(403, "Guests can watch for a limited time.").put("title", "Playback Time Limit")
                    .put("context", new JSONObject().put("upgrade", mSettings.getString("upgrade_url")));
        }
        return ok();
    }

    private JSONObject speedTest(String[] segments, JSONObject body, String user) throws JSONException {
        if (segments.length == 1) {
            JSONObject settings = mSettings.getJSONObject("speed_test");
            return ok().put("download_url", BASE + "speedtest/download")
                    .put("expected_byte_size", settings.getInt("expected_byte_size"))
                    .put("grades", settings.getJSONObject("grades"))
                    .put("location", mSettings.getJSONObject("location"));
        }
        JSONObject result = new JSONObject().put("download_speed", body.getLong("download_speed"))
                .put("latency", body.getLong("latency")).put("device_name", body.optString("device_name"))
                .put("username", user == null ? JSONObject.NULL : user);
        if (segments.length == 3) {
            if (user == null) {
                return error(401, "Please log in to send your results");
            }
            result.put("sent", true);
        }
        speedTestResults.add(result);
        return ok();
    }

    ////////////////////////////////////////////////////////////////////
    //  RECORDINGS                                                    //
    ////////////////////////////////////////////////////////////////////

    private Map<Integer, JSONObject> recordingsOf(String username) {
        Map<Integer, JSONObject> userRecordings = recordings.get(username);
        if (userRecordings == null) {
            userRecordings = new LinkedHashMap<>();
            recordings.put(username, userRecordings);
        }
        return userRecordings;
    }

    /** Pending before the event, recording while it airs, finished after, unless marked failed. */
    private static String dvrStatus(JSONObject recording, JSONObject event) throws JSONException {
        long now = now();
        if (recording.optBoolean("failed")) {
            return "failed";
        }
        return now < event.getLong("start") ? "pending" : now < event.getLong("end") ? "recording" : "finished";
    }

    private JSONObject dvrList(String username) throws JSONException {
        JSONArray results = new JSONArray();
        for (JSONObject recording : recordingsOf(username).values()) {
            results.put(dvrJson(recording, username));
        }
        return ok().put("results", results).put("usage", new JSONObject()
                .put("limit", users.get(username).getInt("dvr_limit")).put("used", results.length()));
    }

    /** The recording in the form ApiHelper.getDvrFromJson reads; a finished one carries its video unless no_video. */
    private JSONObject dvrJson(JSONObject recording, String username) throws JSONException {
        int eventId = recording.getInt("event_id");
        JSONObject event = eventById(eventId, username);
        JSONObject channel = find(mChannels, event.getInt("channel_id"));
        String status = dvrStatus(recording, event);
        JSONObject dvr = new JSONObject()
                .put("event", new JSONObject().put("id", eventId).put("name", event.getString("name"))
                        .put("description", event.getString("description")).put("img", event.getJSONObject("img")))
                .put("channel", new JSONObject().put("id", channel.getInt("id")).put("name", channel.getString("name"))
                        .put("img", images("channel", channel.getString("id"))))
                .put("start", event.getLong("start"))
                .put("end", event.getLong("end"))
                .put("status", status);
        if (status.equals("finished") && !recording.optBoolean("no_video")) {
            dvr.put("duration", event.getInt("duration"));
            dvr.put("video", new JSONObject().put("name", event.getString("name"))
                    .put("description", event.getString("description")).put("img", event.getJSONObject("img"))
                    .put("sources", new JSONObject().put("hls", BASE + "streams/dvr-" + eventId + ".m3u8")));
        }
        return dvr;
    }

    private JSONObject dvr(String method, int eventId, String username) throws JSONException {
        Map<Integer, JSONObject> userRecordings = recordingsOf(username);
        JSONObject recording = userRecordings.get(eventId);
        if (method.equals("POST")) {
            JSONObject event = eventById(eventId, username);
            if (event == null) {
                return error(404, "No such event");
            } else if (!find(mChannels, event.getInt("channel_id")).optBoolean("dvr")) {
                return error(403, "This channel can not be recorded");
            } else if (event.getLong("end") <= now()) {
                return error(400, "The event has already ended");
            } else if (recording != null) {
                return error(409, "The event is already scheduled");
            } else if (userRecordings.size() >= users.get(username).getInt("dvr_limit")) {
                return error(403, "The user reached the DVR limit");
            }
            recording = new JSONObject().put("event_id", eventId);
            userRecordings.put(eventId, recording);
            return ok().put("dvr", dvrJson(recording, username));
        } else if (recording == null) {
            return error(404, "No such recording");
        } else if (method.equals("DELETE")) {
            userRecordings.remove(eventId);
            return ok();
        }
        return ok().put("dvr", dvrJson(recording, username));
    }

    ////////////////////////////////////////////////////////////////////
    //  PACKAGES                                                      //
    ////////////////////////////////////////////////////////////////////

    private List<JSONObject> packagesWith(int channelId) throws JSONException {
        List<JSONObject> packages = new ArrayList<>();
        for (int i = 0; i < mPackages.length(); i++) {
            JSONObject plan = mPackages.getJSONObject(i);
            JSONArray channels = plan.getJSONArray("channels");
            for (int j = 0; j < channels.length(); j++) {
                if (channelId == 0 || channels.getInt(j) == channelId) {
                    packages.add(plan);
                    break;
                }
            }
        }
        return packages;
    }

    private boolean hasSubscription(String user, int channelId) throws JSONException {
        for (JSONObject plan : packagesWith(channelId)) {
            if (subscriptions.contains(user + ":" + plan.getInt("id"))) {
                return true;
            }
        }
        return false;
    }

    private JSONObject plan(JSONObject plan, String user) throws JSONException {
        return new JSONObject().put("id", plan.getInt("id")).put("name", plan.getString("name"))
                .put("description", plan.getString("description")).put("price", plan.getDouble("price"))
                .put("has_subscription", subscriptions.contains(user + ":" + plan.getInt("id")));
    }

    /** All packages, or with channelId above 0 those that hold that channel. */
    private JSONObject packageList(int channelId, String user) throws JSONException {
        JSONArray plans = new JSONArray();
        for (JSONObject plan : packagesWith(channelId)) {
            plans.put(plan(plan, user));
        }
        return ok().put("plans", plans);
    }

    /** Live, catch-up and radio channels of a package. */
    private JSONObject packageDetails(int id, String user) throws JSONException {
        JSONObject plan = find(mPackages, id);
        if (plan == null) {
            return error(404, "No such package");
        }
        JSONArray live = new JSONArray();
        JSONArray catchUp = new JSONArray();
        JSONArray radios = new JSONArray();
        JSONArray channels = plan.getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            JSONObject channel = find(mChannels, channels.getInt(i));
            if (channel != null) {
                (channel.optBoolean("is_catchup_tv") ? catchUp : live).put(channelSummary(channel, "channel"));
            } else {
                radios.put(channelSummary(find(mRadios, channels.getInt(i)), "radio"));
            }
        }
        return ok().put("details", plan(plan, user).put("live_channels", live).put("catchup_channels", catchUp)
                .put("radio_channels", radios));
    }

    private JSONObject channelSummary(JSONObject channel, String kind) throws JSONException {
        return new JSONObject().put("id", channel.getInt("id")).put("stb_number", channel.getInt("stb_number"))
                .put("name", channel.getString("name")).put("img", images(kind, channel.getString("id")));
    }

    ////////////////////////////////////////////////////////////////////
    //  VIDEO LIBRARY                                                 //
    ////////////////////////////////////////////////////////////////////

    /** A series entry with "episodes" becomes that many videos with consecutive ids, newest last. */
    private void expandVideos(JSONArray list) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.getJSONObject(i);
            int episodes = entry.optInt("episodes", 0);
            for (int episode = 1; episode <= Math.max(episodes, 1); episode++) {
                JSONObject video = new JSONObject(entry.toString());
                if (episodes > 0) {
                    video.put("id", entry.getInt("id") + episode - 1);
                    video.put("name", entry.getString("name") + " - Episode " + episode);
                    video.put("days_ago", entry.getInt("days_ago") + episodes - episode);
                    video.put("views", entry.getInt("views") * (episodes - episode + 1) / episodes);
                }
                mVideos.add(video);
            }
        }
    }

    private JSONObject videos(String[] segments, Map<String, String> params, String user) throws JSONException {
        String what = segments.length > 1 ? segments[1] : "";
        int offset = params.containsKey("offset") ? Integer.parseInt(params.get("offset")) : 0;
        int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : 20;
        List<JSONObject> videos = new ArrayList<>();
        if (what.equals("search")) {
            String query = params.containsKey("q") ? params.get("q").toLowerCase() : "";
            if (query.isEmpty()) {
                return error(400, "The search query is empty");
            }
            for (JSONObject video : mVideos) {
                if (video.getString("name").toLowerCase().contains(query)) {
                    videos.add(video);
                }
            }
            return ok().put("videos", videoList(videos, user));
        } else if (what.equals("episodes")) {
            for (JSONObject video : mVideos) {
                if (video.has("episodes")) {
                    videos.add(video);
                }
            }
            if (segments[2].equals("popular")) {
                return ok().put("videos", videoList(popular(videos), user));
            }
            sortBy(videos, "days_ago", false);
            return page(videos, offset, limit, user);
        } else if (what.equals("networks")) {
            JSONObject root = networksRoot();
            if (segments.length == 2) {
                return ok().put("category", category(root));
            }
            return ok().put("categories", popularCategories(root.getInt("id")));
        } else if (what.equals("categories")) {
            if (segments.length == 2) {
                JSONArray categories = new JSONArray();
                for (int i = 0; i < mCategories.length(); i++) {
                    JSONObject category = mCategories.getJSONObject(i);
                    if (category.isNull("parent") && !category.optBoolean("networks_root")) {
                        categories.put(category(category));
                    }
                }
                return ok().put("categories", categories);
            } else if (segments[2].equals("popular")) {
                return ok().put("categories", popularCategories(0));
            }
            JSONObject category = find(mCategories, Integer.parseInt(segments[2]));
            if (category == null) {
                return error(404, "No such category");
            }
            int id = category.getInt("id");
            videos = videosIn(id);
            switch (segments[3]) {
                case "parents":
                    // From the top-level category down to this one.
                    List<JSONObject> parents = new ArrayList<>();
                    for (JSONObject c = category; c != null; c = c.isNull("parent") ? null : find(mCategories, c.getInt("parent"))) {
                        parents.add(0, new JSONObject().put("id", c.getInt("id")).put("name", c.getString("name")));
                    }
                    return ok().put("categories", new JSONArray(parents));
                case "items":
                    return page(videos, offset, limit, user).put("categories", subcategories(id));
                case "videos":
                    return page(videos, offset, limit, user);
                case "popular":
                    return ok().put("videos", videoList(popular(videos), user));
            }
        } else {
            for (JSONObject video : mVideos) {
                if (video.getInt("id") == Integer.parseInt(what)) {
                    return ok().put("video", video(video, user));
                }
            }
            return error(404, "No such video");
        }
        return error(404, "No such resource");
    }

    /** The videos of a category, or of a network when the id is one. */
    private List<JSONObject> videosIn(int categoryId) throws JSONException {
        List<JSONObject> videos = new ArrayList<>();
        for (JSONObject video : mVideos) {
            if (video.getInt("category") == categoryId || video.optInt("network") == categoryId) {
                videos.add(video);
            }
        }
        return videos;
    }

    private JSONArray subcategories(int parentId) throws JSONException {
        JSONArray categories = new JSONArray();
        for (int i = 0; i < mCategories.length(); i++) {
            JSONObject category = mCategories.getJSONObject(i);
            if (category.optInt("parent") == parentId) {
                categories.put(category(category));
            }
        }
        return categories;
    }

    private JSONObject networksRoot() throws JSONException {
        for (int i = 0; i < mCategories.length(); i++) {
            if (mCategories.getJSONObject(i).optBoolean("networks_root")) {
                return mCategories.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * With parentId 0 the genre categories, otherwise the children of parentId (the networks),
     * that hold videos, most watched first, at most 6.
     */
    private JSONArray popularCategories(int parentId) throws JSONException {
        int networksId = networksRoot().getInt("id");
        List<JSONObject> ranked = new ArrayList<>();
        for (int i = 0; i < mCategories.length(); i++) {
            JSONObject category = mCategories.getJSONObject(i);
            int parent = category.optInt("parent");
            if ((parentId == 0 ? parent != networksId : parent == parentId) && !category.optBoolean("networks_root")) {
                int views = 0;
                for (JSONObject video : videosIn(category.getInt("id"))) {
                    views += video.getInt("views");
                }
                if (views > 0) {
                    ranked.add(new JSONObject(category.toString()).put("views", views));
                }
            }
        }
        sortBy(ranked, "views", true);
        JSONArray categories = new JSONArray();
        for (int i = 0; i < Math.min(6, ranked.size()); i++) {
            categories.put(category(ranked.get(i)));
        }
        return categories;
    }

    private JSONObject category(JSONObject category) throws JSONException {
        int id = category.getInt("id");
        return new JSONObject().put("id", id).put("name", category.getString("name"))
                .put("videos", videosIn(id).size()).put("categories", subcategories(id).length())
                .put("img", images("category", category.getString("id")));
    }

    private static List<JSONObject> popular(List<JSONObject> videos) throws JSONException {
        List<JSONObject> ranked = new ArrayList<>(videos);
        sortBy(ranked, "views", true);
        return ranked.subList(0, Math.min(10, ranked.size()));
    }

    private JSONObject page(List<JSONObject> videos, int offset, int limit, String user) throws JSONException {
        List<JSONObject> page = videos.subList(Math.min(offset, videos.size()), Math.min(offset + limit, videos.size()));
        return ok().put("videos", videoList(page, user))
                .put("pager", new JSONObject().put("offset", offset).put("limit", limit).put("total", videos.size()));
    }

    private JSONArray videoList(List<JSONObject> videos, String user) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject video : videos) {
            list.put(video(video, user));
        }
        return list;
    }

    /**
     * A video is premium when its show is a premium channel; its sources are given only to those
     * with access (and for pay-per-view, a ticket).
     */
    private JSONObject video(JSONObject data, String user) throws JSONException {
        int id = data.getInt("id");
        JSONObject show = data.has("show_id") ? find(mChannels, data.getInt("show_id")) : null;
        boolean premium = show != null && show.optBoolean("is_premium");
        boolean access = !premium || hasSubscription(user, show.getInt("id"));
        boolean ppv = data.optBoolean("ppv");
        boolean ticket = tickets.contains(user + ":video:" + id);
        JSONObject video = new JSONObject()
                .put("id", id)
                .put("name", data.getString("name"))
                .put("description", data.getString("description"))
                .put("duration", data.getLong("duration"))
                .put("img", images("video", data.getString("id")))
                .put("user", new JSONObject().put("username", data.getString("owner")))
                .put("ads", data.optBoolean("ads"))
                .put("ppv", ppv)
                .put("is_premium", premium)
                .put("has_access", access)
                .put("price", data.optString("price", "0.00"))
                .put("rating", data.getDouble("rating"))
                .put("url", mSettings.getString("video_page_url") + id);
        if (show != null) {
            video.put("show_id", show.getInt("id"));
        }
        if (data.has("annotations")) {
            video.put("annotations", data.getJSONArray("annotations"));
        }
        if (ppv) {
            video.put("has_ticket", ticket);
            if (!ticket) {
                video.put("purchase_url", mSettings.getString("purchase_url") + id);
            }
        }
        if (ppv ? ticket : access) {
            video.put("sources", new JSONObject().put("hls", BASE + "streams/video-" + id + ".m3u8"));
        }
        return video;
    }

    private static void sortBy(List<JSONObject> list, final String key, final boolean descending) {
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                int order = Long.compare(a.optLong(key), b.optLong(key));
                return descending ? -order : order;
            }
        });
    }

    ////////////////////////////////////////////////////////////////////
    //  WEATHER AND IMAGES                                            //
    ////////////////////////////////////////////////////////////////////

    /**
     * Daily forecasts for "City,CC" starting today (UTC), temperatures in degrees Celsius:
     * {"city":{"name","country"},"list":[{"dt","temp":{"min","max"},"weather":[{"id","main"}]}]}.
     */
    private JSONObject weather(String location) throws JSONException {
        JSONObject city = location == null ? null : mWeather.optJSONObject(location.toLowerCase());
        if (city == null) {
            return error(404, "No forecast for " + location);
        }
        JSONArray days = city.getJSONArray("days");
        JSONArray list = new JSONArray();
        long today = now() / 86400 * 86400;
        for (int i = 0; i < days.length(); i++) {
            JSONObject day = days.getJSONObject(i);
            list.put(new JSONObject().put("dt", today + i * 86400L)
                    .put("temp", new JSONObject().put("min", day.getDouble("min")).put("max", day.getDouble("max")))
                    .put("weather", new JSONArray().put(new JSONObject().put("id", day.getInt("id")).put("main", day.getString("main")))));
        }
        return new JSONObject().put("city", new JSONObject().put("name", city.getString("name"))
                .put("country", city.getString("country"))).put("list", list);
    }

    private static JSONObject images(String kind, String name) throws JSONException {
        String url = BASE + "img/" + kind + "-" + name.replaceAll("[^A-Za-z0-9]+", "-").toLowerCase() + ".png";
        return new JSONObject().put("small", url).put("medium", url).put("large", url);
    }

    private static JSONObject withImages(JSONObject item, String kind) throws JSONException {
        return new JSONObject(item.toString()).put("img", images(kind, item.getString("id")));
    }

    /** A 16:9 placeholder in one solid colour taken from its name, so each item looks distinct. */
    private static byte[] image(String path) throws IOException {
        BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.45f, 0.55f);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    ////////////////////////////////////////////////////////////////////
    //  HELPERS                                                       //
    ////////////////////////////////////////////////////////////////////

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", 200);
    }

    private static JSONObject error(int status, String reason) throws JSONException {
        String title = status == 400 ? "Bad Request" : status == 401 ? "Unauthorized" : status == 403 ? "Forbidden"
                : status == 404 ? "Not Found" : status == 409 ? "Conflict" : "Server Error";
        return new JSONObject().put("status", status).put("title", title).put("reason", reason);
    }

    private static byte[] errorBytes(int status, String reason) throws UnsupportedEncodingException {
        try {
            return error(status, reason).toString().getBytes("UTF-8");
        } catch (JSONException e) {
            return new byte[0];
        }
    }

    private static JSONObject find(JSONArray items, int id) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getInt("id") == id) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject read(File dataDir, String name) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(new File(dataDir, name).toPath()), "UTF-8"));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return query;
    }
}
