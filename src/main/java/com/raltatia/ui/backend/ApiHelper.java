/*
 * Converts backend JSON objects into model objects for events, videos and DVR recordings. Required
 * fields are read with the throwing getters, so a missing field reaches the caller as a
 * JSONException. Optional fields are guarded with has or isNull checks and otherwise keep the
 * model defaults. getVideosFromJson applies getVideoFromJson to each entry. getDvrFromJson builds
 * an Event and a channel from nested objects and, for finished recordings, adds playback details
 * and can take the name and description from the video.
 */
package com.raltatia.ui.backend;

import android.util.Log;

import com.raltatia.ui.model.Annotation;
import com.raltatia.ui.model.Dvr;
import com.raltatia.ui.model.DvrStatus;
import com.raltatia.ui.model.Event;
import com.raltatia.ui.model.EventDvrStatus;
import com.raltatia.ui.model.Video;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiHelper {
    private static final String TAG = ApiHelper.class.getName();

    /**
     * Requires id, name, description, start, duration, img.medium and ppv; has_ticket is required
     * only when ppv is true, and otherwise the ticket setter is never called.
     */
    public static Event getEventFromJson(JSONObject jsonEvent) throws JSONException {
        int        id              = jsonEvent.getInt("id");
        String     name            = jsonEvent.getString("name");
        String     description     = jsonEvent.getString("description");
        int        start           = jsonEvent.getInt("start");
        int        duration        = jsonEvent.getInt("duration");
        String     imageUrl        = jsonEvent.getJSONObject("img").getString("medium");
        boolean    ppv             = jsonEvent.getBoolean("ppv");

        Event      event           = new Event(id, name);
        event.setDescription(description);
        event.setStart(start);
        event.setDuration(duration);
        event.setImageUrl(imageUrl);
        event.setPpv(ppv);

        if(ppv) {
            event.setTicket(jsonEvent.getBoolean("has_ticket"));
        }

        // The DVR status is optional: a missing or malformed "dvr" object, or a status outside the
        // four known strings, leaves the event at NONE; "finished" maps to READY.
        EventDvrStatus eventDvrStatus = EventDvrStatus.NONE;
        try {
            String dvrStatus = jsonEvent.getJSONObject("dvr").getString("status");
            switch(dvrStatus) {
                case "pending":
                    eventDvrStatus = EventDvrStatus.PENDING;
                    break;
                case "recording":
                    eventDvrStatus = EventDvrStatus.RECORDING;
                    break;
                case "finished":
                    eventDvrStatus = EventDvrStatus.READY;
                    break;
                case "failed":
                    eventDvrStatus = EventDvrStatus.FAILED;
                    break;
            }
        } catch(JSONException e) {}
        event.setDvrStatus(eventDvrStatus);
        return event;
    }

    /**
     * Keeps only the entries that parse; an entry that throws JSONException is logged and skipped,
     * so three entries with one lacking "img" yield two videos.
     */
    public static List<Video> getVideosFromJson(JSONArray jsonVideos) {
        List<Video> videos = new ArrayList<>();
        for(int i = 0; i < jsonVideos.length(); i++) {
            try {
                JSONObject jsonVideo = jsonVideos.getJSONObject(i);

                Video video = getVideoFromJson(jsonVideo);

                videos.add(video);
            } catch (JSONException e) {
                Log.e(TAG, "Skipped loading video: " + e.toString());
            }
        }
        return videos;
    }

    /**
     * id, name, img.medium, img.large and user.username are required. Other fields are optional
     * and keep the Video defaults; each of the optional annotations needs type (SONG or INFO),
     * start, duration, position_x, position_y, title and url.
     */
    public static Video getVideoFromJson(JSONObject jsonVideo) throws JSONException {
        Video video = new Video(
                jsonVideo.getInt("id"),
                jsonVideo.getString("name")
        );
        if(jsonVideo.has("description")) {
            video.setDescription(jsonVideo.getString("description"));
        }
        if(jsonVideo.has("duration")) {
            video.setDuration(jsonVideo.getLong("duration"));
        }
        video.setImageUrl(jsonVideo.getJSONObject("img").getString("medium"));
        video.setBigImageUrl(jsonVideo.getJSONObject("img").getString("large"));
        video.setOwner(jsonVideo.getJSONObject("user").getString("username"));
        if(jsonVideo.has("ads")) {
            video.setAds(jsonVideo.getBoolean("ads"));
        }
        if(jsonVideo.has("show_id")) {
            video.setChannelId(jsonVideo.getInt("show_id"));
        }
        if(jsonVideo.has("annotations")) {
            List<Annotation> annotations = new ArrayList<>();
            JSONArray jsonAnnotations = jsonVideo.getJSONArray("annotations");
            for (int i = 0; i < jsonAnnotations.length(); i++) {
                JSONObject jsonAnnotation = jsonAnnotations.getJSONObject(i);
                // valueOf needs the exact constant name, case included; any other string throws
                // IllegalArgumentException rather than JSONException.
                annotations.add(new Annotation(
                        Annotation.Type.valueOf(jsonAnnotation.getString("type")),
                        jsonAnnotation.getInt("start"),
                        jsonAnnotation.getInt("duration"),
                        jsonAnnotation.getInt("position_x"),
                        jsonAnnotation.getInt("position_y"),
                        jsonAnnotation.getString("title"),
                        jsonAnnotation.getString("url")));
            }
            video.setAnnotations(annotations);
        }
        return video;
    }

    /**
     * Requires event with id and img.medium, channel with id, name and img.medium, and status; a
     * missing one throws to the caller.
     */
    public static Dvr getDvrFromJson(JSONObject jsonDvr, boolean failOnVideoRetrieveException) throws JSONException {
        JSONObject jsonEvent = jsonDvr.getJSONObject("event");

        Event linkedEvent;
        // An absent or JSON-null event name becomes the placeholder "<unknown>", which the READY
        // branch below may replace with the video's name.
        if(jsonEvent.has("name") && !jsonEvent.isNull("name")) {
            linkedEvent = new Event(jsonEvent.getInt("id"), jsonEvent.getString("name"));
        } else {
            linkedEvent = new Event(jsonEvent.getInt("id"), "<unknown>");
        }
        // Start and end are read from the recording, not the event, and default to 0 and 1; with
        // both missing the duration is 1, and start 100 with end 160 gives 60.
        int linkedEventStart = 0;
        if(jsonDvr.has("start") && !jsonDvr.isNull("start")) {
            linkedEventStart = jsonDvr.getInt("start");
        }
        linkedEvent.setStart(linkedEventStart);
        int linkedEventEnd = 1;
        if(jsonDvr.has("end") && !jsonDvr.isNull("end")) {
            linkedEventEnd = jsonDvr.getInt("end");
        }
        linkedEvent.setDuration(linkedEventEnd - linkedEventStart);
        linkedEvent.setImageUrl(jsonEvent.getJSONObject("img").getString("medium"));
        if(jsonEvent.has("description") && !jsonEvent.isNull("description")) {
            linkedEvent.setDescription(jsonEvent.getString("description"));
        }
        JSONObject jsonChannel = jsonDvr.getJSONObject("channel");
        Dvr.Channel linkedChannel = new Dvr.Channel(
            jsonChannel.getInt("id"),
            jsonChannel.getString("name"),
            jsonChannel.getJSONObject("img").getString("medium")
        );

        DvrStatus status;
        // Unlike the event mapping above, any unrecognised status here is treated as FAILED.
        switch(jsonDvr.getString("status")) {
            case "pending":
                status = DvrStatus.PENDING;
                break;
            case "recording":
                status = DvrStatus.RECORDING;
                break;
            case "finished":
                status = DvrStatus.READY;
                break;
            case "failed":
            default:
                status = DvrStatus.FAILED;
                break;
        }

        Dvr dvr = new Dvr(linkedEvent, linkedChannel, status);

        // Only finished recordings carry video details: video.img.medium and video.sources.hls are
        // required, and the top-level duration is optional.
        if(status == DvrStatus.READY) {
            try {
                JSONObject jsonVideo = jsonDvr.getJSONObject("video");
                Dvr.Video dvrVideo = new Dvr.Video(
                        jsonVideo.getJSONObject("img").getString("medium"),
                        jsonVideo.getJSONObject("sources").getString("hls")
                );
                if(jsonDvr.has("duration")) {
                    dvrVideo.setDuration(jsonDvr.getInt("duration"));
                }
                // Fills gaps in the linked event from the video: the name only while it is still
                // the placeholder, and the description only when it is null or empty.
                if(linkedEvent.getName().equals("<unknown>")
                        && jsonVideo.has("name") && !jsonVideo.isNull("name")) {
                    linkedEvent.setName(jsonVideo.getString("name"));
                }
                if((linkedEvent.getDescription() == null || linkedEvent.getDescription().isEmpty())
                        && jsonVideo.has("description") && !jsonVideo.isNull("description")) {
                    linkedEvent.setDescription(jsonVideo.getString("description"));
                }
                dvr.setVideo(dvrVideo);
            } catch(JSONException e) {
                Log.e(TAG, e.toString());

                // When the video block cannot be read, the flag decides whether the recording
                // drops to FAILED or stays READY with no video set.
                if(failOnVideoRetrieveException) {
                    dvr.setStatus(DvrStatus.FAILED);
                }
            }
        }

        return dvr;
    }
}
