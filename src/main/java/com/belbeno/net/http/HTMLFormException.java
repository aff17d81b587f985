package com.belbeno.net.http;

/**
 * Thrown when the forms of a page cannot be retrieved.
 */
public class HTMLFormException extends Exception {

    private static final long serialVersionUID = 1L;

    public HTMLFormException(String message, Throwable cause) {
        super(message, cause);
    }
}
