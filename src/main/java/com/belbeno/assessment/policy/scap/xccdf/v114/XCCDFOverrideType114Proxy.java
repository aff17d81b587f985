package com.belbeno.assessment.policy.scap.xccdf.v114;

public class XCCDFOverrideType114Proxy {
}
