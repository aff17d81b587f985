package com.belbeno.nex.system.silo;

/**
 * The scope of an object: shared by every silo, or owned by one silo.
 */
public enum MultiTenancyScope
{
	GLOBAL("global", "G"),
	SILO("silo", "S");

	private final String m_scope;
	private final String m_shortString;

	private MultiTenancyScope(String scope, String shortString)
	{
		m_scope = scope;
		m_shortString = shortString;
	}

	/**
	 * @param scope The name of a scope, "global" or "silo", or its short string, "G" or "S".
	 * @return The scope of that name, or {@code null} for any other value.
	 */
	public static MultiTenancyScope getMultiTenancyScope(String scope)
	{
		for (MultiTenancyScope value : values())
		{
			if (value.m_scope.equals(scope) || value.m_shortString.equals(scope))
				return value;
		}
		return null;
	}

	/**
	 * @return The code of the scope that the database stores.
	 */
	public String getShortString()
	{
		return m_shortString;
	}

	@Override
	public String toString()
	{
		return m_scope;
	}
}
