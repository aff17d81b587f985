package com.belbeno.nexpose.nsc.api.legacy.v1_2.user;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Update a multi-tenant user.
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "MultiTenantUserUpdateResponse")
public class MultiTenantUserUpdateResponse
    extends MultiTenantUserInstanceResponse
{
    /**
     * Prevents the default constructor from being invoked.
     */
    /* package */ MultiTenantUserUpdateResponse()
    {
        // The implicit super() runs the parent's no-arg constructor, which throws first. Either
        // way, building this response without a sync ID fails.
        throw new RuntimeException("The default constructor may not be invoked.");
    }

    /**
     * Constructs a response.
     *
     * @param syncID
     *        The synchronization ID.
     * @param userID
     *        The multi-tenant user ID.
     */
    public MultiTenantUserUpdateResponse(final String syncID, final int userID)
    {
        super(syncID);
        // The ID is set after super(syncID) because Java requires the super call first. The value
        // is not range-checked.
        setMultiTenantUserID(userID);
    }
}
