package com.belbeno.assessment.policy;

public class XCCDFComplexCheck12Proxy {
}
