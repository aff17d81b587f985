package com.belbeno.nexpose.nsc.api.legacy.v1_2.user;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Response;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Deletes a multi-tenant user.
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "MultiTenantUserDeleteResponse")
public class MultiTenantUserDeleteResponse
    extends Response
{
    /**
     * Prevents the default constructor from being invoked.
     */
    public MultiTenantUserDeleteResponse()
    {
        // Java requires the super call first. The constructor then always throws, so a response
        // can only be built with a sync ID.
        super(null);
        throw new RuntimeException("The default constructor may not be invoked.");
    }

    /**
     * Constructs a response.
     *
     * @param syncID
     *        The synchronization ID.
     */
    public MultiTenantUserDeleteResponse(final String syncID)
    {
        super(syncID);
    }
}
