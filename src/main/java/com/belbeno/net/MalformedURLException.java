package com.belbeno.net;

/**
 * Thrown when a text is no URL that {@link ParsedURL} can parse. Unchecked, as a URL of the
 * configuration is known to be well formed where it is used.
 */
public class MalformedURLException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    public MalformedURLException(String message) {
        super(message);
    }
}
