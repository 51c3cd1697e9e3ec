package com.br.syderix;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Links on the app's server. Its base is the system property "syderix.server", by default the
 * app's server.
 */
public final class URLUtils {

    public static final String SERVER_PROPERTY = "syderix.server";
    private static final String DEFAULT_SERVER = "http://203.0.113.10:3000/";

    private URLUtils() {
    }

    /**
     * Joins a path to the server base, with one slash between them.
     */
    public static String of(String path) {
        String base = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return path.startsWith("/") ? base + path : base + "/" + path;
    }

    /**
     * Encodes text as a UTF-8 query value.
     */
    public static String encodeURL(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
