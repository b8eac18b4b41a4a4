/*
 * Serializable, mutable description of one TV channel: its display number, identifiers, stream and
 * image URLs, feature flags, picture stretching mode, membership requirements and the event it
 * carries. Most members are plain accessors. The logic sits in a few places: the copy constructor,
 * the zero-padded number, and URL-to-URI parsing that yields null on bad input. It also sits in
 * the time check that decides whether the stored event is airing now, and in the stretching setter
 * that only admits the three declared modes.
 */
package com.raltatia.ui.model;

import android.support.annotation.Nullable;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;

public class Channel implements Serializable {
    /**
     * The three stretching modes that setStretching accepts; comparison is exact and
     * case-sensitive, so only these strings are ever stored.
     */
    public static final String CHANNEL_STRETCHING_UNIFORM = "uniform";
    public static final String CHANNEL_STRETCHING_EXACT_FIT = "exactfit";
    public static final String CHANNEL_STRETCHING_NONE = "none";

    private int number;
    private String name;
    private int id;
    private String url;
    private String imageUrl;
    private boolean live = false;
    private Event currentEvent;
    private boolean isHd = false;
    private boolean isAdult = false;
    private boolean isCatchUpTv = false;
    private boolean isTvEverywhere = false;
    private String tveUrl;
    private String tveProgramId;
    private boolean isSling = false;
    private boolean isRadio = false;
    private boolean isPremium = false;
    private String genre;
    /**
     * Starts as uniform, which is also the fallback setStretching applies to any unrecognized
     * mode.
     */
    private String stretching = CHANNEL_STRETCHING_UNIFORM;
    private boolean omniverse = false;
    private boolean dvr = false;
    private boolean peer5 = false;
    private boolean requiredMembership = false;
    /**
     * Evaluates to 3600 by default; nothing in this class reads or enforces it.
     */
    private int requiredMembershipTimeout = 60 * 60;
    private String requiredMembershipTitle;
    private String requiredMembershipInfo;

    public Channel(int number, String name) {
        this.number = number;
        this.name = name;
    }

    /**
     * Field-by-field copy. The currentEvent reference is shared rather than cloned, so both
     * channels point at the same Event object; strings are immutable and the remaining fields are
     * primitives.
     */
    public Channel(Channel another) {
        this.number = another.number;
        this.name = another.name;
        this.id = another.id;
        this.url = another.url;
        this.imageUrl = another.imageUrl;
        this.live = another.live;
        this.currentEvent = another.currentEvent;
        this.isHd = another.isHd;
        this.isAdult = another.isAdult;
        this.isCatchUpTv = another.isCatchUpTv;
        this.isTvEverywhere = another.isTvEverywhere;
        this.tveUrl = another.tveUrl;
        this.tveProgramId = another.tveProgramId;
        this.isSling = another.isSling;
        this.isRadio = another.isRadio;
        this.isPremium = another.isPremium;
        this.genre = another.genre;
        this.stretching = another.stretching;
        this.omniverse = another.omniverse;
        this.dvr = another.dvr;
        this.peer5 = another.peer5;
        this.requiredMembership = another.requiredMembership;
        this.requiredMembershipTimeout = another.requiredMembershipTimeout;
        this.requiredMembershipTitle = another.requiredMembershipTitle;
        this.requiredMembershipInfo = another.requiredMembershipInfo;
    }

    public int getNumber() {
        return number;
    }

