package com.belbeno.nex.system.rbac.role;

import com.belbeno.model.identity.typesafe.TypeSafeStringID;

/**
 * The unique name of a role, such as "global-admin".
 */
public class RoleName extends TypeSafeStringID
{
	public RoleName(String name)
	{
		super(name);
	}
}
