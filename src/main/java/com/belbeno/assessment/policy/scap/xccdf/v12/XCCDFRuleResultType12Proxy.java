package com.belbeno.assessment.policy.scap.xccdf.v12;

public class XCCDFRuleResultType12Proxy {
}
