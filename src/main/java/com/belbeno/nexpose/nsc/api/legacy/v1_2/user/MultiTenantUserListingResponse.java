package com.belbeno.nexpose.nsc.api.legacy.v1_2.user;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Response;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Lists all multi-tenant users.
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "MultiTenantUserListingResponse")
public class MultiTenantUserListingResponse
    extends Response
{
    /**
     * Written once, by the constructor; the setter refuses to replace it.
     */
    protected MultiTenantUserSummaries m_mtUserSummaries;

    /**
     * Prevents the default constructor from being invoked.
     */
    /* package */ MultiTenantUserListingResponse()
    {
        // Kept for JAXB but always throws, so every response carries a sync ID and summaries.
        super(null);
        throw new RuntimeException("The default constructor may not be invoked.");
    }

    /**
     * Constructs a response.
     *
     * @param syncID
     *        The synchronization ID.
     * @param mtUserSummaries
     *        The multi-tenant user summaries.
     */
    public MultiTenantUserListingResponse(final String syncID, final MultiTenantUserSummaries mtUserSummaries)
    {
        super(syncID);
        // After this call the summaries cannot be swapped out, though the returned object can
        // still be changed in place.
        setMTUserSummaries(mtUserSummaries);
    }

    /**
     * Multi-tenant user summaries accessor
     *
     * @return The multi-tenant user summaries.
     */
    @XmlElement(name = "MultiTenantUserSummaries")
    public MultiTenantUserSummaries getMTUserSummaries()
    {
        return m_mtUserSummaries;
    }

    /**
     * Multi-tenant user summaries mutator.
     *
     * @param mtUserSummaries
     *        The multi-tenant user summaries to set.
     */
    public void setMTUserSummaries(final MultiTenantUserSummaries mtUserSummaries)
    {
        // The null check comes first, so a null argument always gives IllegalArgumentException,
        // even on a second call.
        if (mtUserSummaries == null)
            throw new IllegalArgumentException("The multi-tenant user summaries cannot be null.");

        // Write-once: a second non-null value raises IllegalStateException instead of overwriting.
        if (m_mtUserSummaries != null)
            throw new IllegalStateException("The multi-tenant user summaries have already been set. They cannot be reset.");

        m_mtUserSummaries = mtUserSummaries;
    }
}
