package com.fendavia.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads one HTTP/1.x request from the proxy's socket: the request line
 * ("GET /host/path?query HTTP/1.1"), the headers up to the blank line (names in lower case) and a
 * body of Content-Length bytes. The path without its query is the request's raw url; the query's
 * name=value pairs, URL-decoded, are its parameters; the HTTP version's numbers are its httpVersion
 * and the Host header's port its port. A method other than GET or POST is left null.
 */
final class RequestParser {

    private final InputStream in;

    RequestParser(InputStream in) {
        this.in = new BufferedInputStream(in);
    }

    HttpRequest parse() throws IOException {
        String[] requestLine = readLine().split(" ");
        HttpMethod method = null;
        for (HttpMethod candidate : HttpMethod.values()) {
            if (candidate.name().equals(requestLine[0])) {
                method = candidate;
            }
        }
        String target = requestLine.length > 1 ? requestLine[1] : "";
        String version = requestLine.length > 2 ? requestLine[2] : "HTTP/1.0";
        int queryStart = target.indexOf('?');
        String path = queryStart < 0 ? target : target.substring(0, queryStart);
        String query = queryStart < 0 ? "" : target.substring(queryStart + 1);

        Hashtable<String, String> parameters = new Hashtable<>();
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                parameters.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }

        Hashtable<String, String> headers = new Hashtable<>();
        for (String line = readLine(); !line.isEmpty(); line = readLine()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
            }
        }

        String length = headers.get("content-length");
        byte[] body = new byte[length != null ? Integer.parseInt(length) : 0];
        new DataInputStream(in).readFully(body);

        String host = headers.get("host");
        int port = host != null && host.matches(".*:\\d+") ? Integer.parseInt(host.substring(host.lastIndexOf(':') + 1)) : 80;
        Matcher versionNumbers = Pattern.compile("HTTP/(\\d+)\\.(\\d+)").matcher(version);
        int[] httpVersion = versionNumbers.matches()
                ? new int[] {Integer.parseInt(versionNumbers.group(1)), Integer.parseInt(versionNumbers.group(2))}
                : new int[] {1, 0};
        return new HttpRequest(httpVersion, path, port, parameters, method, headers, body, query);
    }

    /** One line, without its CR LF; "" at the end of the stream. */
    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString("UTF-8");
    }
}
