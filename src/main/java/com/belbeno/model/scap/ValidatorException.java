package com.belbeno.model.scap;

/**
 * Thrown when SCAP content does not validate against its schema.
 */
public class ValidatorException extends Exception {

    private static final long serialVersionUID = 1L;

    public ValidatorException(String message) {
        super(message);
    }
}
