/*
 * Reply to a create request, returning the sync id and, as the id attribute, the numeric id of the
 * newly saved discovery connection.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.discovery;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Response;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "DiscoveryConnectionCreateResponse")
public class DiscoveryConnectionCreateResponse extends Response
{
    /**
     * Set only by the two-argument constructor, from the saved configuration's ID.
     */
    @XmlAttribute(name = "id", required = true)
    @XmlSchemaType(name = "positiveInteger")
    public long m_discoveryConnectionID;

    /**
     * Package-private and always throws; it satisfies JAXB's need for a no-arg constructor while
     * forcing callers to supply an id.
     */
    DiscoveryConnectionCreateResponse()
    {
        super(null);
        throw new RuntimeException("The default constructor may not be invoked.");
    }

    public DiscoveryConnectionCreateResponse(String syncID, Long discoveryConnectionID)
    {
        super(syncID);
        // The Long is auto-unboxed here, so passing null throws NullPointerException.
        m_discoveryConnectionID = discoveryConnectionID;
    }
}
