package com.belbeno.assessment.policy.scap.cce;

import java.util.Objects;

/**
 * A parameter of a CCE item: the setting that the item configures.
 */
public class CCEParameter {

    private final String m_id;

    public CCEParameter(String id) {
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
        return other instanceof CCEParameter && m_id.equals(((CCEParameter) other).m_id);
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
