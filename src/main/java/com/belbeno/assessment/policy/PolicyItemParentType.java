package com.belbeno.assessment.policy;

/**
 * The kinds of parent that a policy item has: the benchmark (through its policy) or a group.
 */
public enum PolicyItemParentType {
    BENCHMARK,
    GROUP
}
