package com.fendavia;

/**
 * Settings of the local proxy. apiKey is the key put into the peer5.html page; when the app has
 * not set it, Peer5Sdk.initializeApp takes it from the manifest's com.peer5.ApiKey meta-data.
 */
public final class Peer5Config {

    public static String apiKey;

    private Peer5Config() {}
}
