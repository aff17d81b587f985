package com.belbeno.model.asset.types;

import java.io.Serializable;
import java.util.Objects;

/**
 * A host name of an asset, with the source that reported it (see {@link HostNameSource}).
 */
public class HostName implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String m_source;
    private final String m_name;

    public HostName(String source, String name) {
        if (name == null) {
            throw new IllegalArgumentException("The host name cannot be null.");
        }
        m_source = source;
        m_name = name;
    }

    public String getSource() {
        return m_source;
    }

    public String getName() {
        return m_name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof HostName && m_name.equalsIgnoreCase(((HostName) other).m_name) && Objects.equals(m_source, ((HostName) other).m_source);
    }

    @Override
    public int hashCode() {
        return m_name.toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return m_name;
    }
}
