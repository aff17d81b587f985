package com.belbeno.assessment.policy;

public interface IPolicyItemParent {
}
