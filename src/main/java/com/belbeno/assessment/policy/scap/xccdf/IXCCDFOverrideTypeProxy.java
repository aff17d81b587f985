package com.belbeno.assessment.policy.scap.xccdf;

public interface IXCCDFOverrideTypeProxy<T> {
}
