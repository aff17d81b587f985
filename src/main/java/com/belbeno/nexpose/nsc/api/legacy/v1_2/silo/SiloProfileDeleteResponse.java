/*
 * Acknowledgement for a delete that carries only the sync ID passed to the Response base class.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Response;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "SiloProfileDeleteResponse")
public class SiloProfileDeleteResponse
    extends Response {

    /**
     * This constructor always throws after the base call, so instances come only from the sync-ID
     * constructor.
     */
    public SiloProfileDeleteResponse() {
        super(null);
        throw new RuntimeException("The default constructor may not be invoked.");
    }

    public SiloProfileDeleteResponse(String syncId) {
        super(syncId);
    }

}
