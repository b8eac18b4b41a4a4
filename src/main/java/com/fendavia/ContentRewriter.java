/*
 * Rewrites a text body line by line so that absolute http(s) URLs point at the local proxy and
 * root-relative paths become absolute against a base URL. rewriteBody decodes the bytes as UTF-8,
 * splits them on LF or CRLF, and passes the lines to resolveUrls, which changes the array in
 * place. It then joins the lines again with CRLF. Lines that start with # pass through unchanged,
 * as does any other line.
 */
package com.fendavia;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

public final class ContentRewriter {

    public static byte[] rewriteBody(String baseUrl, byte[] resource) {
        byte[] output = resource;
        String bodyStr = null;
        try {
            bodyStr = new String(resource, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return output;
        }

        // split drops trailing empty lines, and the later join ends every line, the last one
        // included, with CRLF.
        String[] bodyStrArray = bodyStr.split("\\r?\\n");
        String[] resolved = resolveUrls(baseUrl, bodyStrArray);
        String rewritten = HttpUtils.join(resolved, "\r\n");

        try {
            output = rewritten.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return output;

    }

    private static String[] resolveUrls(String baseUrl, String[] bodyStrArray){
        for (int i=0;  i < bodyStrArray.length; i++){
            String current = bodyStrArray[i];
            if (current.indexOf("#") == 0){
                continue; //skip comment
            }
            else if (current.indexOf("http") == 0){
                bodyStrArray[i] = HttpUtils.toProxyUrl(current);
            }
            else if (current.indexOf("/") == 0){
                try {
                    URL baseUrlURL = new URL(baseUrl);
                    bodyStrArray[i] = baseUrlURL.getProtocol() + "://" + baseUrlURL.getAuthority() + current;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        }
        return bodyStrArray;
    }

}
