/*
 * Reply to a listing request, writing each connection summary as a repeated
 * DiscoveryConnectionSummary element.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.discovery;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Response;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "DiscoveryConnectionListingResponse")
public class DiscoveryConnectionListingResponse extends Response
{
    /**
     * This list is null when built with the sync-id-only constructor. In that case, as with an
     * empty list, no summary elements are written.
     */
    @XmlElement(name = "DiscoveryConnectionSummary")
    public List<DiscoveryConnectionSummary> m_discoveryConnectionSummaries;

    /**
     * Package-private and always throws; it exists for JAXB, and replies are built with one of the
     * public constructors.
     */
    DiscoveryConnectionListingResponse()
    {
        super(null);
        throw new RuntimeException("The default constructor may not be invoked.");
    }

    public DiscoveryConnectionListingResponse(String syncID)
    {
        super(syncID);
    }

    public DiscoveryConnectionListingResponse(String syncID, List<DiscoveryConnectionSummary> summaries)
    {
        super(syncID);
        // The caller's list is stored, not copied, so later changes to that list show up in the
        // response.
        m_discoveryConnectionSummaries = summaries;
    }
}
