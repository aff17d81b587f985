package com.belbeno.assessment.policy.scap.cce;

import java.util.Objects;

/**
 * A technical mechanism by which a CCE item's setting is made.
 */
public class CCETechnicalMechanism {

    private final String m_id;

    public CCETechnicalMechanism(String id) {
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
        return other instanceof CCETechnicalMechanism && m_id.equals(((CCETechnicalMechanism) other).m_id);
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
