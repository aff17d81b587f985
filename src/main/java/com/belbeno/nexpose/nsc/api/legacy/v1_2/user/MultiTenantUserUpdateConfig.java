package com.belbeno.nexpose.nsc.api.legacy.v1_2.user;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Update parameters for a multi-tenant user instance.
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class MultiTenantUserUpdateConfig
    extends MultiTenantUserConfig
{
    /**
     * Primitive, so it is 0 until set; there is no "absent" state.
     */
    protected int m_mtUserID;

    /**
     * No-arg constructor for JAXB; the ID stays 0 until the attribute is read.
     */
    public MultiTenantUserUpdateConfig()
    {
    }

    /**
     * Constructs a multi-tenant user instance.
     *
     * @param userID
     *     The ID of the user.
     * @param userName
     *     The user's username identity.
     * @param fullName
     *     The user's full name.
     * @param superuser
     *     True, if the user is a superuser; false, otherwise.
     * @param enabled
     *     True, if the user is enabled; false, otherwise.
     * @param siloCount
     *     The number of silos to which the user has been granted access.
     */
    public MultiTenantUserUpdateConfig(int userID, String userName, String fullName,
                                       boolean superuser, boolean enabled, int siloCount)
    {
        // Java requires the super call first, so the ID is set after the inherited fields.
        super(userName, fullName, superuser, enabled, siloCount);
        setUserID(userID);
    }

    /**
     * The ID of the user to update.
     */
    @XmlAttribute(name = "id", required = true)
    @XmlSchemaType(name = "positiveInteger")
    public int getUserID()
    {
        return m_mtUserID;
    }
    public void setUserID(int userID)
    {
        // No check: 0 or a negative is accepted here, and the update handler echoes it in its
        // response.
        m_mtUserID = userID;
    }
}
