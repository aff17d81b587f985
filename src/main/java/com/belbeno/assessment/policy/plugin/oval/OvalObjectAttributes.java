package com.belbeno.assessment.policy.plugin.oval;

public class OvalObjectAttributes {
}
