package com.belbeno.document.asset;

import java.util.Objects;

/**
 * A service fingerprint.
 */
public class Service extends FingerprintData
{
    private String m_name;

    public String getName()
    {
        return m_name;
    }

    public void setName(String name)
    {
        m_name = name;
    }

    public Service withName(String name)
    {
        m_name = name;
        return this;
    }

    public Service withProduct(String product)
    {
        setProduct(product);
        return this;
    }

    public Service withFamily(String family)
    {
        setFamily(family);
        return this;
    }

    public Service withVendor(String vendor)
    {
        setVendor(vendor);
        return this;
    }

    public Service withVersion(String version)
    {
        setVersion(version);
        return this;
    }

    public Service withCertainty(Double certainty)
    {
        setCertainty(certainty);
        return this;
    }

    public Service withSource(String source)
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
        Service other = (Service)object;
        return Objects.equals(m_name, other.m_name);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(super.hashCode(), m_name);
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + "name=" + m_name + "]";
    }
}
