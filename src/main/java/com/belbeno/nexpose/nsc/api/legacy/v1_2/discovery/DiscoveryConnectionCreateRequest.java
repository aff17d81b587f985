/*
 * Request body for creating a discovery connection, with all settings carried in one
 * DiscoveryConnection child element.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.discovery;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Request;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "DiscoveryConnectionCreateRequest")
public class DiscoveryConnectionCreateRequest extends Request
{
    /**
     * The create handler dereferences this field without a null check, so the element must be
     * present.
     */
    @XmlElement(name = "DiscoveryConnection", required = true)
    public DiscoveryConnectionCreateData m_discoveryConnectionCreateData;

    /**
     * No-arg constructor so JAXB can instantiate the request.
     */
    public DiscoveryConnectionCreateRequest() { }
}
