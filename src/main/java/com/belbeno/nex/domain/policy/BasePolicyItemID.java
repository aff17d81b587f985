package com.belbeno.nex.domain.policy;

import com.belbeno.multitenant.silo.SiloID;

import java.util.Objects;

/**
 * The natural ID of an item of a policy (a group, rule or value): its policy and its name within
 * the policy. The item has the silo of its policy.
 */
public abstract class BasePolicyItemID extends BasePolicyObjectID
{
	private static final long serialVersionUID = 1L;

	private final PolicyID m_policyID;

	protected BasePolicyItemID(PolicyID policyID, String id)
	{
		super(id, null);
		m_policyID = policyID;
	}

	public PolicyID getPolicyID()
	{
		return m_policyID;
	}

	@Override
	public SiloID getSiloID()
	{
		return m_policyID == null ? null : m_policyID.getSiloID();
	}

	@Override
	public boolean equals(Object other)
	{
		return super.equals(other) && Objects.equals(m_policyID, ((BasePolicyItemID) other).m_policyID);
	}

	@Override
	public int hashCode()
	{
		return 31 * super.hashCode() + Objects.hashCode(m_policyID);
	}

	@Override
	public String toString()
	{
		return m_policyID + PolicyBenchmarkID.SEPARATOR + getID();
	}
}
