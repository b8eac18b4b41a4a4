/*
 * Serializable, mutable record of one on-demand video: descriptive text, image and stream URLs,
 * pay-per-view pricing and purchase link, category, rating, duration, ads flag, owning channel id,
 * annotations and access flags. Beyond accessors, it parses its image and purchase URLs into URIs
 * that are null when absent or malformed. It also parses prices from strings into BigDecimal and
 * renders the duration as a clock string.
 */
package com.raltatia.ui.model;

import android.support.annotation.Nullable;

import java.io.Serializable;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Video implements Serializable {

    private int id;
    private String name;
    private String description;
    private String owner;
    private String imageUrl;
    private String bigImageUrl;
    private String url;
    private boolean ppv = false;
    /**
     * Defaults to true, as does hasAccess, while ppv, ads and isPremium default to false.
     */
    private boolean ticket = true;
    /**
     * Price starts at zero rather than null, so getPrice returns null only if setPrice is handed
     * null.
     */
    private BigDecimal price = new BigDecimal(0);
    private String purchaseUrl;
    private VideoCategory videoCategory;
    private float rating;
    private long duration;
    private String externalUrl;
    private boolean ads = false;
    private int channelId;
    private List<Annotation> annotations;
    private boolean hasAccess = true;
    private boolean isPremium = false;

    /**
     * annotations starts as an empty list, so getAnnotations is non-null until setAnnotations
     * replaces it.
     */
    public Video(int id, String name) {
        this.id = id;
        this.name = name;
        this.annotations = new ArrayList<>();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getBigImageUrl() {
        return bigImageUrl;
    }

    public void setBigImageUrl(String bigImageUrl) {
        this.bigImageUrl = bigImageUrl;
    }

    @Nullable
    public URI getImageURI() {
        URI imageUri = null;
        try {
            if (getImageUrl() != null) {
                imageUri = new URI(getImageUrl());
            }
        } catch (URISyntaxException e) {
            // An invalid image URL yields null, as does no URL
        }
        return imageUri;
    }

    @Nullable
    public String getUrl() {
        return url;
    }

    public void setUrl(@Nullable String url) {
        this.url = url;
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

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    /**
     * Parses the decimal string exactly, so "4.99" keeps scale 2. A malformed string throws
     * NumberFormatException, and a null string throws NullPointerException.
     */
    public void setPrice(String price) {
        this.price = new BigDecimal(price);
    }

    public String getPurchaseUrl() {
        return purchaseUrl;
    }

    public void setPurchaseUrl(final String purchaseUrl) {
        this.purchaseUrl = purchaseUrl;
    }

    /**
     * Built afresh from purchaseUrl on each call, so callers must handle a null result.
     */
    @Nullable
    public URI getPurchaseURI() {
        URI purchaseUri = null;
        try {
            if (getPurchaseUrl() != null) {
                purchaseUri = new URI(getPurchaseUrl());
            }
        } catch (URISyntaxException e) {
            // An invalid purchase URL yields null, as does no URL
        }
        return purchaseUri;
    }

    public VideoCategory getCategory() {
        return videoCategory;
    }

    public void setCategory(VideoCategory category) {
        this.videoCategory = category;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Treats duration as seconds: it is scaled to milliseconds, then split into whole hours,
     * remaining minutes and remaining seconds. For example, 3725 gives 1 hour, 2 minutes, 5
     * seconds, so "1:02:05". 125 gives "2:05", 0 gives "0:00", and hours are not capped, so 90000
     * gives "25:00:00".
     */
    public String getDurationFormatted() {
        long ms = getDuration() * 1000;
        String duration;
        long hr = TimeUnit.MILLISECONDS.toHours(ms);
        long min = TimeUnit.MILLISECONDS.toMinutes(ms - TimeUnit.HOURS.toMillis(hr));
        long sec = TimeUnit.MILLISECONDS.toSeconds(ms - TimeUnit.HOURS.toMillis(hr) - TimeUnit.MINUTES.toMillis(min));
        // The hour field appears only when nonzero, so videos under an hour show unpadded minutes
        // first.
        if(hr > 0){
            duration = String.format("%d:%02d:%02d", hr, min, sec);
        }else{
            duration = String.format("%d:%02d", min, sec);
        }
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getExternalUrl() {
        return externalUrl;
    }

    public void setExternalUrl(String externalUrl) {
        this.externalUrl = externalUrl;
    }

    public boolean hasAds() {
        return ads;
    }

    public void setAds(boolean ads) {
        this.ads = ads;
    }

    public List<Annotation> getAnnotations() {
        return annotations;
    }

    /**
     * Replaces the list reference itself, so passing null makes getAnnotations return null.
     */
    public void setAnnotations(List<Annotation> annotations) {
        this.annotations = annotations;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public boolean hasAccess() {
        return hasAccess;
    }

    public void setAccess(boolean access) {
        hasAccess = access;
    }

    public boolean isPremium() {
        return isPremium;
    }

    public void setPremium(boolean premium) {
        this.isPremium = premium;
    }
}
