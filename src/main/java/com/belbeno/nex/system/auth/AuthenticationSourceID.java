package com.belbeno.nex.system.auth;

import com.belbeno.model.identity.typesafe.TypeSafeIntegerID;

/**
 * The ID of an authentication source.
 */
public class AuthenticationSourceID extends TypeSafeIntegerID
{
	public AuthenticationSourceID(Integer id)
	{
		super(id);
	}
}
