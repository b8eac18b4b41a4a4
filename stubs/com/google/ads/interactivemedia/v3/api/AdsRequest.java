/*
 * Stand-in for the Google IMA SDK's AdsRequest: an ad tag URL and the container its ads would be
 * shown in. It only keeps what is set.
 */
package com.google.ads.interactivemedia.v3.api;

public class AdsRequest {

    private String mAdTagUrl;
    private AdDisplayContainer mAdDisplayContainer;

    AdsRequest() {
    }

    public void setAdTagUrl(String adTagUrl) {
        mAdTagUrl = adTagUrl;
    }

    public String getAdTagUrl() {
        return mAdTagUrl;
    }

    public void setAdDisplayContainer(AdDisplayContainer adDisplayContainer) {
        mAdDisplayContainer = adDisplayContainer;
    }
}
