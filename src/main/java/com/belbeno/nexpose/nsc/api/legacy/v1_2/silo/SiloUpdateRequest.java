package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The class that represents a silo update request.
 *
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name="SiloUpdateRequest")
public class SiloUpdateRequest extends SiloConfigInstanceRequest
{
	
}
