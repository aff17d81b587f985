package com.belbeno.net.http;

/**
 * Thrown when the host of a page whose forms are asked for cannot be found.
 */
public class HTMLFormHostNotFoundException extends HTMLFormException {

    private static final long serialVersionUID = 1L;

    public HTMLFormHostNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
