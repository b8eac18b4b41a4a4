/*
 * Holds one video library category as a Serializable bean. Its id and name are fixed at
 * construction, while its image and both counts are set later.
 */
package com.raltatia.ui.model;

import java.io.Serializable;

/**
 * A category (or network) of the video library.
 */
public class VideoCategory implements Serializable {

    private int id;
    private String name;
    private String imageUrl;
    /**
     * Both counts start at 0, so a category read before its counts are set reports none.
     */
    private int videoCount;
    private int categoryCount;

    public VideoCategory(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getVideoCount() {
        return videoCount;
    }

    public void setVideoCount(int videoCount) {
        this.videoCount = videoCount;
    }

    public int getCategoryCount() {
        return categoryCount;
    }

    public void setCategoryCount(int categoryCount) {
        this.categoryCount = categoryCount;
    }
}
