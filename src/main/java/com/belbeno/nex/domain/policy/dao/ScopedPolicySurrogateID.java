package com.belbeno.nex.domain.policy.dao;

import com.belbeno.nex.system.silo.MultiTenancyScope;

import java.util.Objects;

/**
 * The surrogate (database) ID of a policy together with its scope: global and silo policies are
 * numbered apart.
 */
public class ScopedPolicySurrogateID extends PolicySurrogateID
{
	private final MultiTenancyScope m_scope;

	public ScopedPolicySurrogateID(MultiTenancyScope scope, Long id)
	{
		super(id);
		m_scope = scope;
	}

	/**
	 * @return The ID in the text form that a report filter stores.
	 */
	public String getString()
	{
		return String.valueOf(getID());
	}

	public MultiTenancyScope getScope()
	{
		return m_scope;
	}

	@Override
	public boolean equals(Object other)
	{
		return super.equals(other) && m_scope == ((ScopedPolicySurrogateID) other).m_scope;
	}

	@Override
	public int hashCode()
	{
		return 31 * super.hashCode() + Objects.hashCode(m_scope);
	}
}
