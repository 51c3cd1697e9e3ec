/*
 * Packs barcode content into an http URL on a fixed host and the /directive path, with a type
 * value naming the record kind and the URL-encoded content, and unpacks the content from such
 * URLs. toBarcodeUri and parseBarcodeUri form a pair: because the content is encoded, any & or =
 * it holds cannot break the key=value split done when parsing.
 */
package com.br.syderix.util;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.br.syderix.L;
import com.br.syderix.content.Record;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class UriBarcodeUtils {
    private static final String TAG = L.toLogTag(UriBarcodeUtils.class);
    /**
     * Query keys shared by the builder and the parser.
     */
    public static final String QUERY_TYPE = "type";
    public static final String QUERY_CONTENT = "content";

    public static final String PATH = "/directive";

    /**
     * Logs a WIFI-style sample string after a UTF-8 encode and decode round trip; it returns
     * nothing.
     */
    public static void test() {
        try {
            String code = "WIFI:T:WPA;S:examplenet;P:12;;";
            code = URLEncoder.encode(code, "UTF-8");
            code = URLDecoder.decode(code, "UTF-8");
            Log.d(TAG, "docode=" + code);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the decoded content only for an http or https URL whose host (case-insensitive) and
     * path match the ones toBarcodeUri builds. Otherwise, also for text that is no valid URI, it
     * returns null.
     */
    public static String parseBarcodeUri(String url) {
        String content = null;
        // The scheme test runs first, so plain text or other schemes return null without being
        // parsed.
        if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
            URI uri = null;
            try {
                // URI.create throws IllegalArgumentException on malformed syntax; that is logged
                // and content stays null.
                uri = URI.create(url);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "not a uri: " + url);
            }
            if (uri != null) {
                String host = uri.getHost();
                if ("www.qrcodes.example".equalsIgnoreCase(host)) {
                    String path = uri.getPath();
                    if (PATH.equalsIgnoreCase(path)) {
                        // The raw query keeps percent escapes, so the split on & and = sees only
                        // the separators the builder wrote, and decoding is done afterwards on the
                        // one chosen value.
                        String query = uri.getRawQuery();
                        if (!TextUtils.isEmpty(query)) {
                            String[] qlist = query.split("&");
                            for (String q : qlist) {
                                String[] pair = q.split("=");
                                // The first "content" key wins, and "type" is ignored. An empty
                                // value, as toBarcodeUri writes for empty text, gives "".
                                if (QUERY_CONTENT.equalsIgnoreCase(pair[0])) {
                                    content = pair.length > 1 ? pair[1] : "";
                                    break;
                                }
                            }
                        }
                        if (content != null) {
                            try {
                                // A failed decode is only logged, leaving the still-encoded value
                                // as the result.
                                content = URLDecoder.decode(content, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                Log.w(TAG, "decode error of url " + url);
                            }
                        }
                    }
                }
            }
        }
        return content;
    }

    /**
     * The type key is always written; for WIFI the query starts type=wifi, but a type matching
     * none of the four cases leaves a bare type with no = before &content.
     */
    public static String toBarcodeUri(int type, String content) {
        StringBuilder sb = new StringBuilder();
        sb.append(QUERY_TYPE);
        try {
            switch (type) {
                case Record.Type.HTTP_URL:
                    sb.append("=").append(URLEncoder.encode("url", "UTF-8"));
                    break;
                case Record.Type.CONTACT:
                    sb.append("=").append(URLEncoder.encode("contact", "UTF-8"));
                    break;
                case Record.Type.EMAIL:
                    sb.append("=").append(URLEncoder.encode("email", "UTF-8"));
                    break;
                case Record.Type.WIFI:
                    sb.append("=").append(URLEncoder.encode("wifi", "UTF-8"));
                    break;
            }
        } catch (UnsupportedEncodingException e) {
            Log.w(TAG, "url encode error");
        }
        sb.append("&").append(QUERY_CONTENT);
        try {
            // URLEncoder turns spaces into + and reserved characters into escapes: a b&c becomes
            // a+b%26c, which parseBarcodeUri splits off and decodes back to a b&c.
            content = URLEncoder.encode(content, "UTF-8");
            sb.append("=").append(content);
        } catch (UnsupportedEncodingException e) {
            Log.w(TAG, "url encode error");
        }
        // Host and path are the ones parseBarcodeUri checks, so the result parses back to the
        // content.
        return "http://www.qrcodes.example" + PATH + "?" + sb;
    }

}
