package com.belbeno.spring.security.csrf;

public class CSRFTokenMissingException extends Exception {

    public CSRFTokenMissingException(String message) {
        super(message);
    }
}
