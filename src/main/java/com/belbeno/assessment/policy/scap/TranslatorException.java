package com.belbeno.assessment.policy.scap;

public class TranslatorException extends Exception {

    public TranslatorException(String message) {
        super(message);
    }
}
