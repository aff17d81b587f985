package com.belbeno.nex.nsc.asset.web;

import com.belbeno.model.identity.typesafe.TypeSafeLongID;

/**
 * The ID of a stored web application.
 */
public class WebApplicationID extends TypeSafeLongID
{
	public WebApplicationID(Long id)
	{
		super(id);
	}
}
