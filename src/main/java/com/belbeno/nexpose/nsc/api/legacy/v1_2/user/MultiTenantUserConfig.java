package com.belbeno.nexpose.nsc.api.legacy.v1_2.user;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * The configuration of a multi-tenant user: the user's data, authentication source, password and
 * the silos to which the user has been granted access.
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class MultiTenantUserConfig
    extends MultiTenantUserData
{
    private int m_authSrcID;
    private String m_password;
    private int m_siloCount;
    private List<String> m_siloAccess = new ArrayList<>();

    /**
     * No-arg constructor for JAXB.
     */
    public MultiTenantUserConfig()
    {
    }

    public MultiTenantUserConfig(String userName, String fullName, boolean superuser, boolean enabled, int siloCount)
    {
        super(userName, fullName, superuser, enabled);
        setSiloCount(siloCount);
    }

    /**
     * The ID of the user's authentication source.
     */
    @XmlAttribute(name = "authsrcid", required = true)
    public int getAuthSrcID()
    {
        return m_authSrcID;
    }
    public void setAuthSrcID(int authSrcID)
    {
        m_authSrcID = authSrcID;
    }

    /**
     * The user's password; none keeps the stored one.
     */
    @XmlAttribute(name = "password")
    public String getPassword()
    {
        return m_password;
    }
    public void setPassword(String password)
    {
        m_password = password;
    }

    /**
     * The count of silos to which the user has been granted access.
     */
    @XmlAttribute(name = "silo-count")
    @XmlSchemaType(name = "nonNegativeInteger")
    public int getSiloCount()
    {
        return m_siloCount;
    }
    public void setSiloCount(int siloCount)
    {
        m_siloCount = siloCount;
    }

    /**
     * The IDs of the silos to which the user has been granted access.
     */
    @XmlElementWrapper(name = "SiloAccesses")
    @XmlElement(name = "SiloAccess")
    public List<String> getSiloAccess()
    {
        return m_siloAccess;
    }
    public void setSiloAccess(List<String> siloAccess)
    {
        m_siloAccess = siloAccess == null ? new ArrayList<>() : siloAccess;
    }
}
