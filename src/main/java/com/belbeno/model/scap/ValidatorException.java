package com.belbeno.model.scap;

public class ValidatorException extends Exception {

    public ValidatorException(String message) {
        super(message);
    }
}
