package com.belbeno.nex.domain.policy;

import java.util.Objects;

/**
 * The natural ID of a policy: its benchmark and its name within the benchmark. The policy has
 * the silo of its benchmark.
 */
public class PolicyID extends BasePolicyObjectID
{
	private static final long serialVersionUID = 1L;

	private final PolicyBenchmarkID m_policyBenchmarkID;

	public PolicyID(PolicyBenchmarkID policyBenchmarkID, String id)
	{
		this(policyBenchmarkID, id, null);
	}

	public PolicyID(PolicyBenchmarkID policyBenchmarkID, String id, Long uniqueID)
	{
		super(id, null);
		m_policyBenchmarkID = policyBenchmarkID;
		setUniqueID(uniqueID);
	}

	/**
	 * @param policyID The string form of a policy ID, as {@link #toString()} gives it
	 *        ("benchmark|version|policy").
	 * @return The ID of the global policy that it names.
	 */
	public static PolicyID parsePolicyID(String policyID)
	{
		String[] parts = policyID.split("\\" + PolicyBenchmarkID.SEPARATOR, 3);
		if (parts.length != 3)
			throw new IllegalArgumentException("Not a policy ID: " + policyID);
		return new PolicyID(new PolicyBenchmarkID(parts[0], parts[1], null), parts[2]);
	}

	public PolicyBenchmarkID getPolicyBenchmarkID()
	{
		return m_policyBenchmarkID;
	}

	@Override
	public com.belbeno.multitenant.silo.SiloID getSiloID()
	{
		return m_policyBenchmarkID == null ? null : m_policyBenchmarkID.getSiloID();
	}

	@Override
	public void setSiloID(com.belbeno.multitenant.silo.SiloID siloID)
	{
		m_policyBenchmarkID.setSiloID(siloID);
	}

	@Override
	public boolean equals(Object other)
	{
		return super.equals(other) && Objects.equals(m_policyBenchmarkID, ((PolicyID) other).m_policyBenchmarkID);
	}

	@Override
	public int hashCode()
	{
		return 31 * super.hashCode() + Objects.hashCode(m_policyBenchmarkID);
	}

	@Override
	public String toString()
	{
		return m_policyBenchmarkID + PolicyBenchmarkID.SEPARATOR + getID();
	}
}
