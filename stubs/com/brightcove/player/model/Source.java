/*
 * Stand-in for the Brightcove Player SDK's Source: one URL a video can be played from and how it
 * is delivered.
 */
package com.brightcove.player.model;

import com.brightcove.player.media.DeliveryType;

public class Source {

    private final String mUrl;
    private final DeliveryType mDeliveryType;

    public Source(String url, DeliveryType deliveryType) {
        mUrl = url;
        mDeliveryType = deliveryType;
    }

    public String getUrl() {
        return mUrl;
    }
}
