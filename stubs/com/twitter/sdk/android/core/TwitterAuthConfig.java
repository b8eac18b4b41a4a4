/*
 * Stand-in for the Twitter Kit's TwitterAuthConfig: the app's consumer key and secret. Sign-in
 * services are not rebuilt here; the config is only kept.
 */
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {

    private final String mConsumerKey;
    private final String mConsumerSecret;

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        mConsumerKey = consumerKey;
        mConsumerSecret = consumerSecret;
    }
}
