package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Response;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents the response to the {@link SiloDeleteRequest} object.
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "SiloDeleteResponse")
public class SiloDeleteResponse extends Response {
    /**
     * This constructor may not be invoked.
     */
    public SiloDeleteResponse() {
        // JAXB needs a no-arg constructor to exist. This one must call super first, then always
        // throws.
        super(null);

        throw new RuntimeException("The default constructor may not be invoked.");
    }

    /**
     * Creates an instance of a {@code SiloDeleteResponse} object.
     * @param syncID The response synchronization identifier.
     */
    public SiloDeleteResponse(String syncID) {
        // No other content; the sync ID lets the client match the response.
        super(syncID);
    }
}