    /**
     * Pads to at least three digits. For example, 7 becomes "007", 42 becomes "042" and 1234 stays
     * "1234". A negative number such as -5 becomes "-05" because the sign counts toward the width.
     */
    public String getFormattedNumber() {
        return String.format("%03d", getNumber());
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * Parses the stored image URL afresh on each call and returns null when the URL is null or not
     * valid URI syntax, so callers must check for null.
     */
    public URI getImageURI() {
        URI imageUri = null;
        try {
            if (getImageUrl() != null) {
                imageUri = new URI(getImageUrl());
            }
        } catch (URISyntaxException e) {
            // An invalid image URL yields null, as does a missing one
        }
        return imageUri;
    }

    public boolean isLive() {
        return live;
    }

    public void setLive(boolean live) {
        this.live = live;
    }

    public boolean isHd() {
        return isHd;
    }

    public void setIsHd(boolean isHd) {
        this.isHd = isHd;
    }

    public boolean isAdult() {
        return isAdult;
    }

    public void setIsAdult(boolean isAdult) {
        this.isAdult = isAdult;
    }

    public boolean isCatchUpTv() {
        return isCatchUpTv;
    }

    public void setIsCatchUpTv(boolean isCatchUpTv) {
        this.isCatchUpTv = isCatchUpTv;
    }

    public boolean isTvEverywhere() {
        return isTvEverywhere;
    }

    public void setIsTvEverywhere(boolean isTvEverywhere) {
        this.isTvEverywhere = isTvEverywhere;
    }

    public String getTveUrl() {
        return tveUrl;
    }

    public void setTveUrl(String tveUrl) {
        this.tveUrl = tveUrl;
    }

    public String getTveProgramId() {
        return tveProgramId;
    }

    public void setTveProgramId(String tveProgramId) {
        this.tveProgramId = tveProgramId;
    }

    public boolean isSling() {
        return isSling;
    }

    public void setIsSling(boolean isSling) {
        this.isSling = isSling;
    }

    /**
     * Hides a stored event that is not airing at this moment. A stale or future event reads as
     * null here even though setCurrentEvent stored it and the field still holds it.
     */
    @Nullable
    public Event getCurrentEvent() {
        Event event;
        if (hasCurrentEvent()) {
            event = currentEvent;
        } else {
            event = null;
        }
        return event;
    }

    public void setCurrentEvent(@Nullable Event currentEvent) {
        this.currentEvent = currentEvent;
    }

    /**
     * True only when an event is stored and the current wall-clock time lies between its start and
     * its end, with both ends inclusive.
     */
    public boolean hasCurrentEvent() {
        boolean hasCurrentEvent = false;

        if (currentEvent != null) {
            // One Date is read, so both bounds are compared against the same instant.
            Date date = new Date();
            // Event start and duration are in seconds
            if (((currentEvent.getStart() * 1000L) <= date.getTime()) && (date.getTime() <= ((currentEvent.getStart() + currentEvent.getDuration()) * 1000L))) {
                hasCurrentEvent = true;
            }

        }

        return hasCurrentEvent;
    }

    public boolean isRadio() {
        return isRadio;
    }

    public void setIsRadio(boolean isRadio) {
        this.isRadio = isRadio;
    }

    public boolean isPremium() {
        return isPremium;
    }

    public void setIsPremium(boolean isPremium) {
        this.isPremium = isPremium;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getStretching() {
        return stretching;
    }

    /**
     * Any value other than the three constants is replaced by uniform, including a different case
     * such as "Uniform" or "ExactFit". A null argument throws NullPointerException from the first
     * equals call.
     */
    public void setStretching(String stretching) {
        if (!stretching.equals(CHANNEL_STRETCHING_UNIFORM) && !stretching.equals(CHANNEL_STRETCHING_EXACT_FIT) && !stretching.equals(CHANNEL_STRETCHING_NONE)) {
            this.stretching = CHANNEL_STRETCHING_UNIFORM;
        } else {
            this.stretching = stretching;
        }
    }

    public boolean isOmniverse() {
        return omniverse;
    }

    public void setOmniverse(boolean omniverse) {
        this.omniverse = omniverse;
    }

    public boolean canDvr() {
        return dvr;
    }

    public void setDvr(boolean dvr) {
        this.dvr = dvr;
    }

    public boolean isRequiredMembership() {
        return requiredMembership;
    }

    public void setRequiredMembership(boolean requiredMembership) {
        this.requiredMembership = requiredMembership;
    }

    public String getRequiredMembershipInfo() {
        return requiredMembershipInfo;
    }

    public void setRequiredMembershipInfo(String requiredMembershipInfo) {
        this.requiredMembershipInfo = requiredMembershipInfo;
    }

    public int getRequiredMembershipTimeout() {
        return requiredMembershipTimeout;
    }

    public void setRequiredMembershipTimeout(int requiredMembershipTimeout) {
        this.requiredMembershipTimeout = requiredMembershipTimeout;
    }

    public String getRequiredMembershipTitle() {
        return requiredMembershipTitle;
    }

    public void setRequiredMembershipTitle(String requiredMembershipTitle) {
        this.requiredMembershipTitle = requiredMembershipTitle;
    }

    public boolean isPeer5() {
        return peer5;
    }

    public void setPeer5(boolean peer5) {
        this.peer5 = peer5;
    }
}
