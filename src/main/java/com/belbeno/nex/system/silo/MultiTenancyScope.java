package com.belbeno.nex.system.silo;

/**
 * The scope of an object: shared by every silo, or owned by one silo.
 */
public enum MultiTenancyScope
{
	GLOBAL("global"),
	SILO("silo");

	private final String m_scope;

	private MultiTenancyScope(String scope)
	{
		m_scope = scope;
	}

	/**
	 * @param scope The name of a scope, "global" or "silo".
	 * @return The scope of that name, or {@code null} for any other value.
	 */
	public static MultiTenancyScope getMultiTenancyScope(String scope)
	{
		for (MultiTenancyScope value : values())
		{
			if (value.m_scope.equals(scope))
				return value;
		}
		return null;
	}

	@Override
	public String toString()
	{
		return m_scope;
	}
}
