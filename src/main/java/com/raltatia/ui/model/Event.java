/*
 * Holds one guide programme as a mutable Serializable bean. The constructor fixes only the id and
 * the name; times, texts, pay-per-view and ticket flags and the recording state are filled in
 * afterwards through setters. isCurrent compares the stored start and duration with the device
 * clock, so its answer changes over time for the same object.
 */
package com.raltatia.ui.model;

import java.io.Serializable;

/**
 * A programme of a channel's guide. Start and duration are in epoch seconds.
 */
public class Event implements Serializable {

    private int id;
    private String name;
    private String description;
    private int start;
    private int duration;
    private String imageUrl;
    private String purchaseUrl;
    /**
     * A new event is neither pay-per-view nor ticketed and has no recording scheduled until the
     * setters say otherwise.
     */
    private boolean ppv = false;
    private boolean ticket = false;
    private EventDvrStatus dvrStatus = EventDvrStatus.NONE;

    public Event(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * An unset description reads as "".
     */
    public String getDescription() {
        return description != null ? description : "";
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getPurchaseUrl() {
        return purchaseUrl;
    }

    public void setPurchaseUrl(String purchaseUrl) {
        this.purchaseUrl = purchaseUrl;
    }

    public boolean isPpv() {
        return ppv;
    }

    public void setPpv(boolean ppv) {
        this.ppv = ppv;
    }

    public boolean hasTicket() {
        return ticket;
    }

    public void setTicket(boolean ticket) {
        this.ticket = ticket;
    }

    public EventDvrStatus getDvrStatus() {
        return dvrStatus;
    }

    public void setDvrStatus(EventDvrStatus dvrStatus) {
        this.dvrStatus = dvrStatus;
    }

    /**
     * True while now lies between the start and the start plus the duration.
     */
    public boolean isCurrent() {
        // The clock is cut to whole seconds to match the unit of start.
        long now = System.currentTimeMillis() / 1000;
        // Widening start to long before the addition keeps start plus duration from overflowing
        // int. Example: start 1000 and duration 1800 is current for now from 1000 through 2799,
        // but not at 2800, since the end is exclusive.
        return start <= now && now < (long) start + duration;
    }
}
