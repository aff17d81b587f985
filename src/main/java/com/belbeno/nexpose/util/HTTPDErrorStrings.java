/*
 * Holds error message texts in static fields that stay null until configure copies them from a
 * Properties object. Missing keys become empty strings, and each call overwrites all six fields.
 */
package com.belbeno.nexpose.util;

import java.util.Properties;

public final class HTTPDErrorStrings
{
    public static String NO_SESSION_CONTEXT;
    public static String MALFORMED_URI;
    public static String WRONG_VERSION;
    public static String MISSING_HTTP11_HOST;
    public static String NOT_FOUND;
    public static String FORBIDDEN;

    public static void configure(Properties config)
    {
        NO_SESSION_CONTEXT = config.getProperty("no.session.context", "");
        MALFORMED_URI = config.getProperty("malformed.uri", "");
        WRONG_VERSION = config.getProperty("wrong.version", "");
        MISSING_HTTP11_HOST = config.getProperty("missing.http11.host", "");
        NOT_FOUND = config.getProperty("not.found", "");
        FORBIDDEN = config.getProperty("forbidden", "");
    }
}
