/*
 * Stand-in for the Brightcove Player SDK's EventType: the names of the player's events.
 */
package com.brightcove.player.event;

/**
 * Only some of the player's events are named here; the SDK's EventType defines many more.
 */
public final class EventType {

    public static final String DID_SET_SOURCE = "didSetSource";
    public static final String PLAY = "play";
    public static final String DID_PAUSE = "didPause";
    public static final String COMPLETED = "completed";
    public static final String PROGRESS = "progress";
    public static final String BUFFERING_STARTED = "bufferingStarted";
    public static final String BUFFERING_COMPLETED = "bufferingCompleted";
    public static final String SHOW_MEDIA_CONTROLS = "showMediaControls";
    public static final String SET_CUE_POINT = "setCuePoint";
    public static final String CUE_POINT = "cuePoint";
    public static final String AD_STARTED = "adStarted";
    public static final String AD_COMPLETED = "adCompleted";
    public static final String DID_FAIL_TO_PLAY_AD = "didFailToPlayAd";

    private EventType() {
    }
}
