package com.belbeno.net.http;

public class HTTPException extends Exception {

    public HTTPException(String message) {
        super(message);
    }
}
