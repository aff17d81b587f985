package com.belbeno.assessment.policy.merge;

public class OvalDefinitionsMerge {
}
