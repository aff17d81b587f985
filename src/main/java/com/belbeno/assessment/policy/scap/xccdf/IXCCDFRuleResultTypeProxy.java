package com.belbeno.assessment.policy.scap.xccdf;

public interface IXCCDFRuleResultTypeProxy<T> {
}
