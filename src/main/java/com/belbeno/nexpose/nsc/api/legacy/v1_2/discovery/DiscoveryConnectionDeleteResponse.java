/*
 * Empty success reply to a delete request, carrying only the sync id passed up to Response.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.discovery;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Response;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "DiscoveryConnectionDeleteResponse")
public class DiscoveryConnectionDeleteResponse extends Response
{
    /**
     * Always throws, so replies must be built with the sync-id constructor; it exists only for
     * JAXB.
     */
    public DiscoveryConnectionDeleteResponse()
    {
        super(null);
        throw new RuntimeException("The default constructor may not be invoked.");
    }

    public DiscoveryConnectionDeleteResponse(String syncID)
    {
        super(syncID);
    }
}
