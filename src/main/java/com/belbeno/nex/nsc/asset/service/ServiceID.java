package com.belbeno.nex.nsc.asset.service;

import com.belbeno.model.identity.typesafe.TypeSafeLongID;

/**
 * The ID of a service.
 */
public class ServiceID extends TypeSafeLongID
{
	public ServiceID(Long id)
	{
		super(id);
	}
}
