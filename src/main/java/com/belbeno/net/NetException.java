package com.belbeno.net;

/**
 * Thrown when a network operation fails.
 */
public class NetException extends Exception {

    private static final long serialVersionUID = 1L;

    public NetException(String message) {
        super(message);
    }
}
