package com.belbeno.assessment.policy.plugin.policy;

public class PolicyCheck {
}
