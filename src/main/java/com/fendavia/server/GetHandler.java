/*
 * Answers a proxied GET on its client socket once the body is known. respond writes an HTTP/1.0
 * status line, a Content-Length header and the body, then closes the socket. run does nothing, so
 * submitting this handler to the worker pool sends nothing, and the reply waits for respond.
 */
package com.fendavia.server;

import org.apache.commons.io.IOUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public final class GetHandler extends ResponseHandler implements Closeable{
    Socket socket;

    public GetHandler(Socket socket){
        this.socket = socket;

    }

    @Override
    public void run(){

    }

    @Override
    public void respond(byte[] peerData, Integer statusCode) {
        try {
            OutputStream out = this.socket.getOutputStream();
            StringBuilder headersStringBuilder = new StringBuilder();
            headersStringBuilder.append("HTTP/1.0 ").append(statusCode).append(" OK").append("\r\n");
            // Example: 13 bytes with code 200 write HTTP/1.0 200 OK, Content-Length: 13, a blank
            // line and then the 13 bytes; closing the socket ends the exchange.
            headersStringBuilder.append("Content-Length: ").append(peerData.length).append("\r\n");
            String headers = headersStringBuilder.toString();
            byte[] headersBody = headers.getBytes("UTF-8");
            out.write(headersBody);
            out.write("\r\n".getBytes("UTF-8"));
            out.write(peerData);
            out.flush();
            this.socket.close();
        } catch (IOException e) {
            e.printStackTrace();
            IOUtils.closeQuietly(this.socket);
        }
    }

    @Override
    public void close() {
        System.out.print("get close");
    }
}
