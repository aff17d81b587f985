package com.belbeno.net;

import java.io.IOException;

/**
 * Thrown when a network operation fails.
 */
public class NetException extends IOException {

    private static final long serialVersionUID = 1L;

    public NetException(String message) {
        super(message);
    }
}
