package com.belbeno.spring.hateoas.version;

/**
 * Thrown when a text names no version.
 */
public class VersionFormatException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    public VersionFormatException(String message) {
        super(message);
    }

    public VersionFormatException(Throwable cause) {
        super(cause);
    }
}
