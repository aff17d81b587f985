package com.belbeno.assessment.policy.scap.xccdf.v12;

public class XCCDFBenchmark12Proxy {
}
