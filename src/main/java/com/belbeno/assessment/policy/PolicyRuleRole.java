package com.belbeno.assessment.policy;

public enum PolicyRuleRole {
}
