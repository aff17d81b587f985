package com.belbeno.nex.domain.database.querybuilder;

/**
 * The kinds of IP address that an asset search can select, with the ID that a criterion names.
 */
public enum IPAddressType
{
	IPV4(4),
	IPV6(6);

	private final int m_id;

	IPAddressType(int id)
	{
		m_id = id;
	}

	public int getID()
	{
		return m_id;
	}
}
