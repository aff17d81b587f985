package com.belbeno.nex.domain.policy;

import com.belbeno.multitenant.silo.SiloID;

import java.util.Objects;

/**
 * The natural ID of a policy benchmark: its name and version, and the silo that owns it
 * ({@code null} for a built-in, global benchmark).
 */
public class PolicyBenchmarkID extends BasePolicyObjectID
{
	private static final long serialVersionUID = 1L;

	/** Separates the benchmark's name and version in its string form. */
	static final String SEPARATOR = "|";

	private final String m_version;

	public PolicyBenchmarkID(String id, String version, SiloID siloID)
	{
		super(id, siloID);
		m_version = version;
	}

	public String getVersion()
	{
		return m_version;
	}

	/**
	 * @param categoryID The category of a built-in benchmark.
	 * @return The path of the benchmark's resources within its category.
	 */
	public String getResourceName(PolicyCategoryID categoryID)
	{
		return categoryID.getID() + "/" + getSafeFileName();
	}

	@Override
	public boolean equals(Object other)
	{
		return super.equals(other) && Objects.equals(m_version, ((PolicyBenchmarkID) other).m_version);
	}

	@Override
	public int hashCode()
	{
		return 31 * super.hashCode() + Objects.hashCode(m_version);
	}

	@Override
	public String toString()
	{
		return getID() + SEPARATOR + m_version;
	}
}
