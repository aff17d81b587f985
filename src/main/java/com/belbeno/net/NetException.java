package com.belbeno.net;

public class NetException extends Exception {

    public NetException(String message) {
        super(message);
    }
}
