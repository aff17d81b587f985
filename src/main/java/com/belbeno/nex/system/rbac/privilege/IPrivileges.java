package com.belbeno.nex.system.rbac.privilege;

/**
 * A set of privileges that privileges are added to.
 */
public interface IPrivileges
{
	void addPrivilege(Privilege privilege);
}
