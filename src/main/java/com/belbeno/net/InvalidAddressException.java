package com.belbeno.net;

import java.io.IOException;

/**
 * Thrown when a text is not a valid address, address range, CIDR block or endpoint.
 */
public class InvalidAddressException extends IOException {

    private static final long serialVersionUID = 1L;

    public InvalidAddressException(String message) {
        super(message);
    }
}
