/*
 * Request body for listing discovery connections; it adds no fields beyond what Request supplies,
 * such as the sync id.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.discovery;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Request;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "DiscoveryConnectionListingRequest")
public class DiscoveryConnectionListingRequest extends Request
{
    public DiscoveryConnectionListingRequest()
    {
    }
}
