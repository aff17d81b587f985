package com.belbeno.assessment.policy.service;

public class PolicyCheckService {
}
