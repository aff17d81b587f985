package com.belbeno.nex.system.rbac.privilege;

/**
 * The privileges held over the whole console. The all-privilege holds every global privilege.
 */
public class GlobalPrivileges extends Privileges
{
	public GlobalPrivileges()
	{
		super(PrivilegeScope.GLOBAL);
	}

	@Override
	public boolean hasPrivilege(Privilege privilege)
	{
		return super.hasPrivilege(privilege) || (privilege.isGlobalApplicable() && super.hasPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE));
	}
}
