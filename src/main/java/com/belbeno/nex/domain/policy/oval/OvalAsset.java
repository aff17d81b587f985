package com.belbeno.nex.domain.policy.oval;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An asset with the results of the rules of a policy on it.
 */
public class OvalAsset
{
	private Long m_assetID;
	private String m_ip;
	private String m_hostname;
	private String m_product;
	private String m_productVersion;
	private final Map<Long, OvalRule> m_rules = new LinkedHashMap<>();

	public Long getAssetID()
	{
		return m_assetID;
	}

	public OvalAsset setAssetID(Long assetID)
	{
		m_assetID = assetID;
		return this;
	}

	public String getIP()
	{
		return m_ip;
	}

	public OvalAsset setIP(String ip)
	{
		m_ip = ip;
		return this;
	}

	public String getHostname()
	{
		return m_hostname;
	}

	public OvalAsset setHostname(String hostname)
	{
		m_hostname = hostname;
		return this;
	}

	/**
	 * @return The product of the asset's operating system.
	 */
	public String getProduct()
	{
		return m_product;
	}

	public OvalAsset setProduct(String product)
	{
		m_product = product;
		return this;
	}

	public String getProductVersion()
	{
		return m_productVersion;
	}

	public OvalAsset setProductVersion(String productVersion)
	{
		m_productVersion = productVersion;
		return this;
	}

	/**
	 * @return The rule results by the rule's ID.
	 */
	public Map<Long, OvalRule> getRules()
	{
		return m_rules;
	}

	public void addRule(OvalRule rule)
	{
		m_rules.put(rule.getRuleID(), rule);
	}
}
