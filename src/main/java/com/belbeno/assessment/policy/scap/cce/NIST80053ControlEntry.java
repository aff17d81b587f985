package com.belbeno.assessment.policy.scap.cce;

public class NIST80053ControlEntry {
}
