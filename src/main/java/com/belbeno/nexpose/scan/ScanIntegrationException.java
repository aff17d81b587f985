package com.belbeno.nexpose.scan;

/**
 * An exception to denote problems with scan integration.
 */
public class ScanIntegrationException extends Exception {

    /**
     * Constructor
     *
     * @param cause
     *           Exception to wrap.
     */
    public ScanIntegrationException(Throwable cause) {
        // As with Throwable(Throwable), the message becomes the cause's toString, or null when the
        // cause is null.
        super(cause);
    }

    /**
     * Constructor
     *
     * @param message
     *           An error message.
     */
    public ScanIntegrationException(String message) {
        super(message);
    }

    /**
     * Constructor
     *
     * @param message
     *           An error message.
     * @param cause
     *           Exception to wrap.
     */
    public ScanIntegrationException(String message, Throwable cause) {
        super(message, cause);
    }

}
