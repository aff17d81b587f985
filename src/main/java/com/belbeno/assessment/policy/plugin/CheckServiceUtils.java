package com.belbeno.assessment.policy.plugin;

/**
 * Helpers of the policy check services.
 */
public class CheckServiceUtils {
}
