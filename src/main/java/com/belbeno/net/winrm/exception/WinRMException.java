package com.belbeno.net.winrm.exception;

public class WinRMException extends Exception {

    public WinRMException(String message) {
        super(message);
    }
}
