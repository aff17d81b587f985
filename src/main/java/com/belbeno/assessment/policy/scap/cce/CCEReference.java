package com.belbeno.assessment.policy.scap.cce;

import java.util.Objects;

/**
 * A reference to a CCE item from a publisher: the name that the publisher uses.
 */
public class CCEReference {

    private final String m_id;
    private final CCEReferenceValue m_value;

    public CCEReference(String id, CCEReferenceValue value) {
        m_id = id;
        m_value = value;
    }

    public String getID() {
        return m_id;
    }

    public CCEReferenceValue getValue() {
        return m_value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CCEReference && Objects.equals(m_id, ((CCEReference) other).m_id) && Objects.equals(m_value, ((CCEReference) other).m_value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_id, m_value);
    }
}
