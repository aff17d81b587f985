package com.belbeno.nex.domain.policy;

import com.belbeno.model.asset.OperatingSystem;
import com.belbeno.model.identity.IIdentifiable;
import com.belbeno.nex.domain.policy.dao.PolicyRuleSurrogateID;
import com.belbeno.nex.domain.policy.dao.PolicySurrogateID;
import com.belbeno.nex.domain.policy.results.PolicyAssetAssessment;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.site.Site;

import java.time.Instant;
import java.util.Collection;

/**
 * An asset as the policy API lists it under a policy (or one of its rules): what identifies it,
 * its sites and last scan, how many policies were assessed on it, and how it complies.
 */
public class PolicyAsset implements IIdentifiable<AssetID>
{
	private final AssetID m_id;
	private final PolicySurrogateID m_policyID;
	private final PolicyRuleSurrogateID m_ruleID;
	private final String m_ipAddress;
	private final String m_hostname;
	private final OperatingSystem m_operatingSystem;
	private final String m_cpeName;
	private Collection<Site> m_sites;
	private Instant m_lastScanDate;
	private Integer m_policyCount;
	private PolicyAssetAssessment m_assessment;

	/**
	 * @param ruleID The rule that the asset is listed under, or {@code null} for a listing under
	 *        the policy.
	 */
	public PolicyAsset(AssetID id, PolicySurrogateID policyID, PolicyRuleSurrogateID ruleID, String ipAddress, String hostname,
		OperatingSystem operatingSystem, String cpeName)
	{
		m_id = id;
		m_policyID = policyID;
		m_ruleID = ruleID;
		m_ipAddress = ipAddress;
		m_hostname = hostname;
		m_operatingSystem = operatingSystem;
		m_cpeName = cpeName;
	}

	@Override
	public AssetID getID()
	{
		return m_id;
	}

	public PolicySurrogateID getPolicyID()
	{
		return m_policyID;
	}

	public PolicyRuleSurrogateID getRuleID()
	{
		return m_ruleID;
	}

	public String getIPAddress()
	{
		return m_ipAddress;
	}

	public String getHostname()
	{
		return m_hostname;
	}

	public OperatingSystem getOperatingSystem()
	{
		return m_operatingSystem;
	}

	public String getCPEName()
	{
		return m_cpeName;
	}

	public Collection<Site> getSites()
	{
		return m_sites;
	}

	public void setSites(Collection<Site> sites)
	{
		m_sites = sites;
	}

	public Instant getLastScanDate()
	{
		return m_lastScanDate;
	}

	public void setLastScanDate(Instant lastScanDate)
	{
		m_lastScanDate = lastScanDate;
	}

	public Integer getPolicyCount()
	{
		return m_policyCount;
	}

	public void setPolicyCount(Integer policyCount)
	{
		m_policyCount = policyCount;
	}

	public PolicyAssetAssessment getAssessment()
	{
		return m_assessment;
	}

	public void setAssessment(PolicyAssetAssessment assessment)
	{
		m_assessment = assessment;
	}
}
