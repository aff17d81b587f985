/*
 * Mutable holder for the connection and credential values passed to
 * IScanCredentialService.getCredentials and getEndpoint; it only stores and returns what it is
 * given.
 */
package com.belbeno.nexpose.credentials.service;

/**
 * CredentialInfo refers to the model object that has all the credential data.
 */
public class CredentialInfo
{
    
    /**
     * The int fields start at 0, so a site, engine or port that was never set reads back as 0.
     */
    private int  m_siteID;
    private int m_engineID;
    /**
     * The service is kept as a free-text name, not as a ServiceCategory.
     */
    private String m_service;
    private String m_domain;
    private String m_database;
    private String m_userName;
    private String m_password;
    private String m_privilegeElevationUserName;
    private String m_privilegeElevationPassword;
    private String m_privilegeElevationType;
    private String m_pemkey;
    private String m_snmpv3AuthType;
    private String m_snmpv3PrivType;
    private String m_snmpv3PrivPassword;
    private String m_dev;
    private int m_port;

    public String getDatabase()
    {
        return m_database;
    }

    public void setDatabase( String database )
    {
        this.m_database = database;
    }

    public String getUserName()
    {
        return m_userName;
    }

    /**
     * Setters assign without checks, so null or empty strings are stored as given and returned
     * unchanged by the getters.
     */
    public void setUserName( String userName )
    {
        this.m_userName = userName;
    }

    public String getPassword()
    {
        return m_password;
    }

    public void setPassword( String password )
    {
        this.m_password = password;
    }

    public String getPrivilegeElevationUserName()
    {
        return m_privilegeElevationUserName;
    }

    public void setPrivilegeElevationUserName( String privilegeElevationUserName )
    {
        this.m_privilegeElevationUserName = privilegeElevationUserName;
    }

    public String getPrivilegeElevationPassword()
    {
        return m_privilegeElevationPassword;
    }

    public void setPrivilegeElevationPassword( String privilegeElevationPassword )
    {
        this.m_privilegeElevationPassword = privilegeElevationPassword;
    }

    public String getPrivilegeElevationType()
    {
        return m_privilegeElevationType;
    }

    /**
     * pvtType is stored as the privilege elevation type.
     */
    public void setPrivilegeElevationType( String pvtType )
    {
        this.m_privilegeElevationType = pvtType;
    }

    public String getPemkey()
    {
        return m_pemkey;
    }

    public void setPemkey( String pemkey )
    {
        this.m_pemkey = pemkey;
    }

    public String getSnmpv3AuthType()
    {
        return m_snmpv3AuthType;
    }

    public void setSnmpv3AuthType( String snmpv3AuthType )
    {
        this.m_snmpv3AuthType = snmpv3AuthType;
    }

    public String getSnmpv3PrivType()
    {
        return m_snmpv3PrivType;
    }

    public void setSnmpv3PrivType( String snmpv3PrivType )
    {
        this.m_snmpv3PrivType = snmpv3PrivType;
    }

    public String getSnmpv3PrivPassword()
    {
        return m_snmpv3PrivPassword;
    }

    public void setSnmpv3PrivPassword( String snmpv3PrivPassword )
    {
        this.m_snmpv3PrivPassword = snmpv3PrivPassword;
    }

    public String getDev()
    {
        return m_dev;
    }

    public void setDev( String dev )
    {
        this.m_dev = dev;
    }

    public int getPort()
    {
        return m_port;
    }

    public void setPort( int port )
    {
        this.m_port = port;
    }

    public int getSiteID()
    {
        return m_siteID;
    }

    public void setSiteID( int m_siteID )
    {
        // The parameter has the same name as the field, so the "this." prefix is required; without
        // it the value would be assigned to the parameter and the field would stay 0.
        this.m_siteID = m_siteID;
    }

    public int getEngineID()
    {
        return m_engineID;
    }

    public void setEngineID( int m_engineID )
    {
        // The "this." prefix is needed here for the same reason, because the parameter shadows the
        // field.
        this.m_engineID = m_engineID;
    }

    public String getService()
    {
        return m_service;
    }

    public void setService( String m_service )
    {
        // The parameter shadows the field, so removing "this." would leave the field unchanged.
        this.m_service = m_service;
    }

    public String getDomain()
    {
        return m_domain;
    }

    public void setDomain( String m_domain )
    {
        // The parameter shadows the field, so the "this." prefix is what makes the assignment
        // reach it.
        this.m_domain = m_domain;
    }
}
