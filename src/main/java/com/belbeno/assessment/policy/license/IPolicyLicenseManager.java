package com.belbeno.assessment.policy.license;

public interface IPolicyLicenseManager {
}
