package com.belbeno.nex.system.rbac.privilege;

import java.util.EnumSet;
import java.util.Set;

/**
 * The privileges that a role or user holds in one scope.
 */
public class Privileges implements IPrivileges
{
	private final PrivilegeScope m_type;
	private final Set<Privilege> m_privileges = EnumSet.noneOf(Privilege.class);

	public Privileges(PrivilegeScope type)
	{
		m_type = type;
	}

	@Override
	public void addPrivilege(Privilege privilege)
	{
		m_privileges.add(privilege);
	}

	public boolean hasPrivilege(Privilege privilege)
	{
		return m_privileges.contains(privilege);
	}

	/**
	 * @return The live set of the privileges held.
	 */
	public Set<Privilege> getPrivileges()
	{
		return m_privileges;
	}

	/**
	 * @return The scope of the privileges.
	 */
	public PrivilegeScope getType()
	{
		return m_type;
	}
}
