/*
 * Response carrying the summaries of all listed silo profiles under the element
 * SiloProfileSummaries, with the sync ID held by the Response base class.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Response;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "SiloProfileListingResponse")
public class SiloProfileListingResponse
    extends Response {

    private SiloProfileSummaries m_siloProfileSummaries;

    /**
     * This constructor always throws after the base call, and package-private access also hides it
     * from other packages.
     */
    SiloProfileListingResponse() {
        super(null);
        throw new RuntimeException("The default constructor may not be invoked.");
    }

    public SiloProfileListingResponse(String syncID, SiloProfileSummaries summaries) {
        super(syncID);
        setSiloProfileSummaries(summaries);
    }

    @XmlElement(name = "SiloProfileSummaries")
    public SiloProfileSummaries getSiloProfileSummaries() {
        return m_siloProfileSummaries;
    }

    /**
     * Accepts null, unlike the config response's setter, so the summaries element may be missing.
     */
    public void setSiloProfileSummaries(SiloProfileSummaries siloProfileSummaries) {
        m_siloProfileSummaries = siloProfileSummaries;
    }

}
