/*
 * Stand-in for the Google IMA SDK's ImaSdkFactory: makes the ad display container and the ad
 * requests. Ad services are not rebuilt here, so no ad is ever loaded or played.
 */
package com.google.ads.interactivemedia.v3.api;

public class ImaSdkFactory {

    private static ImaSdkFactory sInstance;

    public static synchronized ImaSdkFactory getInstance() {
        if (sInstance == null) {
            sInstance = new ImaSdkFactory();
        }
        return sInstance;
    }

    public AdDisplayContainer createAdDisplayContainer() {
        return new AdDisplayContainer();
    }

    public AdsRequest createAdsRequest() {
        return new AdsRequest();
    }
}
