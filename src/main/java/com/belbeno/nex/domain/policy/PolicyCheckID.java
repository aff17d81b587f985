package com.belbeno.nex.domain.policy;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.system.silo.MultiTenancyScope;

import java.util.Objects;

/**
 * The ID of a check of a policy rule: one named check of a policy source, or every check of the
 * source.
 */
public class PolicyCheckID extends BasePolicyObjectID
{
	private static final long serialVersionUID = 1L;

	private final PolicySource m_policySource;
	private final boolean m_allChecks;

	/**
	 * The ID of one check.
	 *
	 * @param policySource The source that holds the check.
	 * @param checkID The full name of the check within the source.
	 * @param siloID The silo of the check, {@code null} for a global check.
	 */
	public PolicyCheckID(PolicySource policySource, String checkID, SiloID siloID)
	{
		super(checkID, siloID);
		m_policySource = policySource;
		m_allChecks = false;
	}

	/**
	 * The ID that stands for every check of a source.
	 *
	 * @param scope The scope of the checks; a global scope has no silo.
	 * @param policySource The source.
	 * @param siloID The silo of a silo-scoped source.
	 */
	public PolicyCheckID(MultiTenancyScope scope, PolicySource policySource, SiloID siloID)
	{
		super(policySource.getFullPath(), MultiTenancyScope.GLOBAL.equals(scope) ? null : siloID);
		m_policySource = policySource;
		m_allChecks = true;
	}

	/**
	 * @param checkID The full name of a check, its source's path and its name within it, as
	 *        {@link PolicySource#resolve(String)} gives it.
	 * @param siloID The silo of the check, {@code null} for a global check.
	 * @return The ID of the check.
	 */
	public static PolicyCheckID convertPolicyCheckID(String checkID, SiloID siloID)
	{
		int end = checkID.lastIndexOf('/');
		if (end <= 0)
			throw new IllegalArgumentException("Not a policy check ID: " + checkID);
		return new PolicyCheckID(PolicySource.valueOf(checkID.substring(0, end)), checkID, siloID);
	}

	/**
	 * @return The check system of the check, {@code null} where the ID does not name one: check
	 *         IDs are only made for checks of a supported system (see the benchmark factory), so
	 *         none records its system.
	 */
	public String getSystem()
	{
		return null;
	}

	public PolicySource getPolicySource()
	{
		return m_policySource;
	}

	/**
	 * @return Whether the ID stands for every check of its source.
	 */
	public boolean isCheckAll()
	{
		return m_allChecks;
	}

	/**
	 * @return The full name of the check, which {@link #convertPolicyCheckID(String, SiloID)}
	 *         reads back.
	 */
	public String getQualifiedID()
	{
		return getID();
	}

	@Override
	public boolean equals(Object other)
	{
		return super.equals(other) && m_allChecks == ((PolicyCheckID) other).m_allChecks
			&& Objects.equals(m_policySource, ((PolicyCheckID) other).m_policySource);
	}

	@Override
	public int hashCode()
	{
		return 31 * super.hashCode() + Objects.hashCode(m_policySource);
	}
}
