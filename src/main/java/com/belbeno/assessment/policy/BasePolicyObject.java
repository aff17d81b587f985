package com.belbeno.assessment.policy;

public class BasePolicyObject<T> {
}
