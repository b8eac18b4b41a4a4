package com.fendavia.server;

import com.fendavia.HttpUtils;
import com.fendavia.webview.WebViewManager;

import org.apache.commons.io.IOUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RequestServer extends Thread {

    private ServerSocket serverSocket;
    private Placeholder placeholder;

    /**
     * Keyed by request id: its requests and handlers maps are filled here for each GET, and
     * onResponse receives that id to complete it.
     */
    private PendingRequests pendingRequests;


    private ExecutorService workers;

    public RequestServer() {
        super();
        this.placeholder = new Placeholder();
        this.pendingRequests = new PendingRequests();
        // Four threads run handlers, while each direct fetch gets a new Thread of its own.
        this.workers = Executors.newFixedThreadPool(4);
    }

    public void run() {
        try {
            // Bound to loopback only, with a backlog of 50. If the bind fails, or a later accept
            // fails, the outer catch ends this thread and the server stops.
            this.serverSocket = new ServerSocket(8886, 50, InetAddress.getByName("127.0.0.1"));
            while (true) {
                ResponseHandler handler = null;
                    Socket socket = this.serverSocket.accept();
                try {
                    InputStream in = socket.getInputStream();
                    RequestParser parser = new RequestParser(in);
                    final HttpRequest request = parser.parse();
                    HttpMethod requestMethod = request.method;
                    if (requestMethod == HttpMethod.GET) {
                        handler = new GetHandler(socket);
                    } else if (requestMethod == HttpMethod.POST) {
                        handler = new PostHandler(socket);
                    }

                    // Methods other than GET and POST leave handler null, so nothing is registered
                    // or submitted for them.
                    if (HttpMethod.GET == request.method) {
                        request.url = HttpUtils.fixScheme(request.rawUrl);

                        final String url = request.getFullUrl();
                        final long requestId = request.id;
                        // Both entries are stored before any fetch starts, so the id is already
                        // present when onResponse is called for it.
                        this.pendingRequests.requests.put(requestId, request);
                        this.pendingRequests.handlers.put(requestId, handler);
                        final WebViewManager manager = WebViewManager.getInstance();

                        if (!manager.pageLoaded) {
                            // page not ready yet: fetch directly
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    HttpURLConnection httpConn = null;
                                    try {
                                        URL newUrl = new URL(url);

                                        httpConn = (HttpURLConnection) newUrl.openConnection();
                                        httpConn.setRequestMethod("GET");
                                        int responseCode = httpConn.getResponseCode();

                                        byte[] response = null;
                                        InputStream inputStream;
                                        // Codes 200 through 399 read the body, and any other code
                                        // sends an empty body with that code.
                                        if (responseCode >= HttpURLConnection.HTTP_OK &&
                                                responseCode <= 399) {

                                            // Obtain an array of bytes from the InputStream
                                            inputStream = new BufferedInputStream(httpConn.getInputStream());
                                            response = IOUtils.toByteArray(inputStream);
                                            inputStream.close();


                                        } else {
                                            response = "".getBytes("UTF-8");
                                        }
                                        pendingRequests.onResponse(response, requestId, responseCode);
                                    }catch (MalformedURLException e) {
                                        e.printStackTrace();

                                    } catch (ProtocolException e) {
                                        e.printStackTrace();

                                    } catch (IOException ex) {
                                        ex.printStackTrace();
                                    }
                                    finally{
                                        // a failed fetch still answers its client; an answered request is no longer pending
                                        pendingRequests.onResponse(new byte[0], requestId, HttpURLConnection.HTTP_BAD_GATEWAY);
                                        if(httpConn != null){
                                        httpConn.disconnect();
                                        }

                                    }
                                }
                            }).start();
                        } else {
                            // page ready: hand the request to the page's get()
                            final String script = "get('" + url.replace("\\", "\\\\").replace("'", "\\'") + "'," + requestId + ")";
                            // WebView calls are posted to the main looper's handler instead of
                            // being made from this server thread.
                            manager.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    manager.webView.loadUrl("javascript:" + script);
                                }
                            });
                        }

                    } else if (HttpMethod.POST == request.method) {
                        // The POST's requestId and statusCode parameters name the pending GET and
                        // its status, and its body becomes that GET's response; a missing or
                        // non-numeric parameter throws NumberFormatException, which is caught
                        // below.
                        this.pendingRequests.onResponse(request.body, Long.parseLong((String) request.parameters.get("requestId")), Integer.parseInt((String) request.parameters.get("statusCode")));
                    }

                    if (handler != null) {
                        // For a GET this runs GetHandler's empty run, and for a POST it sends the
                        // acknowledgement.
                        workers.submit(handler);
                    }
                } catch (IOException | RuntimeException e) {
                    // a broken or malformed request: drop its connection and serve the next one
                    e.printStackTrace();
                    IOUtils.closeQuietly(socket);
                }
            }


        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
