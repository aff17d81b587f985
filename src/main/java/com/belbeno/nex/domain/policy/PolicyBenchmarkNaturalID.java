package com.belbeno.nex.domain.policy;

import com.belbeno.model.identity.IIdentifier;

import java.util.Objects;

/**
 * The natural ID of a policy benchmark, as the policy API names it: its scope code, name and version.
 */
public class PolicyBenchmarkNaturalID implements IIdentifier
{
	private static final long serialVersionUID = 1L;

	private final String m_scope;
	private final String m_benchmarkName;
	private final String m_benchmarkVersion;

	public PolicyBenchmarkNaturalID(String scope, String benchmarkName, String benchmarkVersion)
	{
		m_scope = scope;
		m_benchmarkName = benchmarkName;
		m_benchmarkVersion = benchmarkVersion;
	}

	public String getScope()
	{
		return m_scope;
	}

	public String getBenchmarkName()
	{
		return m_benchmarkName;
	}

	public String getBenchmarkVersion()
	{
		return m_benchmarkVersion;
	}

	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof PolicyBenchmarkNaturalID))
			return false;
		PolicyBenchmarkNaturalID that = (PolicyBenchmarkNaturalID) other;
		return Objects.equals(m_scope, that.m_scope) && Objects.equals(m_benchmarkName, that.m_benchmarkName) && Objects.equals(m_benchmarkVersion, that.m_benchmarkVersion);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(m_scope, m_benchmarkName, m_benchmarkVersion);
	}

	@Override
	public String toString()
	{
		return m_scope + "|" + m_benchmarkName + "|" + m_benchmarkVersion;
	}
}
