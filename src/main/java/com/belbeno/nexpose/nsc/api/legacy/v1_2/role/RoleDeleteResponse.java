package com.belbeno.nexpose.nsc.api.legacy.v1_2.role;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Response;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "RoleDeleteResponse")
public class RoleDeleteResponse extends Response
{
	/**
	 * This default constructor is not intended for general use and may not be
	 * invoked.
	 */
	public RoleDeleteResponse()
	{
		super(null);
		// Any call throws, so every usable response is built with the request's sync id.
		throw new RuntimeException("The default constructor may not be invoked.");
	}

	/**
	 * Creates a new response from a syncId received from the {@link Request}
	 * 
	 * @param syncId
	 *            Request sync id
	 */
	public RoleDeleteResponse(String syncId)
	{
		super(syncId);
	}
}
