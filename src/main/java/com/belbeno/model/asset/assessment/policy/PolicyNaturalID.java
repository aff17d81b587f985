package com.belbeno.model.asset.assessment.policy;

public class PolicyNaturalID {
}
