package com.belbeno.assessment.policy.scap.xccdf;

public interface IXCCDFBenchmarkProxy<T, U> {
}
