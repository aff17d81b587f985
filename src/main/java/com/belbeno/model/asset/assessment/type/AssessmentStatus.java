package com.belbeno.model.asset.assessment.type;

/**
 * Whether a vulnerability was found on an asset.
 */
public enum AssessmentStatus {
    VULNERABLE,
    NOT_VULNERABLE
}
