package com.fendavia.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The GET requests waiting for the origin's reply, by request id. A reply comes from the server
 * thread (the page's POST) or from a direct fetch's thread.
 */
final class PendingRequests {

    final Map<Long, HttpRequest> requests = new ConcurrentHashMap<>();
    final Map<Long, ResponseHandler> handlers = new ConcurrentHashMap<>();

    /**
     * Answers the request waiting under requestId with data and statusCode, once; a reply with no
     * waiting request is dropped.
     */
    void onResponse(byte[] data, long requestId, int statusCode) {
        requests.remove(requestId);
        ResponseHandler handler = handlers.remove(requestId);
        if (handler != null) {
            handler.respond(data, statusCode);
        }
    }
}
