package com.belbeno.nex.nsc.asset.service;

import com.belbeno.model.identity.typesafe.TypeSafeIntegerID;

/**
 * The ID of a service type.
 */
public class ServiceTypeID extends TypeSafeIntegerID
{
	public ServiceTypeID(Integer id)
	{
		super(id);
	}
}
