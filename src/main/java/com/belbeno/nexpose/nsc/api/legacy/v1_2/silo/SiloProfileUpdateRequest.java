package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The class that represents a silo profile update request.
 *
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name="SiloProfileUpdateRequest")
public class SiloProfileUpdateRequest extends SiloProfileConfigInstanceRequest
{
	
}
