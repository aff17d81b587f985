/*
 * Empty success reply to a connect request, carrying only the sync id passed up to Response.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.discovery;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Response;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "DiscoveryConnectionConnectResponse")
public class DiscoveryConnectionConnectResponse extends Response
{
    /**
     * This constructor always throws, so responses must be built with the sync-id constructor; it
     * exists only to give JAXB a no-arg constructor.
     */
    public DiscoveryConnectionConnectResponse()
    {
        super(null);
        throw new RuntimeException("The default constructor may not be invoked.");
    }

    
    public DiscoveryConnectionConnectResponse(String syncId)
    {
        super(syncId);
    }    
}
