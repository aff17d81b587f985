package com.belbeno.nexpose.nsc.controller.dto;

/**
 * A service endpoint of a scanned node: its port, protocol, service name and product, and the numbers of its vulnerabilities, users and groups.
 */
public class EndpointDTO
{
    private Integer m_port;
    private String m_protocol;
    private String m_name;
    private String m_product;
    private int m_vulnCount;
    private int m_userCount;
    private int m_groupCount;

    public Integer getPort()
    {
        return m_port;
    }

    public void setPort(Integer port)
    {
        m_port = port;
    }

    public String getProtocol()
    {
        return m_protocol;
    }

    public void setProtocol(String protocol)
    {
        m_protocol = protocol;
    }

    public String getName()
    {
        return m_name;
    }

    public void setName(String name)
    {
        m_name = name;
    }

    public String getProduct()
    {
        return m_product;
    }

    public void setProduct(String product)
    {
        m_product = product;
    }

    public int getVulnCount()
    {
        return m_vulnCount;
    }

    public void setVulnCount(int vulnCount)
    {
        m_vulnCount = vulnCount;
    }

    public int getUserCount()
    {
        return m_userCount;
    }

    public void setUserCount(int userCount)
    {
        m_userCount = userCount;
    }

    public int getGroupCount()
    {
        return m_groupCount;
    }

    public void setGroupCount(int groupCount)
    {
        m_groupCount = groupCount;
    }
}
