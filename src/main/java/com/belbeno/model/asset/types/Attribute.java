package com.belbeno.model.asset.types;

import java.io.Serializable;
import java.util.Objects;

/**
 * A named value that describes an asset or a part of it.
 */
public class Attribute implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String m_name;
    private final String m_value;

    public Attribute(String name, String value) {
        if (name == null) {
            throw new IllegalArgumentException("The attribute name cannot be null.");
        }
        m_name = name;
        m_value = value;
    }

    public String getName() {
        return m_name;
    }

    public String getValue() {
        return m_value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Attribute && m_name.equals(((Attribute) other).m_name) && Objects.equals(m_value, ((Attribute) other).m_value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_name, m_value);
    }

    @Override
    public String toString() {
        return m_name + "=" + m_value;
    }
}
