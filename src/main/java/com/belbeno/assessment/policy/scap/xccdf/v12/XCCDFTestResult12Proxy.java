package com.belbeno.assessment.policy.scap.xccdf.v12;

public class XCCDFTestResult12Proxy {
}
