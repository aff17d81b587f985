package com.belbeno.nexpose.nsc.api.legacy.v1_2.discovery;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Response;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "DiscoveryConnectionUpdateResponse")
public class DiscoveryConnectionUpdateResponse extends Response {
    /**
     * A default constructor is necessary for serialization. Throw an exception
     * if it is ever used to avoid undefined state.
     */
    DiscoveryConnectionUpdateResponse() {
        // The super call has to come first, so the exception follows it and no instance is ever
        // finished through this path.
        super(null);

        // Responses must be built with a sync ID through the public constructor.
        throw new RuntimeException("The default constructor may not be invoked.");
    }

    /**
     * Constructor for DiscoveryConnectionUpdateResponse
     *
     * @param syncID  The synchronization identifier of the request.
     */
    public DiscoveryConnectionUpdateResponse(String syncID) {
        super(syncID);
    }
}
