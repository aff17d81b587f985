package com.belbeno.nex.system.rbac.privilege;

import com.belbeno.nex.nsc.asset.group.AssetGroupID;

/**
 * The privileges held over an asset group, or over every asset group a role applies to.
 */
public class GroupPrivileges extends Privileges
{
	private final AssetGroupID m_id;

	public GroupPrivileges()
	{
		this(null);
	}

	/**
	 * @param id The asset group that the privileges are held over.
	 */
	public GroupPrivileges(AssetGroupID id)
	{
		super(PrivilegeScope.GROUP);
		m_id = id;
	}

	/**
	 * @return The ID of the asset group that the privileges are held over, or -1 for none.
	 */
	public int getID()
	{
		return m_id == null ? -1 : m_id.getID();
	}

	public boolean canConfigureGroup()
	{
		return hasPrivilege(Privilege.GROUP_CONFIGURE);
	}
}
