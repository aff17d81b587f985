/*
 * XML root element for a listing request; it adds no fields to Request, and the listing handler
 * reads nothing from it.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.engine.pool;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Request;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.NONE)
@XmlType
@XmlRootElement(name = "EnginePoolListingRequest")
public class EnginePoolListingRequest extends Request {

    public EnginePoolListingRequest() {
        super();
    }

}
