package com.belbeno.document.asset;

import java.util.Objects;

/**
 * A named value.
 */
public class Attribute
{
    private String m_name;
    private String m_value;

    public String getName()
    {
        return m_name;
    }

    public void setName(String name)
    {
        m_name = name;
    }

    public Attribute withName(String name)
    {
        m_name = name;
        return this;
    }

    public String getValue()
    {
        return m_value;
    }

    public void setValue(String value)
    {
        m_value = value;
    }

    public Attribute withValue(String value)
    {
        m_value = value;
        return this;
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object)
            return true;
        if (object == null || object.getClass() != getClass())
            return false;

        Attribute other = (Attribute)object;
        return Objects.equals(m_name, other.m_name) && Objects.equals(m_value, other.m_value);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_name, m_value);
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + "name=" + m_name + ", " + "value=" + m_value + "]";
    }
}
