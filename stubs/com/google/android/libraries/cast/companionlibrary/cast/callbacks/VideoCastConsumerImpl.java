/*
 * Stand-in for the Cast companion library's VideoCastConsumerImpl: the callbacks a screen
 * overrides, each empty here. The stand-in VideoCastManager never connects, so none is called.
 */
package com.google.android.libraries.cast.companionlibrary.cast.callbacks;

import com.google.android.gms.cast.ApplicationMetadata;

public class VideoCastConsumerImpl {

    public void onCastAvailabilityChanged(boolean castPresent) {
    }

    public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId,
                                       boolean wasLaunched) {
    }

    public void onConnectionSuspended(int cause) {
    }

    public void onConnectivityRecovered() {
    }

    public void onMediaLoadResult(int statusCode) {
    }
}
