/*
 * Ordered container of SiloProfileSummary items, each written as a repeated SiloProfileSummary
 * element in insertion order.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class SiloProfileSummaries {

    /**
     * Starts as an empty list so add works without an earlier set.
     */
    protected List<SiloProfileSummary> m_siloProfileSummaries = new ArrayList<>();

    /**
     * Returns the live list rather than a copy, so callers' changes show up in the output.
     */
    @XmlElement(name = "SiloProfileSummary")
    public List<SiloProfileSummary> getSiloProfileSummaries() {
        return m_siloProfileSummaries;
    }

    /**
     * Keeps the caller's list as given; rejecting null keeps the field non-null for later adds.
     */
    public void setSiloProfileSummaries(List<SiloProfileSummary> siloProfileSummaries) {
        if (siloProfileSummaries == null) {
            throw new IllegalArgumentException("The silo profile summaries must be specified.");
        }

        m_siloProfileSummaries = siloProfileSummaries;
    }

    public void addSiloProfileSummary(SiloProfileSummary siloProfileSummary) {
        if (siloProfileSummary == null) {
            throw new IllegalArgumentException("The silo profile summary must be specified.");
        }

        m_siloProfileSummaries.add(siloProfileSummary);
    }

}
