package com.belbeno.assessment.policy.tenant;

public class SiloResourceGroup {
}
