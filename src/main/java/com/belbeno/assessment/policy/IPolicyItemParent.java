package com.belbeno.assessment.policy;

/**
 * What holds policy items: a policy or its benchmark, or a policy group.
 */
public interface IPolicyItemParent {

    PolicyItemParentType getParentType();
}
