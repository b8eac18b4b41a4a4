package com.raltatia.ui.model;

import java.io.Serializable;

/**
 * An overlay shown during video playback. Start and duration are in seconds; the position is in
 * percent of the player's width and height.
 */
public class Annotation implements Serializable {

    public enum Type {
        SONG, INFO
    }

    private Type type;
    private int start;
    private int duration;
    private int positionX;
    private int positionY;
    private String title;
    private String url;

    public Annotation(Type type, int start, int duration, int positionX, int positionY, String title, String url) {
        this.type = type;
        this.start = start;
        this.duration = duration;
        this.positionX = positionX;
        this.positionY = positionY;
        this.title = title;
        this.url = url;
    }

    public Type getType() {
        return type;
    }

    public int getStart() {
        return start;
    }

    public int getDuration() {
        return duration;
    }

    public int getPositionX() {
        return positionX;
    }

    public int getPositionY() {
        return positionY;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
