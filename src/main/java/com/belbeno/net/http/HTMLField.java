package com.belbeno.net.http;

import java.io.Serializable;
import java.util.Objects;

/**
 * A field of an HTML form: its name, value and type, whether it is checked, and whether a script
 * sets it.
 */
public class HTMLField implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String m_name;
    private final String m_value;
    private final String m_type;
    private final boolean m_checked;
    private final boolean m_dynamic;

    public HTMLField(String name, String value, String type, boolean checked, boolean dynamic) {
        m_name = name;
        m_value = value;
        m_type = type;
        m_checked = checked;
        m_dynamic = dynamic;
    }

    public String getName() {
        return m_name;
    }

    public String getValue() {
        return m_value;
    }

    public String getType() {
        return m_type;
    }

    public boolean isChecked() {
        return m_checked;
    }

    public boolean isDynamic() {
        return m_dynamic;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof HTMLField && Objects.equals(m_name, ((HTMLField) other).m_name) && Objects.equals(m_value, ((HTMLField) other).m_value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_name, m_value);
    }
}
