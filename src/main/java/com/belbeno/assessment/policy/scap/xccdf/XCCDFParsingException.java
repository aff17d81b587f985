package com.belbeno.assessment.policy.scap.xccdf;

public class XCCDFParsingException extends Exception {

    public XCCDFParsingException(String message) {
        super(message);
    }
}
