/*
 * Holds one request as RequestParser read it. Its id comes from nextId, a millisecond clock value
 * kept strictly increasing across requests, which lets PendingRequests key waiting requests by it.
 */
package com.fendavia.server;

import java.util.Date;
import java.util.Hashtable;

public final class HttpRequest {
    public HttpRequest(int[] httpVersion, String rawUrl, int port, Hashtable parameters, HttpMethod method, Hashtable headers, byte[] body, String query){
        this.httpVersion = httpVersion;
        this.rawUrl = rawUrl;
        this.query = query;
        this.port = port;
        this.parameters = parameters;
        this.method = method;
        this.headers = headers;
        this.body = body;
        Date date = new Date();
        this.id = nextId(date.getTime());
    }

    private static long lastId;

    /** The time in ms, or one past the last id where that is not later: each request's id is its own. */
    private static synchronized long nextId(long time) {
        // Two requests in the same millisecond T get T and T+1. A clock that steps back still
        // yields lastId + 1.
        lastId = Math.max(time, lastId + 1);
        return lastId;
    }
    byte[] body;
    long id;
    private int[] httpVersion;
    String url;
    String rawUrl;
    Hashtable parameters;
    HttpMethod method;
    private String query;
    private int port;

    private Hashtable headers;

    public  String getFullUrl(){
        // The parser sets an empty query when the target has no '?', so no '?' is added then.
        if (this.query.length() > 0){
            return this.url + "?" + this.query;
        }
        else
            return this.url;
    }

}
