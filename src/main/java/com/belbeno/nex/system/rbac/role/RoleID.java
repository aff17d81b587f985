package com.belbeno.nex.system.rbac.role;

import com.belbeno.model.identity.typesafe.TypeSafeIntegerID;

/**
 * The ID of a role.
 */
public class RoleID extends TypeSafeIntegerID
{
	public RoleID(Integer id)
	{
		super(id);
	}
}
