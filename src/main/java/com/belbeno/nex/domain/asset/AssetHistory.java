package com.belbeno.nex.domain.asset;

import java.util.Date;

/**
 * An entry of an asset's history: its risk score and vulnerabilities by severity on a day.
 */
public class AssetHistory
{
	private final Date m_date;
	private final double m_riskScore;
	private final int m_criticalVulnerabilities;
	private final int m_severeVulnerabilities;
	private final int m_moderateVulnerabilities;

	public AssetHistory(Date date, double riskScore, int criticalVulnerabilities, int severeVulnerabilities, int moderateVulnerabilities)
	{
		m_date = date;
		m_riskScore = riskScore;
		m_criticalVulnerabilities = criticalVulnerabilities;
		m_severeVulnerabilities = severeVulnerabilities;
		m_moderateVulnerabilities = moderateVulnerabilities;
	}

	public Date getDate()
	{
		return m_date;
	}

	public double getRiskScore()
	{
		return m_riskScore;
	}

	public int getCriticalVulnerabilities()
	{
		return m_criticalVulnerabilities;
	}

	public int getSevereVulnerabilities()
	{
		return m_severeVulnerabilities;
	}

	public int getModerateVulnerabilities()
	{
		return m_moderateVulnerabilities;
	}
}
