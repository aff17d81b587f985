package com.belbeno.model.asset.assessment.policy;

import java.io.Serializable;

/**
 * The result of the check of a policy rule on an asset or endpoint, as a scan reports it.
 */
public class PolicyRuleCheckResult implements Serializable {

    private static final long serialVersionUID = 1L;
}
