/*
 * Carries one asset's identity, network addresses, host names and OS data, plus nested Resource
 * values for services, software, accounts, files, statistics and vulnerabilities. Jackson maps
 * each property by its getter. Annotated getters give snake_case names that also apply to the
 * matching unannotated setters. The rest use default bean names such as ip and addresses.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.nexpose.nsc.api.legacy.v2.Resource;

import java.util.Set;

public class AssetResource extends Resource
{
	private Long m_assetID;
	private String m_ip;
	private String m_mac;
	/**
	 * Sets are stored as passed in, so callers share the instance they supplied.
	 */
	private Set<String> m_addresses;
	private Set<String> m_hostNames;
	private String m_osName;
	private String m_osCpe;
	private String m_hostType;

	/**
	 * Nested sections are typed only as Resource, so their concrete content is decided by whoever
	 * fills them.
	 */
	private Resource m_uniqueIDs;
	private Resource m_services;
	private Resource m_software;
	private Resource m_userAccounts;
	private Resource m_groupAccounts;
	private Resource m_files;
	private Resource m_statistics;
	private Resource m_vulnerabilities;
	private Resource m_vulnerabilityInstances;

	public AssetResource()
	{
		super();
	}

	/**
	 * Subclasses can override this pair to rename the property; AssetScanResource exposes it as
	 * asset_id.
	 */
	@JsonProperty("id")
	public Long getAssetID()
	{
		return m_assetID;
	}

	public void setAssetID(Long assetID)
	{
		m_assetID = assetID;
	}

	@JsonProperty("os_name")
	public String getOsName()
	{
		return m_osName;
	}

	public void setOsName(String osName)
	{
		m_osName = osName;
	}

	@JsonProperty("os_cpe")
	public String getOsCpe()
	{
		return m_osCpe;
	}

	public void setOsCpe(String osCpe)
	{
		m_osCpe = osCpe;
	}

	@JsonProperty("mac")
	public String getMac()
	{
		return m_mac;
	}

	public void setMac(String mac)
	{
		m_mac = mac;
	}

	@JsonProperty("vulnerability_instances")
	public Resource getVulnerabilityInstances()
	{
		return m_vulnerabilityInstances;
	}

	public void setVulnerabilityInstances(Resource vulnerabilityInstances)
	{
		m_vulnerabilityInstances = vulnerabilityInstances;
	}

	/**
	 * Has no annotation, so Jackson uses the bean name vulnerabilities, which is separate from
	 * vulnerability_instances.
	 */
	public Resource getVulnerabilities()
	{
		return m_vulnerabilities;
	}

	public void setVulnerabilities(Resource vulnerabilities)
	{
		m_vulnerabilities = vulnerabilities;
	}

	public Resource getFiles()
	{
		return m_files;
	}

	public void setFiles(Resource files)
	{
		m_files = files;
	}

	/**
	 * Statistics are written under assessment, not statistics, and the setter below reads from the
	 * same name.
	 */
	@JsonProperty("assessment")
	public Resource getStatistics()
	{
		return m_statistics;
	}

	public void setStatistics(Resource statistics)
	{
		m_statistics = statistics;
	}

	public Set<String> getAddresses()
	{
		return m_addresses;
	}

	public void setAddresses(Set<String> addresses)
	{
		m_addresses = addresses;
	}

	public String getIp()
	{
		return m_ip;
	}

	public void setIp(String ip)
	{
		m_ip = ip;
	}

	@JsonProperty("host_names")
	public Set<String> getHostNames()
	{
		return m_hostNames;
	}

	public void setHostNames(Set<String> hostNames)
	{
		m_hostNames = hostNames;
	}

	@JsonProperty("host_type")
	public String getHostType()
	{
		return m_hostType;
	}

	public void setHostType(String hostType)
	{
		m_hostType = hostType;
	}

	public Resource getServices()
	{
		return m_services;
	}

	public void setServices(Resource services)
	{
		m_services = services;
	}

	public Resource getSoftware()
	{
		return m_software;
	}

	public void setSoftware(Resource software)
	{
		m_software = software;
	}

	@JsonProperty("user_accounts")
	public Resource getUserAccounts()
	{
		return m_userAccounts;
	}

	public void setUserAccounts(Resource userAccounts)
	{
		m_userAccounts = userAccounts;
	}

	@JsonProperty("group_accounts")
	public Resource getGroupAccounts()
	{
		return m_groupAccounts;
	}

	public void setGroupAccounts(Resource groupAccounts)
	{
		m_groupAccounts = groupAccounts;
	}

	@JsonProperty("unique_identifiers")
	public Resource getUniqueIDs()
	{
		return m_uniqueIDs;
	}

	public void setUniqueIDs(Resource uniqueIDs)
	{
		m_uniqueIDs = uniqueIDs;
	}
}
