/*
 * Process-wide holder for the hidden WebView, its context, the page-loaded flag and a Handler on
 * the main looper; Peer5Sdk fills it and RequestServer reads it.
 */
package com.fendavia.webview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

public final class WebViewManager {

    private WebViewManager() {}
    private static WebViewManager instance = null;
    public WebView webView;
    public Context context ;
    public boolean pageLoaded = false;

    public Handler handler;

    public static WebViewManager getInstance() {
        if (instance != null) {
            return instance;
        }

        instance = new WebViewManager();
        instance.handler = new Handler(Looper.getMainLooper());
        return instance;
    }
}
