package com.fendavia.server;

/**
 * The request methods the proxy answers: GET for a URL to fetch, POST for the page's reply.
 */
public enum HttpMethod {
    GET,
    POST
}
