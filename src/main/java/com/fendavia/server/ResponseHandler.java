package com.fendavia.server;

/**
 * Answers one request on the proxy's socket: run() is given to a worker as soon as the request is
 * read; respond() gets the origin's bytes and status for a GET waiting in PendingRequests.
 */
public abstract class ResponseHandler implements Runnable {

    public abstract void respond(byte[] peerData, Integer statusCode);
}
