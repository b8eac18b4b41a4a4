/*
 * Stand-in for the Cast companion library's VideoCastManager: a device and a receiver are not
 * rebuilt here, so no Cast route is ever found or connected. initialize() makes the one instance
 * that getInstance() returns; no route is available, isConnected() is false and the calls on the
 * remote media throw NoConnectionException.
 */
package com.google.android.libraries.cast.companionlibrary.cast;

import android.content.Context;
import android.support.v7.app.MediaRouteButton;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

import java.util.ArrayList;
import java.util.List;

public class VideoCastManager {

    private static VideoCastManager sInstance;

    private final List<VideoCastConsumerImpl> mConsumers = new ArrayList<>();

    /**
     * Makes the single manager. The receiver application id, target activity and data namespace
     * are taken as the library takes them; with no device to launch them on they are unused.
     */
    public static synchronized VideoCastManager initialize(Context context, String applicationId,
                                                           Class<?> targetActivity, String dataNamespace) {
        if (sInstance == null) {
            sInstance = new VideoCastManager();
        }
        return sInstance;
    }

    /**
     * @throws IllegalStateException when initialize() has not been called
     */
    public static synchronized VideoCastManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("VideoCastManager is not initialized");
        }
        return sInstance;
    }

    /** A visible cast UI would start route discovery; there are no routes to discover. */
    public void incrementUiCounter() {
    }

    public void decrementUiCounter() {
    }

    /** The button would offer the routes found; none ever is. */
    public void addMediaRouterButton(MediaRouteButton button) {
    }

    public synchronized void addVideoCastConsumer(VideoCastConsumerImpl consumer) {
        if (consumer != null && !mConsumers.contains(consumer)) {
            mConsumers.add(consumer);
        }
    }

    public synchronized void removeVideoCastConsumer(VideoCastConsumerImpl consumer) {
        mConsumers.remove(consumer);
    }

    public boolean isAnyRouteAvailable() {
        return false;
    }

    public boolean isConnected() {
        return false;
    }

    /** Nothing is connected, so there is nothing to disconnect. */
    public void disconnect() {
    }

    public boolean isRemoteMediaLoaded() throws TransientNetworkDisconnectionException, NoConnectionException {
        throw new NoConnectionException();
    }

    public MediaInfo getRemoteMediaInformation() throws TransientNetworkDisconnectionException, NoConnectionException {
        throw new NoConnectionException();
    }

    /**
     * Would load media on the connected device and open the cast controller; with no device
     * connected nothing is started.
     */
    public void startVideoCastControllerActivity(Context context, MediaInfo mediaInfo, int position,
                                                 boolean shouldStart) {
    }
}
