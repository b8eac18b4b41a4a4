/*
 * Stand-in for the Brightcove Player SDK's CuePoint: a point of a video (a time in milliseconds,
 * or before or after the video) with a type and properties. BrightcoveVideoView emits CUE_POINT
 * when playback passes a POINT_IN_TIME cue point, starts (BEFORE) or completes (AFTER).
 */
package com.brightcove.player.model;

import java.util.Map;

public class CuePoint {

    public enum PositionType {
        BEFORE, POINT_IN_TIME, AFTER
    }

    private final PositionType mPositionType;
    private final int mPosition;
    private final String mType;
    private final Map<String, Object> mProperties;

    public CuePoint(int position, String type, Map<String, Object> properties) {
        this(PositionType.POINT_IN_TIME, position, type, properties);
    }

    public CuePoint(PositionType positionType, String type, Map<String, Object> properties) {
        this(positionType, 0, type, properties);
    }

    private CuePoint(PositionType positionType, int position, String type, Map<String, Object> properties) {
        mPositionType = positionType;
        mPosition = position;
        mType = type;
        mProperties = properties;
    }

    public PositionType getPositionType() {
        return mPositionType;
    }

    public int getPosition() {
        return mPosition;
    }

    public String getType() {
        return mType;
    }

    public String getStringProperty(String key) {
        Object value = mProperties.get(key);
        return value != null ? value.toString() : null;
    }

    public int getIntegerProperty(String key) {
        Object value = mProperties.get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }
}
