package com.belbeno.assessment.policy.scap.xccdf;

public class XCCDFScoringModel {
}
