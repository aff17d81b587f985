package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * An asset assessed outside the console, to be imported: its addresses and names, operating system
 * and software as CPE strings, services, users, groups, files, attributes, unique IDs and the
 * results of its vulnerability checks. The scan date is an ISO basic date-time; none means now.
 * The lists start empty, so an omitted list imports nothing.
 */
public class ExternalAssetResource
{
	private String m_ip;
	private String m_netBIOS;
	private String m_fqdn;
	private String m_mac;
	private List<String> m_aliases = new ArrayList<>();
	private String m_hostType;
	private String m_os;
	private List<String> m_software = new ArrayList<>();
	private List<ServiceResource> m_services = new ArrayList<>();
	private List<VulnerabilityCheckResource> m_vulnChecks = new ArrayList<>();
	private List<UserResource> m_users = new ArrayList<>();
	private List<UserGroupResource> m_groups = new ArrayList<>();
	private List<FileResource> m_files = new ArrayList<>();
	private List<AttributeResource> m_attributes = new ArrayList<>();
	private List<UniqueIDResource> m_uniqueIDs = new ArrayList<>();
	private String m_scanDate;

	@JsonProperty("ip")
	public String getIp()
	{
		return m_ip;
	}

	@JsonProperty("ip")
	public void setIp(String ip)
	{
		m_ip = ip;
	}

	@JsonProperty("netbios")
	public String getNetBIOS()
	{
		return m_netBIOS;
	}

	@JsonProperty("netbios")
	public void setNetBIOS(String netBIOS)
	{
		m_netBIOS = netBIOS;
	}

	@JsonProperty("fqdn")
	public String getFQDN()
	{
		return m_fqdn;
	}

	@JsonProperty("fqdn")
	public void setFQDN(String fqdn)
	{
		m_fqdn = fqdn;
	}

	@JsonProperty("mac")
	public String getMac()
	{
		return m_mac;
	}

	@JsonProperty("mac")
	public void setMac(String mac)
	{
		m_mac = mac;
	}

	@JsonProperty("aliases")
	public List<String> getAliases()
	{
		return m_aliases;
	}

	@JsonProperty("aliases")
	public void setAliases(List<String> aliases)
	{
		m_aliases = aliases;
	}

	@JsonProperty("host_type")
	public String getHostType()
	{
		return m_hostType;
	}

	@JsonProperty("host_type")
	public void setHostType(String hostType)
	{
		m_hostType = hostType;
	}

	@JsonProperty("os")
	public String getOs()
	{
		return m_os;
	}

	@JsonProperty("os")
	public void setOs(String os)
	{
		m_os = os;
	}

	@JsonProperty("software")
	public List<String> getSoftware()
	{
		return m_software;
	}

	@JsonProperty("software")
	public void setSoftware(List<String> software)
	{
		m_software = software;
	}

	@JsonProperty("services")
	public List<ServiceResource> getServices()
	{
		return m_services;
	}

	@JsonProperty("services")
	public void setServices(List<ServiceResource> services)
	{
		m_services = services;
	}

	@JsonProperty("vuln_checks")
	public List<VulnerabilityCheckResource> getVulnChecks()
	{
		return m_vulnChecks;
	}

	@JsonProperty("vuln_checks")
	public void setVulnChecks(List<VulnerabilityCheckResource> vulnChecks)
	{
		m_vulnChecks = vulnChecks;
	}

	@JsonProperty("users")
	public List<UserResource> getUsers()
	{
		return m_users;
	}

	@JsonProperty("users")
	public void setUsers(List<UserResource> users)
	{
		m_users = users;
	}

	@JsonProperty("groups")
	public List<UserGroupResource> getGroups()
	{
		return m_groups;
	}

	@JsonProperty("groups")
	public void setGroups(List<UserGroupResource> groups)
	{
		m_groups = groups;
	}

	@JsonProperty("files")
	public List<FileResource> getFiles()
	{
		return m_files;
	}

	@JsonProperty("files")
	public void setFiles(List<FileResource> files)
	{
		m_files = files;
	}

	@JsonProperty("attributes")
	public List<AttributeResource> getAttributes()
	{
		return m_attributes;
	}

	@JsonProperty("attributes")
	public void setAttributes(List<AttributeResource> attributes)
	{
		m_attributes = attributes;
	}

	@JsonProperty("unique_ids")
	public List<UniqueIDResource> getUniqueIDs()
	{
		return m_uniqueIDs;
	}

	@JsonProperty("unique_ids")
	public void setUniqueIDs(List<UniqueIDResource> uniqueIDs)
	{
		m_uniqueIDs = uniqueIDs;
	}

	@JsonProperty("scan_date")
	public String getScanDate()
	{
		return m_scanDate;
	}

	@JsonProperty("scan_date")
	public void setScanDate(String scanDate)
	{
		m_scanDate = scanDate;
	}
}
