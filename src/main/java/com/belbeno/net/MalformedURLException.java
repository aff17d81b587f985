package com.belbeno.net;

/**
 * Thrown when a text is no URL that {@link ParsedURL} can parse.
 */
public class MalformedURLException extends java.net.MalformedURLException {

    private static final long serialVersionUID = 1L;

    public MalformedURLException(String message) {
        super(message);
    }
}
