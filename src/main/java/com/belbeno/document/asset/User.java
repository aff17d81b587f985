package com.belbeno.document.asset;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * A user account.
 */
public class User
{
    private Long m_id;
    private String m_name;
    private String m_fullName;
    private Set<Attribute> m_attributes = new LinkedHashSet<>();

    public Long getId()
    {
        return m_id;
    }

    public void setId(Long id)
    {
        m_id = id;
    }

    public User withId(Long id)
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

    public User withName(String name)
    {
        m_name = name;
        return this;
    }

    public String getFullName()
    {
        return m_fullName;
    }

    public void setFullName(String fullName)
    {
        m_fullName = fullName;
    }

    public User withFullName(String fullName)
    {
        m_fullName = fullName;
        return this;
    }

    public Set<Attribute> getAttributes()
    {
        return m_attributes;
    }

    public void setAttributes(Set<Attribute> attributes)
    {
        m_attributes = attributes;
    }

    public User withAttributes(Set<Attribute> attributes)
    {
        m_attributes = attributes;
        return this;
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object)
            return true;
        if (object == null || object.getClass() != getClass())
            return false;

        User other = (User)object;
        return Objects.equals(m_id, other.m_id) && Objects.equals(m_name, other.m_name) && Objects.equals(m_fullName, other.m_fullName) && Objects.equals(m_attributes, other.m_attributes);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_id, m_name, m_fullName, m_attributes);
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + "id=" + m_id + ", " + "name=" + m_name + ", " + "fullName=" + m_fullName + ", " + "attributes=" + m_attributes + "]";
    }
}
