package com.belbeno.net.http;

public class HTMLFormHostNotFoundException extends Exception {

    public HTMLFormHostNotFoundException(String message) {
        super(message);
    }
}
