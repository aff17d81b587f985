package com.belbeno.assessment.policy;

/**
 * Where the check of a rule is found, as stored with its locator.
 */
public enum PolicyCheckLocatorType {
    /** One check, by its name in a check file of the benchmark's content. */
    EXTERNAL,
    /** All the checks of a check file of the benchmark's content (a reference with no name). */
    EXTERNAL_ALL
}
