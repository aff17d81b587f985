package com.belbeno.net.http;

import java.nio.charset.StandardCharsets;

/**
 * Encodes text for URLs.
 */
public final class URLEncoder {

    private static final String UNRESERVED = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~";

    private URLEncoder() {
    }

    /**
     * @return the text with every character that may not stand in a path percent-encoded as
     *         UTF-8; slashes stay
     */
    public static String encodePath(String path) {
        StringBuilder text = new StringBuilder();
        for (byte b : path.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if (c == '/' || UNRESERVED.indexOf(c) >= 0) {
                text.append(c);
            } else {
                text.append('%').append(String.format("%02X", b & 0xff));
            }
        }
        return text.toString();
    }
}
