package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents the response to the {@link SiloCreateRequest} object.
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "SiloCreateResponse")
public class SiloCreateResponse extends SiloInstanceResponse {
    /**
     * This constructor is not accessible by the public.
     */
    SiloCreateResponse() {
        // Package-private. It exists for JAXB binding and always throws, so no response is built
        // without an ID.
        super(null);

        throw new RuntimeException("The default constructor may not be invoked.");
    }

    /**
     * Creates an instance of a {@code SiloCreateResponse} object.
     * @param syncID The response synchronization identifier.
     * @param siloID The identifier of the silo. The value cannot be {@code null} or empty.
     * @throws IllegalArgumentException An argument has an illegal value.
     */
    public SiloCreateResponse(String syncID, String siloID) {
        // The sync ID is set first; the silo ID then goes through the inherited setter.
        super(syncID);

        // Initialize the object.
        setSiloID(siloID);
    }
}
