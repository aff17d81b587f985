package com.belbeno.assessment.policy.plugin.oval.entity;

public class OvalEntityStateSimpleBaseType {
}
