package com.belbeno.nex.domain.policy;

/**
 * The summary of the policies of the silo: how many there are and were scanned, the overall
 * compliance, and how many rose or fell in compliance since the last assessment.
 */
public class PolicySummary
{
	private final int m_policyCount;
	private final int m_scannedPolicies;
	private final float m_overallCompliance;
	private final int m_increasedCompliance;
	private final int m_decreasedCompliance;

	public PolicySummary(int policyCount, int scannedPolicies, float overallCompliance, int increasedCompliance, int decreasedCompliance)
	{
		m_policyCount = policyCount;
		m_scannedPolicies = scannedPolicies;
		m_overallCompliance = overallCompliance;
		m_increasedCompliance = increasedCompliance;
		m_decreasedCompliance = decreasedCompliance;
	}

	public int getPolicyCount()
	{
		return m_policyCount;
	}

	public int getScannedPolicies()
	{
		return m_scannedPolicies;
	}

	/**
	 * @return The share, 0 to 1, of the rule results on all assets that passed.
	 */
	public float getOverallCompliance()
	{
		return m_overallCompliance;
	}

	public int getIncreasedCompliance()
	{
		return m_increasedCompliance;
	}

	public int getDecreasedCompliance()
	{
		return m_decreasedCompliance;
	}
}
