package com.belbeno.assessment.policy.scap.cce;

import java.util.Objects;

/**
 * A publisher of references to CCE items, such as a benchmark that names them.
 */
public class CCEReferenceValue {

    private final String m_id;

    public CCEReferenceValue(String id) {
        if (id == null) {
            throw new IllegalArgumentException("The name cannot be null.");
        }
        m_id = id;
    }

    public String getID() {
        return m_id;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CCEReferenceValue && m_id.equals(((CCEReferenceValue) other).m_id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(m_id);
    }

    @Override
    public String toString() {
        return m_id;
    }
}
