package com.belbeno.nexpose.nsc.api.legacy.v1_2.user;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Response;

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
public class MultiTenantUserInstanceResponse
    extends Response
{
    /**
     * A primitive int, so an ID that is never set is written as 0 despite the positiveInteger
     * schema type.
     */
    protected int m_mtUserID;

    /**
     * Prevents the default constructor from being invoked.
     */
    /* package */ MultiTenantUserInstanceResponse()
    {
        // Package-private constructor for JAXB that always throws. Subclass no-arg constructors
        // that reach it implicitly fail the same way.
        super(null);
        throw new RuntimeException("The default constructor may not be invoked.");
    }

    /**
     * Constructs a response.
     *
     * @param syncID
     *        The synchronization ID.
     */
    public MultiTenantUserInstanceResponse(final String syncID)
    {
        super(syncID);
    }

    /**
     * Multi-tenant user-ID accessor.
     * 
     * @return
     *     The multi-tenant user-ID.
     */
    @XmlAttribute(name = "user-id", required = true)
    @XmlSchemaType(name = "positiveInteger")
    public int getMultiTenantUserID()
    {
        return m_mtUserID;
    }

    /**
     * Multi-tenant user-ID mutator
     * 
     * @param userID
     *     The multi-tenant user-ID to set.
     */
    public void setMultiTenantUserID(final int userID)
    {
        // No range check; any int, including 0 or a negative, is written out.
        m_mtUserID = userID;
    }


}
