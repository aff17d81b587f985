package com.belbeno.nex.domain.policy;

import com.belbeno.model.identity.IIdentifiable;
import com.belbeno.nex.domain.policy.dao.PolicyBenchmarkSurrogateID;

/**
 * A stored policy benchmark, as the policy API shows it.
 */
public class IdentifiablePolicyBenchmark implements IIdentifiable<PolicyBenchmarkNaturalID>, IPolicyBenchmarkMetadata
{
	private final PolicyBenchmarkNaturalID m_id;
	private final PolicyBenchmarkSurrogateID m_surrogateID;
	private final String m_title;

	public IdentifiablePolicyBenchmark(PolicyBenchmarkNaturalID id, PolicyBenchmarkSurrogateID surrogateID, String title)
	{
		m_id = id;
		m_surrogateID = surrogateID;
		m_title = title;
	}

	@Override
	public PolicyBenchmarkNaturalID getID()
	{
		return m_id;
	}

	public PolicyBenchmarkSurrogateID getSurrogateID()
	{
		return m_surrogateID;
	}

	@Override
	public String getTitle()
	{
		return m_title;
	}
}
