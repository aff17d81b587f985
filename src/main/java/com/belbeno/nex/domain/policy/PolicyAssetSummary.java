package com.belbeno.nex.domain.policy;

/**
 * How many assets a policy was assessed on and not, and on how many the compliance rose or fell
 * since the last assessment.
 */
public class PolicyAssetSummary
{
	private final int m_assetsWithPolicy;
	private final int m_assetsWithoutPolicy;
	private final int m_increasedCompliance;
	private final int m_decreasedCompliance;

	public PolicyAssetSummary(int assetsWithPolicy, int assetsWithoutPolicy, int increasedCompliance, int decreasedCompliance)
	{
		m_assetsWithPolicy = assetsWithPolicy;
		m_assetsWithoutPolicy = assetsWithoutPolicy;
		m_increasedCompliance = increasedCompliance;
		m_decreasedCompliance = decreasedCompliance;
	}

	public int getAssetsWithPolicy()
	{
		return m_assetsWithPolicy;
	}

	public int getAssetsWithoutPolicy()
	{
		return m_assetsWithoutPolicy;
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
