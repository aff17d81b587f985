package com.belbeno.model.scap;

public class XCCDFValidatorFactory {
}
