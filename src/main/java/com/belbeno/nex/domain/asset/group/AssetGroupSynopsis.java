package com.belbeno.nex.domain.asset.group;

/**
 * The summary of an asset group's assets: how many, their risk score and their vulnerabilities
 * by severity.
 */
public class AssetGroupSynopsis
{
	private int m_numAssets;
	private double m_riskScore;
	private int m_numCriticalVulnerabilities;
	private int m_numSevereVulnerabilities;
	private int m_numModerateVulnerabilities;

	public AssetGroupSynopsis(int numAssets, double riskScore, int numCriticalVulnerabilities, int numSevereVulnerabilities,
		int numModerateVulnerabilities)
	{
		m_numAssets = numAssets;
		m_riskScore = riskScore;
		m_numCriticalVulnerabilities = numCriticalVulnerabilities;
		m_numSevereVulnerabilities = numSevereVulnerabilities;
		m_numModerateVulnerabilities = numModerateVulnerabilities;
	}

	public int getNumAssets()
	{
		return m_numAssets;
	}

	public double getRiskScore()
	{
		return m_riskScore;
	}

	public void setRiskScore(double riskScore)
	{
		m_riskScore = riskScore;
	}

	public int getNumCriticalVulnerabilities()
	{
		return m_numCriticalVulnerabilities;
	}

	public void setNumCriticalVulnerabilities(int numCriticalVulnerabilities)
	{
		m_numCriticalVulnerabilities = numCriticalVulnerabilities;
	}

	public int getNumSevereVulnerabilities()
	{
		return m_numSevereVulnerabilities;
	}

	public void setNumSevereVulnerabilities(int numSevereVulnerabilities)
	{
		m_numSevereVulnerabilities = numSevereVulnerabilities;
	}

	public int getNumModerateVulnerabilities()
	{
		return m_numModerateVulnerabilities;
	}

	public void setNumModerateVulnerabilities(int numModerateVulnerabilities)
	{
		m_numModerateVulnerabilities = numModerateVulnerabilities;
	}
}
