package com.belbeno.model.asset.types;

import java.io.Serializable;
import java.util.Objects;

/**
 * An identifier that a source gives an asset, such as an agent or device ID.
 */
public class UniqueID implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String m_source;
    private final String m_value;

    public UniqueID(String source, String value) {
        if (value == null) {
            throw new IllegalArgumentException("The unique ID cannot be null.");
        }
        m_source = source;
        m_value = value;
    }

    public String getSource() {
        return m_source;
    }

    public String getValue() {
        return m_value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof UniqueID && m_value.equals(((UniqueID) other).m_value) && Objects.equals(m_source, ((UniqueID) other).m_source);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_source, m_value);
    }

    @Override
    public String toString() {
        return m_source + ":" + m_value;
    }
}
