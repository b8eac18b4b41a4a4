package com.fendavia.server;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Hashtable;

public final class HttpRequest2 {
    public HttpRequest2(int[] values, String url, int port, Hashtable p, HttpMethod method, Hashtable headers, byte[] body, String query){
        this.values = values;
        this.rawUrl = url;
        this.query = query;
        this.port = port;
        this.parameters = p;
        this.method = method;
        this.headers = headers;
        this.body = body;
        Date date = new Date();
        java.sql.Timestamp ts = new java.sql.Timestamp(date.getTime());
        this.timestamp = nextId(ts.getTime());
    }

    private static long lastId;

    /** The time in ms, or one past the last id where that is not later: each request's id is its own. */
    private static synchronized long nextId(long time) {
        lastId = Math.max(time, lastId + 1);
        return lastId;
    }
    byte[] body;
    long timestamp;
    private int[] values;
    String url;
    String rawUrl;
    Hashtable parameters;
    HttpMethod method;
    private String query;
    private int port;

    private Hashtable headers;

    public  String getFullUrl(){
        if (this.query.length() > 0){
            return this.url + "?" + this.query;
        }
        else
            return this.url;
    }

}
