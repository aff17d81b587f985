/*
 * Response to a create request, naming the new profile's ID under the root element
 * SiloProfileCreateResponse.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "SiloProfileCreateResponse")
public class SiloProfileCreateResponse
    extends SiloProfileInstanceResponse {

    SiloProfileCreateResponse() {
        super(null);
        throw new RuntimeException("The default constructor may not be invoked.");
    }

    public SiloProfileCreateResponse(String syncID, String siloProfileID) {
        super(syncID);
        // The ID goes through the inherited write-once setter, which rejects null or empty IDs.
        setSiloProfileID(siloProfileID);
    }

}
