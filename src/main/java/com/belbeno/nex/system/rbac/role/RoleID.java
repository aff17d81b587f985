package com.belbeno.nex.system.rbac.role;

import com.belbeno.model.identity.typesafe.TypeSafeIntegerID;

/**
 * The ID of a role.
 */
public class RoleID extends TypeSafeIntegerID implements Comparable<RoleID>
{
	public RoleID(Integer id)
	{
		super(id);
	}

	@Override
	public int compareTo(RoleID other)
	{
		return Integer.compare(getID(), other.getID());
	}
}
