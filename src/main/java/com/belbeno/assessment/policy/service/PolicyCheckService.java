package com.belbeno.assessment.policy.service;

/**
 * The service that finds the policy checks of benchmarks and the content resources they need.
 */
public class PolicyCheckService {
}
