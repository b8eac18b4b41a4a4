/*
 * Stand-in for Google Play services' GcmPubSub: topic subscriptions. There is no GCM server
 * here, so subscribe() remembers the topic in this process; getSubscribedTopics() shows them.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class GcmPubSub {

    private static GcmPubSub sInstance;
    private static final Set<String> sTopics = Collections.synchronizedSet(new LinkedHashSet<String>());

    public static synchronized GcmPubSub getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GcmPubSub();
        }
        return sInstance;
    }

    /**
     * Subscribes the app instance holding token to topic, e.g. "/topics/radio".
     */
    public void subscribe(String token, String topic, Bundle extras) throws IOException {
        sTopics.add(topic);
    }

    public static Set<String> getSubscribedTopics() {
        return Collections.unmodifiableSet(sTopics);
    }
}
