package com.belbeno.nexpose.nsc.api.legacy.v1_2.user;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * A summary of a multi-tenant user instance.
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class MultiTenantUserSummary
    extends MultiTenantUserData
{
    /**
     * Primitive fields default to 0 and false until set.
     */
    private int m_userID;
    private String m_authSource;
    private String m_authModule;
    private boolean m_locked;
    private int m_siloCount;

    /**
     * No-arg constructor for JAXB; the strings stay null and the ints 0 until set.
     */
    public MultiTenantUserSummary()
    {
    }

    /**
     * Constructs a multi-tenant user instance summary.
     *
     * @param userID
     *     The user ID.
     * @param authSource
     *     The name of the authentication source for the user.
     * @param authModule
     *     The name of the authentication module for the user.
     * @param userName
     *     The user's username identity.
     * @param fullName
     *     The user's full name.
     * @param superuser
     *     True, if the user is a superuser; false, otherwise.
     * @param enabled
     *     True, if the user is enabled; false, otherwise.
     * @param locked
     *     True, if the user is locked; false, otherwise.
     * @param siloCount
     *     The number of silos to which the user has been granted access.
     */
    public MultiTenantUserSummary(int userID, String authSource, String authModule,
                                  String userName, String fullName, boolean superuser, boolean enabled,
                                  boolean locked, int siloCount)
    {
        // The super constructor validates userName and fullName first, so a blank name throws
        // before any summary field is set. Email is not set here and stays null.
        super(userName, fullName, superuser, enabled);
        setUserID(userID);
        setAuthSource(authSource);
        setAuthModule(authModule);
        setLocked(locked);
        setSiloCount(siloCount);
    }

    /**
     * The user's ID.
     */
    @XmlAttribute(name = "id", required = true)
    @XmlSchemaType(name = "positiveInteger")
    public int getUserID()
    {
        return m_userID;
    }
    public void setUserID(int userID)
    {
        // No range check: 0 or a negative is accepted and written out, although the schema type is
        // positiveInteger.
        m_userID = userID;
    }

    /**
     * The user's authentication source.
     */
    @XmlAttribute(name = "auth-source", required = true)
    public String getAuthSource()
    {
        return m_authSource;
    }
    public void setAuthSource(String authSource)
    {
        // Required: null or "" throws, but a whitespace-only value is accepted.
        if (authSource == null || authSource.isEmpty())
            throw new IllegalArgumentException("The authorization source must be specified.");
        m_authSource = authSource;
    }

    /**
     * The user's authentication module.
     */
    @XmlAttribute(name = "auth-module", required = true)
    public String getAuthModule()
    {
        return m_authModule;
    }
    public void setAuthModule(String authModule)
    {
        // Same rule as the auth source: null or "" throws, whitespace passes.
        if (authModule == null || authModule.isEmpty())
            throw new IllegalArgumentException("The authorization module must be specified.");
        m_authModule = authModule;
    }

    /**
     * True if the user is locked out; false, otherwise.
     */
    @XmlAttribute(name = "locked", required = true)
    public boolean isLocked()
    {
        return m_locked;
    }
    public void setLocked(boolean locked)
    {
        m_locked = locked;
    }

    /**
     * The count of silos to which the user has been granted access.
     */
    @XmlAttribute(name = "silo-count", required = true)
    @XmlSchemaType(name = "nonNegativeInteger")
    public int getSiloCount()
    {
        return m_siloCount;
    }
    public void setSiloCount(int siloCount)
    {
        // Negative counts are accepted, although the schema type is nonNegativeInteger.
        m_siloCount = siloCount;
    }
}
