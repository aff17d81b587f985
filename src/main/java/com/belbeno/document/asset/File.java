package com.belbeno.document.asset;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * A file or directory.
 */
public class File
{
    private String m_name;
    private Boolean m_directory;
    private Long m_size;
    private Set<Attribute> m_attributes = new LinkedHashSet<>();

    public String getName()
    {
        return m_name;
    }

    public void setName(String name)
    {
        m_name = name;
    }

    public File withName(String name)
    {
        m_name = name;
        return this;
    }

    public Boolean getDirectory()
    {
        return m_directory;
    }

    public void setDirectory(Boolean directory)
    {
        m_directory = directory;
    }

    public File withDirectory(Boolean directory)
    {
        m_directory = directory;
        return this;
    }

    public Long getSize()
    {
        return m_size;
    }

    public void setSize(Long size)
    {
        m_size = size;
    }

    public File withSize(Long size)
    {
        m_size = size;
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

    public File withAttributes(Set<Attribute> attributes)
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

        File other = (File)object;
        return Objects.equals(m_name, other.m_name) && Objects.equals(m_directory, other.m_directory) && Objects.equals(m_size, other.m_size) && Objects.equals(m_attributes, other.m_attributes);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_name, m_directory, m_size, m_attributes);
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + "name=" + m_name + ", " + "directory=" + m_directory + ", " + "size=" + m_size + ", " + "attributes=" + m_attributes + "]";
    }
}
