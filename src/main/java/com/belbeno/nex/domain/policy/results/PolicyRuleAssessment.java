package com.belbeno.nex.domain.policy.results;

/**
 * The compliance of the rules of a policy or group on assets: how many rules passed, failed or
 * were not applicable, and the compliance (the share that passed) with its change since the last
 * assessment.
 */
public class PolicyRuleAssessment
{
	private final int m_passed;
	private final int m_failed;
	private final int m_notApplicable;
	private final Double m_complianceValue;
	private final Double m_complianceTrend;

	public PolicyRuleAssessment(int passed, int failed, int notApplicable, Double complianceValue, Double complianceTrend)
	{
		m_passed = passed;
		m_failed = failed;
		m_notApplicable = notApplicable;
		m_complianceValue = complianceValue;
		m_complianceTrend = complianceTrend;
	}

	public int getPassed()
	{
		return m_passed;
	}

	public int getFailed()
	{
		return m_failed;
	}

	public int getNotApplicable()
	{
		return m_notApplicable;
	}

	public int getTotal()
	{
		return m_passed + m_failed + m_notApplicable;
	}

	/**
	 * @return The share, 0 to 1, that passed of those that passed or failed.
	 */
	public Double getComplianceValue()
	{
		return m_complianceValue;
	}

	/**
	 * @return The change of the compliance since the last assessment.
	 */
	public Double getComplianceTrend()
	{
		return m_complianceTrend;
	}
}
