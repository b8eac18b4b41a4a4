/*
 * Acknowledges a POST with an empty HTTP/1.0 200 response and closes the connection. RequestServer
 * has already passed the posted body to pendingRequests before it submits this handler.
 */
package com.fendavia.server;

import org.apache.commons.io.IOUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;

public final class PostHandler extends ResponseHandler implements Closeable {
    private Socket socket;
    public PostHandler(Socket socket){
        this.socket = socket;
    }

    @Override
    public void respond(byte[] peerData, Integer statusCode) {
    }

    @Override
    public void run(){
        try {
            PrintWriter out = new PrintWriter(this.socket.getOutputStream());
            // sending response header line1
            out.write("HTTP/1.0 200 OK\r\n");
            // No Content-Length is sent, so closing the socket marks the end of the empty body.
            out.write("Content-Type: text/html \r\n");
            // blank line to indicate end of headers
            out.write("\r\n");
            out.flush();
            this.socket.close();
        } catch (IOException e) {
            e.printStackTrace();
            IOUtils.closeQuietly(this.socket);
        }
    }

    @Override
    public void close() {
        System.out.print("post close");
    }
}
