package com.belbeno.net;

public class MalformedURLException extends Exception {

    public MalformedURLException(String message) {
        super(message);
    }
}
