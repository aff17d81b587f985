package com.belbeno.net.winrm.exception;

/**
 * Thrown when a WinRM request fails.
 */
public class WinRMException extends Exception {

    private static final long serialVersionUID = 1L;

    public WinRMException(String message) {
        super(message);
    }

    public WinRMException(String message, Throwable cause) {
        super(message, cause);
    }
}
