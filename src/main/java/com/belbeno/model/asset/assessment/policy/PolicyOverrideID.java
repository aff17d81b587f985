package com.belbeno.model.asset.assessment.policy;

import com.belbeno.model.identity.typesafe.TypeSafeLongID;

/**
 * Identifies a policy rule override.
 */
public class PolicyOverrideID extends TypeSafeLongID {

    private static final long serialVersionUID = 1L;

    public PolicyOverrideID(Long id) {
        super(id);
    }
}
