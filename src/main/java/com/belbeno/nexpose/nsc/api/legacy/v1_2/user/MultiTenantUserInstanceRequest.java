package com.belbeno.nexpose.nsc.api.legacy.v1_2.user;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Request;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * An operation on a multi-tenant user instance.
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class MultiTenantUserInstanceRequest
    extends Request
{
    /**
     * Both stay null unless their attributes are present, since JAXB calls a setter only for an
     * attribute it finds. Readers must null-check either one.
     */
    protected Integer m_mtUserID;
    protected String m_mtUserName;

    /**
     * Multi-tenant user-ID accessor
     *
     * @return
     *     The multi-tenant user-ID.
     */
    @XmlAttribute(name = "user-id")
    @XmlSchemaType(name = "positiveInteger")
    public Integer getUserID()
    {
        return m_mtUserID;
    }

    /**
     * Multi-tenant user-ID mutator
     *
     * @param userID
     *     The multi-tenant user-ID to set.
     */
    public void setUserID(final Integer userID)
    {
        // Only null is rejected. The positiveInteger schema type does not stop the setter from
        // accepting zero or negative values.
        if(userID == null) throw new IllegalArgumentException("The multi-tenant user ID must be specified.");
        m_mtUserID = userID;
    }

    /**
     * Multi-tenant user name accessor.
     *
     * @return
     *      The multi-tenant user name.
     */
    @XmlAttribute(name = "user-name")
    public String getUserName()
    {
        return m_mtUserName;
    }

    /**
     * Multi-tenant user name mutator.
     *
     * @param userName
     *      The multi-tenant user name to set.
     */
    public void setUserName(final String userName)
    {
        // Empty names are rejected, but whitespace-only ones pass; the delete handler trims before
        // testing.
        if(userName == null || userName.isEmpty()) throw new IllegalArgumentException("The multi-tenant user name must be specified.");
        m_mtUserName = userName;
    }
}
