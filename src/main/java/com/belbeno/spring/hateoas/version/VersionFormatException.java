package com.belbeno.spring.hateoas.version;

public class VersionFormatException extends Exception {

    public VersionFormatException(String message) {
        super(message);
    }
}
