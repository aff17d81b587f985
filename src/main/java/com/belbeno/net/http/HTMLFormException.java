package com.belbeno.net.http;

public class HTMLFormException extends Exception {

    public HTMLFormException(String message) {
        super(message);
    }
}
