package com.belbeno.assessment.policy.platform.specification;

public class PlatformCheckReference {
}
