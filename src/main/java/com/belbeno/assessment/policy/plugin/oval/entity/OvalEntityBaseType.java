package com.belbeno.assessment.policy.plugin.oval.entity;

import com.belbeno.plugin.oval.common.OvalOperationEnumeration;

/**
 * An entity of an OVAL object or state: a named element, compared by its operation.
 */
public abstract class OvalEntityBaseType {

    private final String m_name;
    private final OvalOperationEnumeration m_operation;

    protected OvalEntityBaseType(String name, OvalOperationEnumeration operation) {
        m_name = name;
        m_operation = operation;
    }

    public String getName() {
        return m_name;
    }

    public OvalOperationEnumeration getOperation() {
        return m_operation;
    }
}
