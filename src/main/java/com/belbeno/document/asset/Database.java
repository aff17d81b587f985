package com.belbeno.document.asset;

import java.util.Objects;

/**
 * A database.
 */
public class Database
{
    private Long m_id;
    private String m_name;
    private String m_description;

    public Long getId()
    {
        return m_id;
    }

    public void setId(Long id)
    {
        m_id = id;
    }

    public Database withId(Long id)
    {
        m_id = id;
        return this;
    }

    public String getName()
    {
        return m_name;
    }

    public void setName(String name)
    {
        m_name = name;
    }

    public Database withName(String name)
    {
        m_name = name;
        return this;
    }

    public String getDescription()
    {
        return m_description;
    }

    public void setDescription(String description)
    {
        m_description = description;
    }

    public Database withDescription(String description)
    {
        m_description = description;
        return this;
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object)
            return true;
        if (object == null || object.getClass() != getClass())
            return false;

        Database other = (Database)object;
        return Objects.equals(m_id, other.m_id) && Objects.equals(m_name, other.m_name) && Objects.equals(m_description, other.m_description);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_id, m_name, m_description);
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + "id=" + m_id + ", " + "name=" + m_name + ", " + "description=" + m_description + "]";
    }
}
