package com.belbeno.document.asset;

import java.util.Objects;

/**
 * A host name and where it was learned.
 */
public class Hostname
{
    private String m_name;
    private String m_source;

    public String getName()
    {
        return m_name;
    }

    public void setName(String name)
    {
        m_name = name;
    }

    public Hostname withName(String name)
    {
        m_name = name;
        return this;
    }

    public String getSource()
    {
        return m_source;
    }

    public void setSource(String source)
    {
        m_source = source;
    }

    public Hostname withSource(String source)
    {
        m_source = source;
        return this;
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object)
            return true;
        if (object == null || object.getClass() != getClass())
            return false;

        Hostname other = (Hostname)object;
        return Objects.equals(m_name, other.m_name) && Objects.equals(m_source, other.m_source);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_name, m_source);
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + "name=" + m_name + ", " + "source=" + m_source + "]";
    }
}
