package com.belbeno.nexpose.nsc.api.legacy.v1_2.user;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A list of multi-tenant user summaries.
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class MultiTenantUserSummaries
{
    /**
     * Starts as an empty ArrayList so add works at once and an empty listing still serializes.
     */
    protected Collection<MultiTenantUserSummary> m_mtUserSummaries = new ArrayList<>();

    /**
     * Multi-tenant user summaries accessor.
     *
     * @return
     *     The multi-tenant user summaries.
     */
    @XmlElement(name = "MultiTenantUserSummary")
    public Collection<MultiTenantUserSummary> getMultiTenantUserSummaries()
    {
        return m_mtUserSummaries;
    }

    /**
     * Multi-tenant user summaries mutator.
     *
     * @param mtUserSummaries
     *     The multi-tenant user summaries to set.
     */
    public void setMultiTenantUserSummaries(final Collection<MultiTenantUserSummary> mtUserSummaries)
    {
        // Null is rejected. The caller's collection is stored as the same object, so later changes
        // to it show here, and add fails if that collection does not support it.
        if (mtUserSummaries == null)
            throw new IllegalArgumentException("The multi-tenant user summaries must be specified.");

        m_mtUserSummaries = mtUserSummaries;
    }

    /**
     * Adds a multi-tenant user summary to the list.
     *
     * @param mtUserSummary
     *     The multi-tenant user summary to add.
     */
    public void addMultiTenantUserSummary(final MultiTenantUserSummary mtUserSummary)
    {
        if (mtUserSummary == null)
            throw new IllegalArgumentException("The multi-tenant user summary must be specified.");

        // Null entries are rejected; duplicates are allowed.
        m_mtUserSummaries.add(mtUserSummary);
    }
}
