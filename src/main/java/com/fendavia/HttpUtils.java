/*
 * Static string helpers for the local proxy: reading an asset as text, mapping a real URL to its
 * proxy form, joining lines, and putting a scheme back on a proxied path.
 */
package com.fendavia;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

public final class HttpUtils {

    public static String readAsset(Context context, String pathInAssets) throws IOException {
        InputStream is = context.getAssets().open(pathInAssets);
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = "";

        while ((line = reader.readLine()) != null) {
            // Line terminators are dropped, so the asset comes back as a single line.
            sb.append(line);
        }

        reader.close();
        return sb.toString();
    }

    public static String toProxyUrl(String realUrl) {
        String converted = realUrl;
        try {
            URL url = new URL(realUrl);
            String query = url.getQuery();
            String proxyHostName = "127.0.0.1";
            converted = "http://" + proxyHostName + ":" + 8886 + "/" + url.getAuthority() + url.getPath();
            if (query != null) {
                converted += "?" + query;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            converted = realUrl;
        }
        return converted;
    }

    public static String join(String[] parts, String delimiter){
        StringBuilder stringBuilder = new StringBuilder();
        for (String part : parts){
            stringBuilder.append(part).append(delimiter);

        }
        return stringBuilder.toString();
    }

    public static String fixScheme(String url){
        try{
            return "http:/" + url;
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return url;

    }
}
