package com.fendavia;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.fendavia.webview.WebViewManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// the proxy needs only a Context: the app's own Application (start-up jobs) is left out
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Peer5SdkTest {

    /**
     * The bytes the origin serves; answers are compared byte for byte, so any change on the way
     * through the proxy fails the test.
     */
    private static final byte[] SEGMENT = {0x47, 0x40, 0x11, 0x10, 0x00, (byte) 0xff, 0x0d, 0x0a};

    @Test
    public void proxyAnswersWithTheOriginsBytesFetchedDirectlyAndThroughThePage() throws Exception {
        // Port 0 lets the system choose a free port; the test reads it back through
        // getAddress().getPort() when it builds URLs.
        HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/live/seg.ts", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The Content-Length is set to the exact length, so the proxy receives a sized
                // body rather than a chunked one.
                exchange.sendResponseHeaders(200, SEGMENT.length);
                exchange.getResponseBody().write(SEGMENT);
                exchange.close();
            }
        });
        origin.start();
        try {
            Application application = RuntimeEnvironment.getApplication();
            Bundle metaData = new Bundle();
            metaData.putString("com.peer5.ApiKey", "test-key");
            // The shadow package manager lets the test put the key on the application info, where
            // initializeApp is expected to find it.
            shadowOf(application.getPackageManager())
                    .getInternalMutablePackageInfo(application.getPackageName()).applicationInfo.metaData = metaData;
            assertNotNull(Peer5Sdk.initializeApp(application));

            // Expected form: the scheme is dropped, and the host, path and query follow the
            // proxy's address as the path.
            assertEquals("http://127.0.0.1:8886/cdn.example/live/a.m3u8?t=1",
                    Peer5Sdk.getPeer5Url("https://cdn.example/live/a.m3u8?t=1"));

            // before the page has loaded, the proxy fetches the origin itself, at the origin's port
            final String originPath = "127.0.0.1:" + origin.getAddress().getPort() + "/live/seg.ts";
            // A non-default origin port stays in the path as host:port.
            assertEquals("http://127.0.0.1:8886/" + originPath + "?t=1", Peer5Sdk.getPeer5Url("http://" + originPath + "?t=1"));
            // get retries while the proxy's socket is not yet listening, because the proxy may
            // still be starting.
            assertArrayEquals(SEGMENT, get(Peer5Sdk.getPeer5Url("http://" + originPath + "?t=1"), 200));
            get("http://127.0.0.1:8886/127.0.0.1:" + origin.getAddress().getPort() + "/live/none.ts", 404);
            // an origin that can't be reached is answered too, and a POST without its numbers is dropped
            get("http://127.0.0.1:8886/127.0.0.1:1/live/seg.ts", 502);
            // A POST with neither requestId nor statusCode in its query.
            HttpURLConnection bare = (HttpURLConnection) new URL("http://127.0.0.1:8886/").openConnection();
            bare.setRequestMethod("POST");
            // Bounds the wait for getResponseCode, so a connection that stays open cannot hang the
            // test.
            bare.setReadTimeout(10000);
            try {
                bare.getResponseCode();
            } catch (SocketException expected) {
                // the connection is closed without an answer
            }
            // The same segment without a query string is fetched too.
            assertArrayEquals(SEGMENT, get("http://127.0.0.1:8886/" + originPath, 200));

            // once it has, the page's get(url, requestId) fetches and POSTs the bytes back
            WebViewManager.getInstance().pageLoaded = true;
            // This GET blocks until the page's reply is POSTed, so it runs on another thread while
            // this thread pumps the main looper.
            Future<byte[]> answer = Executors.newSingleThreadExecutor().submit(new Callable<byte[]>() {
                @Override
                public byte[] call() throws Exception {
                    return get("http://127.0.0.1:8886/" + originPath + "?t=2", 200);
                }
            });
            // Captures the quoted URL and the numeric request id from the javascript: URL that the
            // proxy loads into the WebView.
            Matcher script = Pattern.compile("javascript:get\\('(.*)',(\\d+)\\)").matcher("");
            WebView webView = WebViewManager.getInstance().webView;
            // Polls for up to 500 rounds of 10 ms plus a looper idle, about 5 s. String.valueOf
            // turns a still-null last-loaded URL into text that does not match.
            for (int i = 0; i < 500 && !script.reset(String.valueOf(shadowOf(webView).getLastLoadedUrl())).matches(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(script.matches());
            // The URL handed to the page is the original origin URL, with its ?t=2 query intact.
            assertEquals("http://" + originPath + "?t=2", script.group(1));

            // The reply names the pending request by the id from the script and gives its status
            // in the query, with the bytes in the body.
            HttpURLConnection reply = (HttpURLConnection) new URL("http://127.0.0.1:8886/?requestId="
                    + script.group(2) + "&statusCode=200").openConnection();
            reply.setRequestMethod("POST");
            reply.setDoOutput(true);
            OutputStream body = reply.getOutputStream();
            // The test fetches the origin itself, as the page would.
            body.write(IOUtils.toByteArray(new URL(script.group(1))));
            body.close();
            assertEquals(200, reply.getResponseCode());
            // The pending GET completes only after the matching reply; it has 10 s to return the
            // origin's bytes.
            assertArrayEquals(SEGMENT, answer.get(10, TimeUnit.SECONDS));
        } finally {
            // Runs even when an assertion fails, so the origin's port is released; 0 means no
            // grace period for open exchanges.
            origin.stop(0);
        }
    }

    @Test
    public void absolutePathsInAPlaylistResolveAgainstTheBaseUrlsHostAndPort() throws Exception {
        // "/live/seg.ts" takes the scheme, host and port 8099 of the playlist's URL, and the
        // output lines end in CRLF, the last one included.
        assertEquals("#EXTM3U\r\nhttp://127.0.0.1:8099/live/seg.ts\r\n", new String(ContentRewriter.rewriteBody(
                "http://127.0.0.1:8099/live/a.m3u8", "#EXTM3U\n/live/seg.ts".getBytes("UTF-8")), "UTF-8"));
    }

    /** GETs url (retrying while the proxy starts), checks the status and returns the body. */
    private static byte[] get(String url, int status) throws Exception {
        // Attempts 0 to 50 are allowed, 100 ms apart, so a proxy that is still not listening after
        // about 5 s fails the test with the ConnectException.
        for (int attempt = 0; ; attempt++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setReadTimeout(10000);
            try {
                assertEquals(status, connection.getResponseCode());
                // Only a 200 answer's body is read; other expected statuses return null.
                return status == 200 ? IOUtils.toByteArray(connection.getInputStream()) : null;
            } catch (ConnectException e) {
                if (attempt == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }
}
