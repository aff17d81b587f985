package com.belbeno.model.asset.assessment.type;

/**
 * The outcome of one vulnerability check on an asset or endpoint.
 */
public enum AssessmentResultStatus {
    /** Vulnerable, shown by exploiting it. */
    VULNERABLE_EXPL,
    /** Vulnerable, judged by the version found. */
    VULNERABLE_VERS,
    /** Possibly vulnerable. */
    VULNERABLE_POTENTIAL,
    NOT_VULNERABLE,
    /** Replaced by the result of a newer check. */
    SUPERSEDED,
    UNKNOWN,
    /** The check failed with an unexpected error. */
    UNEXPECTED_ERR,
    /** Skipped because the check is disabled. */
    SKIPPED_DISABLED,
    /** Skipped because the check could deny service. */
    SKIPPED_DOS,
    /** Skipped because the version found does not apply. */
    SKIPPED_VERS;

    /**
     * @return whether the result finds the asset vulnerable
     */
    public boolean isVulnerable() {
        return this == VULNERABLE_EXPL || this == VULNERABLE_VERS || this == VULNERABLE_POTENTIAL;
    }
}
