package com.belbeno.document.asset;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * An operating system fingerprint.
 */
public class OperatingSystem extends FingerprintData
{
    private Set<Attribute> m_attributes = new LinkedHashSet<>();
    private String m_architecture;
    private String m_description;
    private String m_type;

    public Set<Attribute> getAttributes()
    {
        return m_attributes;
    }

    public void setAttributes(Set<Attribute> attributes)
    {
        m_attributes = attributes;
    }

    public OperatingSystem withAttributes(Set<Attribute> attributes)
    {
        m_attributes = attributes;
        return this;
    }

    public String getArchitecture()
    {
        return m_architecture;
    }

    public void setArchitecture(String architecture)
    {
        m_architecture = architecture;
    }

    public OperatingSystem withArchitecture(String architecture)
    {
        m_architecture = architecture;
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

    public OperatingSystem withDescription(String description)
    {
        m_description = description;
        return this;
    }

    public String getType()
    {
        return m_type;
    }

    public void setType(String type)
    {
        m_type = type;
    }

    public OperatingSystem withType(String type)
    {
        m_type = type;
        return this;
    }

    public OperatingSystem withProduct(String product)
    {
        setProduct(product);
        return this;
    }

    public OperatingSystem withFamily(String family)
    {
        setFamily(family);
        return this;
    }

    public OperatingSystem withVendor(String vendor)
    {
        setVendor(vendor);
        return this;
    }

    public OperatingSystem withVersion(String version)
    {
        setVersion(version);
        return this;
    }

    public OperatingSystem withCertainty(Double certainty)
    {
        setCertainty(certainty);
        return this;
    }

    public OperatingSystem withSource(String source)
    {
        setSource(source);
        return this;
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object)
            return true;
        if (object == null || object.getClass() != getClass())
            return false;

        if (!super.equals(object))
            return false;
        OperatingSystem other = (OperatingSystem)object;
        return Objects.equals(m_attributes, other.m_attributes) && Objects.equals(m_architecture, other.m_architecture) && Objects.equals(m_description, other.m_description) && Objects.equals(m_type, other.m_type);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(super.hashCode(), m_attributes, m_architecture, m_description, m_type);
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + "attributes=" + m_attributes + ", " + "architecture=" + m_architecture + ", " + "description=" + m_description + ", " + "type=" + m_type + "]";
    }
}
