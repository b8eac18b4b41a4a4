/*
 * Stand-in for the Brightcove IMA plug-in's GoogleIMAEventType: the plug-in's event names.
 */
package com.brightcove.ima;

public final class GoogleIMAEventType {

    public static final String ADS_REQUEST_FOR_VIDEO = "adsRequestForVideo";

    private GoogleIMAEventType() {
    }
}
