package com.belbeno.model.asset.assessment.policy;

/**
 * The result of the check of a policy rule on an asset or endpoint, as a scan reports it.
 */
public class PolicyRuleCheckResult {
}
