package com.belbeno.nexpose.nsc.controller.dto;

/**
 * An operating system fingerprint of a scanned node, with the certainty and the source of the fingerprint.
 */
public class OperatingSystemFingerprintDTO
{
    private String m_vendor;
    private String m_family;
    private String m_deviceClass;
    private String m_architecture;
    private String m_product;
    private String m_version;
    private float m_certainty;
    private String m_source;

    public String getVendor()
    {
        return m_vendor;
    }

    public void setVendor(String vendor)
    {
        m_vendor = vendor;
    }

    public String getFamily()
    {
        return m_family;
    }

    public void setFamily(String family)
    {
        m_family = family;
    }

    public String getDeviceClass()
    {
        return m_deviceClass;
    }

    public void setDeviceClass(String deviceClass)
    {
        m_deviceClass = deviceClass;
    }

    public String getArchitecture()
    {
        return m_architecture;
    }

    public void setArchitecture(String architecture)
    {
        m_architecture = architecture;
    }

    public String getProduct()
    {
        return m_product;
    }

    public void setProduct(String product)
    {
        m_product = product;
    }

    public String getVersion()
    {
        return m_version;
    }

    public void setVersion(String version)
    {
        m_version = version;
    }

    public float getCertainty()
    {
        return m_certainty;
    }

    public void setCertainty(float certainty)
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
}
