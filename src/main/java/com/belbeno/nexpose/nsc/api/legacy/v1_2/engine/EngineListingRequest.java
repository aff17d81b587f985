package com.belbeno.nexpose.nsc.api.legacy.v1_2.engine;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Request;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request to get information about all the scan engines.
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "EngineListingRequest")
public class EngineListingRequest extends Request {

}
