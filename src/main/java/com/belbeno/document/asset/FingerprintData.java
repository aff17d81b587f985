package com.belbeno.document.asset;

import java.util.Objects;

/**
 * What a fingerprint tells of a product, how sure it is and where it was learned.
 */
public abstract class FingerprintData
{
    private String m_product;
    private String m_family;
    private String m_vendor;
    private String m_version;
    private Double m_certainty;
    private String m_source;

    public String getProduct()
    {
        return m_product;
    }

    public void setProduct(String product)
    {
        m_product = product;
    }

    public String getFamily()
    {
        return m_family;
    }

    public void setFamily(String family)
    {
        m_family = family;
    }

    public String getVendor()
    {
        return m_vendor;
    }

    public void setVendor(String vendor)
    {
        m_vendor = vendor;
    }

    public String getVersion()
    {
        return m_version;
    }

    public void setVersion(String version)
    {
        m_version = version;
    }

    public Double getCertainty()
    {
        return m_certainty;
    }

    public void setCertainty(Double certainty)
    {
        m_certainty = certainty;
    }

    public String getSource()
    {
        return m_source;
    }

    public void setSource(String source)
    {
        m_source = source;
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object)
            return true;
        if (object == null || object.getClass() != getClass())
            return false;

        FingerprintData other = (FingerprintData)object;
        return Objects.equals(m_product, other.m_product) && Objects.equals(m_family, other.m_family) && Objects.equals(m_vendor, other.m_vendor) && Objects.equals(m_version, other.m_version) && Objects.equals(m_certainty, other.m_certainty) && Objects.equals(m_source, other.m_source);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_product, m_family, m_vendor, m_version, m_certainty, m_source);
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + "product=" + m_product + ", " + "family=" + m_family + ", " + "vendor=" + m_vendor + ", " + "version=" + m_version + ", " + "certainty=" + m_certainty + ", " + "source=" + m_source + "]";
    }
}
