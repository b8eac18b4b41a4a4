/*
 * Stand-in for the Brightcove Player SDK's Event: a type and its properties, with the property
 * keys the player and the app use.
 */
package com.brightcove.player.event;

import java.util.HashMap;
import java.util.Map;

public class Event {

    public static final String VIDEO = "video";
    public static final String SOURCE = "source";
    public static final String CUE_POINT = "cue_point";
    public static final String CUE_POINTS = "cue_points";
    public static final String PLAYHEAD_POSITION = "playheadPosition";
    public static final String VIDEO_DURATION = "duration";

    public final Map<String, Object> properties;

    private final String mType;
    // called by EventEmitter.respond() for an event made by EventEmitter.request()
    EventListener mResponseListener;

    public Event(String type, Map<String, Object> properties) {
        mType = type;
        this.properties = properties != null ? new HashMap<>(properties) : new HashMap<String, Object>();
    }

    public String getType() {
        return mType;
    }

    @Override
    public String toString() {
        return "Event{" + mType + ", " + properties + "}";
    }
}
