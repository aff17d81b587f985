package com.belbeno.assessment.policy;

public class PolicyItem<T> {
}
