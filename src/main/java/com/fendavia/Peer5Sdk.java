/*
 * Starts the local proxy server and a hidden WebView once per process, and exposes the proxy URL
 * mapping. initializeApp reads debuggability and the API key from the manifest, then builds the
 * single instance, whose constructor starts RequestServer. It sets up WebViewManager's WebView and
 * loads the bundled peer5.html with the key filled in. When that page finishes loading, pageLoaded
 * is set and the page receives the proxy port and address; from then on RequestServer sends GET
 * requests through the page. Calls hold lock, and getInstance works only after a successful
 * initializeApp.
 */
package com.fendavia;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fendavia.webview.WebViewManager;
import com.fendavia.server.RequestServer;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;

public class Peer5Sdk {

    /**
     * Guards instances and the one-time setup in initializeApp and getInstance.
     */
    static final Object lock = new Object();
    /**
     * Holds at most the default instance, under the key [Peer5SdkDefault]; its presence marks
     * initialisation as done.
     */
    static final Map<String, Peer5Sdk> instances = new ArrayMap();

    final String tag = Peer5Sdk.class.getSimpleName();

    /**
     * Weak, so this static field does not keep the Application alive; it is set only on first
     * initialisation.
     */
    static WeakReference<Application> applicationRef = null;

    @Keep static boolean isDebuggable;

    @Keep static boolean appDebugConfig;

    static Peer5Sdk instance = null;

    private Peer5Sdk() {
        super();
        RequestServer server = new RequestServer();
        server.start();
    }


    public static Peer5Sdk initializeApp(Context context) {
        synchronized (lock) {
            if (instances.containsKey("[Peer5SdkDefault]")) {
                return getInstance();
            }
            // FLAG_DEBUGGABLE decides whether a missing key throws or quietly returns null below.
            isDebuggable = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
            // Reads the app's generated BuildConfig.DEBUG by reflection; it is false when the
            // class or field cannot be read.
            appDebugConfig = (boolean) readBuildConfigField(context, "DEBUG");
            String apiKey = null;
            try {
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = appInfo.metaData;
                apiKey = bundle != null ? bundle.getString("com.peer5.ApiKey") : null;
                if (TextUtils.isEmpty(apiKey)) {
                    if (isDebuggable) {
                        throw new IllegalArgumentException("Default Peer5 is not initialized. apiKey is null!");
                    } else {
                        // Non-debuggable apps get null instead of an exception, and nothing is
                        // started.
                        return null;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                if (isDebuggable) {
                    throw new IllegalStateException("Default Peer5 is not initialized in this process. Make sure to add ApiKey to Your manifest");
                } else {
                    return null;
                }
            }

            Application application = (Application) context.getApplicationContext();
            if (instance == null) {
                instance = new Peer5Sdk();
                // A key already set in Peer5Config takes precedence over the manifest value.
                if (TextUtils.isEmpty(Peer5Config.apiKey)) {
                    Peer5Config.apiKey = apiKey;
                }

                if (applicationRef == null) {
                    applicationRef = new WeakReference<Application>(application);
                }

                final WebViewManager manager = WebViewManager.getInstance();

                manager.context = application;
                if (isDebuggable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    WebView.setWebContentsDebuggingEnabled(true);
                }
                manager.webView = new WebView(application);
                manager.webView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                        return true;
                    }
                });
                manager.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                manager.webView.getSettings().setAppCacheEnabled(false);
                manager.webView.getSettings().setAllowFileAccessFromFileURLs(true);
                manager.webView.getSettings().setAllowFileAccess(true);
                manager.webView.getSettings().setAllowContentAccess(true);
                manager.webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
                manager.webView.clearHistory();

                manager.webView.clearCache(true);

                manager.webView.getSettings().setJavaScriptEnabled(true);

                try {
                    String peer5html = HttpUtils.readAsset(manager.context, "peer5.html");

                    // The page holds a literal <apikey> token, and replace swaps every occurrence
                    // for the configured key.
                    String injectedIntoData = peer5html.replace("<apikey>", Peer5Config.apiKey);
                    // The asset base URL lets relative references in the page resolve against the
                    // app's assets folder.
                    manager.webView.loadDataWithBaseURL("file:///android_asset/", injectedIntoData, "text/html", "UTF-8", null);

                    // the client is only installed once the page could be loaded
                    manager.webView.setWebViewClient(new WebViewClient() {
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            // RequestServer reads this flag to choose between fetching directly
                            // and calling the page's get function.
                            manager.pageLoaded = true;
                            String port = "8886";
                            String serverUrl = "http://127.0.0.1:" + port + "/";
                            manager.webView.loadUrl( "javascript:initialParams(" + "'" + port + "','" + serverUrl + "'" + ")");

                        }
                    });
                } catch (IOException e) {
                    // If the asset cannot be read, no client is installed, so pageLoaded stays
                    // false and RequestServer fetches every GET itself; the instance is still
                    // registered.
                    e.printStackTrace();
                }

                instances.put("[Peer5SdkDefault]", instance);
            }
            return getInstance();
        }
    }

    /**
     * Returns Boolean false on any failure, so the caller always gets a non-null object.
     */
    private static Object readBuildConfigField(Context context, String field) {
        Object result = false;
        try {
            String name = context.getPackageName() + ".BuildConfig";
            Class cls = Class.forName(name);
            result = cls.getField(field).get(null);
        } catch (Exception e) {
            // class or field not readable: keep false
        }
        return result;
    }

    @Nullable
    public static Peer5Sdk getInstance() {
        synchronized (lock) {
            Peer5Sdk peer5Sdk = instances.get("[Peer5SdkDefault]");
            if (peer5Sdk == null) {
                throw new IllegalStateException("Default Peer5 is not initialized. Make sure to call Peer5Sdk.initializeApp(Context) first.");
            } else {
                return peer5Sdk;
            }
        }
    }

    public static String getPeer5Url(String peerUrl) {
        String converted = HttpUtils.toProxyUrl(peerUrl);
        return converted;
    }
}
