package com.belbeno.model.asset.assessment.policy.legacy;

public class LegacyPolicyResultStatus {
}
