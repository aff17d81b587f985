/*
 * JAXB-bound request body whose single id attribute names the discovery connection that
 * DiscoveryConnectionConnectHandler should start.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.discovery;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Request;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "DiscoveryConnectionConnectRequest")
public class DiscoveryConnectionConnectRequest extends Request
{
    /**
     * Because this is a primitive long, an absent attribute leaves it at 0 rather than null.
     */
    @XmlAttribute(name = "id", required = true)
    @XmlSchemaType(name = "positiveInteger")
    public long m_id;

    /**
     * Public no-arg constructor so JAXB can create the object when unmarshalling.
     */
    public DiscoveryConnectionConnectRequest() {
    }
}
