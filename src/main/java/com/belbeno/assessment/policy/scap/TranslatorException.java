package com.belbeno.assessment.policy.scap;

/**
 * Thrown when policy results cannot be translated into SCAP content.
 */
public class TranslatorException extends Exception {

    private static final long serialVersionUID = 1L;

    public TranslatorException(String message) {
        super(message);
    }
}
