package com.belbeno.assessment.policy.plugin.oval.collector;

public class OVALComponentEnumeration {
}
