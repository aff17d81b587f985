package com.belbeno.nex.nsc.asset.manager.mapper;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.asset.manager.policy.PolicyRuleTitles;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.scan.ScanID;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

/**
 * What the asset assessment integrator needs to map the assessments of a scan into the asset model: the
 * silo, its pooled data source, the scan and site, the titles of the policy rules, the vulnerabilities of
 * default accounts (checks by vulnerability) and the IDs of the control policies.
 */
public class AssetModelMapper
{
	private final SiloID m_siloID;
	private final DataSource m_dataSource;
	private final ScanID m_scanID;
	private final SiteID m_siteID;
	private final PolicyRuleTitles m_policyRuleTitles;
	private final Map<String, ?> m_defaultAccountVulnerabilities;
	private final Set<String> m_controlPolicies;

	/**
	 * A mapper of no particular scan.
	 */
	public AssetModelMapper(PolicyRuleTitles policyRuleTitles, Map<String, ?> defaultAccountVulnerabilities,
		Set<String> controlPolicies)
	{
		this(null, null, null, null, policyRuleTitles, defaultAccountVulnerabilities, controlPolicies);
	}

	public AssetModelMapper(SiloID siloID, DataSource dataSource, ScanID scanID, SiteID siteID,
		PolicyRuleTitles policyRuleTitles, Map<String, ?> defaultAccountVulnerabilities, Set<String> controlPolicies)
	{
		m_siloID = siloID;
		m_dataSource = dataSource;
		m_scanID = scanID;
		m_siteID = siteID;
		m_policyRuleTitles = policyRuleTitles == null ? new PolicyRuleTitles() : policyRuleTitles;
		m_defaultAccountVulnerabilities = defaultAccountVulnerabilities == null ? Collections.emptyMap()
			: defaultAccountVulnerabilities;
		m_controlPolicies = controlPolicies == null ? Collections.emptySet() : controlPolicies;
	}

	public SiloID getSiloID()
	{
		return m_siloID;
	}

	public DataSource getDataSource()
	{
		return m_dataSource;
	}

	public ScanID getScanID()
	{
		return m_scanID;
	}

	public SiteID getSiteID()
	{
		return m_siteID;
	}

	public PolicyRuleTitles getPolicyRuleTitles()
	{
		return m_policyRuleTitles;
	}

	/**
	 * @return Whether the vulnerability, by its natural ID, is one of a default account.
	 */
	public boolean isDefaultAccountVulnerability(String nexposeID)
	{
		return m_defaultAccountVulnerabilities.containsKey(nexposeID);
	}

	/**
	 * @return Whether the policy, by its ID, is a control policy.
	 */
	public boolean isControlPolicy(String policyID)
	{
		return m_controlPolicies.contains(policyID);
	}
}
