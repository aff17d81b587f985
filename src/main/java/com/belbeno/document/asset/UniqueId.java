package com.belbeno.document.asset;

import java.util.Objects;

/**
 * An identifier of an asset and where it comes from.
 */
public class UniqueId
{
    private String m_id;
    private String m_source;

    public String getId()
    {
        return m_id;
    }

    public void setId(String id)
    {
        m_id = id;
    }

    public UniqueId withId(String id)
    {
        m_id = id;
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

    public UniqueId withSource(String source)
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

        UniqueId other = (UniqueId)object;
        return Objects.equals(m_id, other.m_id) && Objects.equals(m_source, other.m_source);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_id, m_source);
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + "id=" + m_id + ", " + "source=" + m_source + "]";
    }
}
