package com.belbeno.assessment.policy.scap.xccdf;

public interface IXCCDFTestResultProxy<T> {
}
