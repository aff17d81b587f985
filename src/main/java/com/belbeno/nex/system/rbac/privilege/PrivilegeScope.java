package com.belbeno.nex.system.rbac.privilege;

/**
 * What a privilege applies to: the whole console, a site or an asset group.
 */
public enum PrivilegeScope
{
	GLOBAL(1),
	SITE(2),
	GROUP(3);

	private final int m_id;

	private PrivilegeScope(int id)
	{
		m_id = id;
	}

	public int getID()
	{
		return m_id;
	}
}
