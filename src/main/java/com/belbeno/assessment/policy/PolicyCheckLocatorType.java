package com.belbeno.assessment.policy;

/**
 * Where the check of a rule is found, as stored with its locator.
 */
public enum PolicyCheckLocatorType {
    /** In a check file of the benchmark's content, outside the XCCDF document. */
    EXTERNAL,
    /** Within the XCCDF document itself. */
    INTERNAL
}
