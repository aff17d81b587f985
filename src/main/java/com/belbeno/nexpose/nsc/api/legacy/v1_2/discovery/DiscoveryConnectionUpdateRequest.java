/*
 * Defines the XML request for updating a discovery connection: a DiscoveryConnectionUpdateRequest
 * root wrapping one required DiscoveryConnection element that is bound to a public field.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.discovery;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Request;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Under XmlAccessType.NONE, only explicitly annotated members are mapped to XML.
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "DiscoveryConnectionUpdateRequest")
public class DiscoveryConnectionUpdateRequest extends Request {
    /* The discovery connection to update; its properties must be set. */
    @XmlElement(name = "DiscoveryConnection", required = true)
    public DiscoveryConnectionUpdateData m_discoveryConnectionUpdateData;
}
