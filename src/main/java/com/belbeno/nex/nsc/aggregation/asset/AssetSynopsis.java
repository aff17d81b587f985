package com.belbeno.nex.nsc.aggregation.asset;

import com.belbeno.model.asset.types.IPAddress;
import com.belbeno.model.asset.types.MACAddress;
import com.belbeno.nex.nsc.asset.AssetID;

import java.time.Instant;

/**
 * The aggregated state of an asset: its vulnerability counts by severity, its exploits and malware kits,
 * its risk, its primary address and name, and when it was last assessed.
 */
public class AssetSynopsis
{
	private final AssetID m_assetID;
	private final Instant m_assessedForVulnerabilities;
	private final boolean m_policyAssessment;
	private int m_criticalVulnerabilities;
	private int m_severeVulnerabilities;
	private int m_moderateVulnerabilities;
	private int m_exploitCount;
	private int m_malwareCount;
	private double m_riskscore;
	private double m_rawRiskscore;
	private IPAddress m_primaryIPAddress;
	private MACAddress m_primaryMACAddress;
	private String m_primaryHostName;

	/**
	 * A synopsis with no vulnerabilities, risk or primary address.
	 *
	 * @param assessedForVulnerabilities When the asset was last assessed for vulnerabilities, or null if never.
	 * @param policyAssessment Whether the asset was assessed for policies.
	 */
	public AssetSynopsis(AssetID assetID, Instant assessedForVulnerabilities, boolean policyAssessment)
	{
		m_assetID = assetID;
		m_assessedForVulnerabilities = assessedForVulnerabilities;
		m_policyAssessment = policyAssessment;
	}

	public AssetSynopsis(AssetID assetID, Instant assessedForVulnerabilities, boolean policyAssessment, int criticalVulnerabilities,
		int severeVulnerabilities, int moderateVulnerabilities, int exploitCount, int malwareCount, double riskscore,
		double rawRiskscore, IPAddress primaryIPAddress, MACAddress primaryMACAddress, String primaryHostName)
	{
		this(assetID, assessedForVulnerabilities, policyAssessment);
		m_criticalVulnerabilities = criticalVulnerabilities;
		m_severeVulnerabilities = severeVulnerabilities;
		m_moderateVulnerabilities = moderateVulnerabilities;
		m_exploitCount = exploitCount;
		m_malwareCount = malwareCount;
		m_riskscore = riskscore;
		m_rawRiskscore = rawRiskscore;
		m_primaryIPAddress = primaryIPAddress;
		m_primaryMACAddress = primaryMACAddress;
		m_primaryHostName = primaryHostName;
	}

	public AssetID getAssetID()
	{
		return m_assetID;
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

	public int getExploitCount()
	{
		return m_exploitCount;
	}

	public void setExploitCount(int exploitCount)
	{
		m_exploitCount = exploitCount;
	}

	public int getMalwareCount()
	{
		return m_malwareCount;
	}

	public void setMalwareCount(int malwareCount)
	{
		m_malwareCount = malwareCount;
	}

	public double getRiskscore()
	{
		return m_riskscore;
	}

	public double getRawRiskscore()
	{
		return m_rawRiskscore;
	}

	public IPAddress getPrimaryIPAddress()
	{
		return m_primaryIPAddress;
	}

	public MACAddress getPrimaryMACAddress()
	{
		return m_primaryMACAddress;
	}

	public String getPrimaryHostName()
	{
		return m_primaryHostName;
	}

	public boolean hasVulnerabilityAssessment()
	{
		return m_assessedForVulnerabilities != null;
	}

	/**
	 * @return When the asset was last assessed for vulnerabilities, or null if never.
	 */
	public Instant getAssessedForVulnerabilities()
	{
		return m_assessedForVulnerabilities;
	}

	public boolean hasPolicyAssessment()
	{
		return m_policyAssessment;
	}
}
