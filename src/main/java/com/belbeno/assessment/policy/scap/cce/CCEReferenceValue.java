package com.belbeno.assessment.policy.scap.cce;

public class CCEReferenceValue {
}
