/*
 * Stand-in for the Brightcove Player SDK's Video: a video with the sources it can be played from.
 */
package com.brightcove.player.model;

import com.brightcove.player.media.DeliveryType;

import java.util.ArrayList;
import java.util.List;

public class Video {

    private final List<Source> mSources = new ArrayList<>();

    /**
     * A video played from url alone.
     */
    public static Video createVideo(String url, DeliveryType deliveryType) {
        Video video = new Video();
        video.mSources.add(new Source(url, deliveryType));
        return video;
    }

    public List<Source> getSources() {
        return mSources;
    }
}
