/*
 * Empty JAXB root element SiloListingRequest; it carries only what the Request base class holds,
 * such as the sync ID the handler echoes back.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Request;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "SiloListingRequest")
public class SiloListingRequest extends Request
{
	public SiloListingRequest()
	{
		super();
	}
}
