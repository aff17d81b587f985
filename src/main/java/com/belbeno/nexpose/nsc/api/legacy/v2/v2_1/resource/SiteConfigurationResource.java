/*
 * Carries one site's configuration as a JSON-bound bean. It holds the scan engine and template,
 * schedules and blackouts, included and excluded targets, users, alerts, organization details,
 * site and shared credentials, tags, discovery config and web credentials. @JsonProperty on the
 * accessors fixes the wire names Jackson uses when it reads or writes each value. No method
 * validates or copies anything: setters store what they are given, and getters return the stored
 * objects, so a caller that edits a returned list or set edits this configuration. Only
 * setOrganization and addTag do more than assign or return.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.nexpose.nsc.api.legacy.v2.Resource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource.SearchCriteriaResource;
import com.belbeno.nexpose.site.Site;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SiteConfigurationResource extends Resource
{
	/**
	 * Numeric ids start at -1 rather than Java's 0. Jackson calls a setter only for properties
	 * present in the JSON, so an id the input omits keeps -1.
	 */
	private int                                m_id                                 = -1;
	private String                             m_configName;
	private int                                m_configID                           = -1;
	/**
	 * Version defaults to 3, and setVersion stores any int without checking it.
	 */
	private int                                m_version                            = 3;
	private int                                m_engineID                           = -1;
	private String                             m_scanTemplateID;
	/**
	 * On a fresh object, schedules, blackouts, search criteria, the names, the template and the
	 * discovery config are null, while the list, set and target fields start empty, so only the
	 * latter can be read without a null check.
	 */
	private Collection<ScanScheduleResource>   m_scanSchedules;
	private Collection<ScanBlackoutResource>   m_scanBlackout;
	private String                             m_name;
	private String                             m_description                        = "";
	private boolean                            m_autoEngineSelectionEnabled;
	/**
	 * The default risk factor is looked up from Site.RiskFactorType each time an instance is
	 * built; setRiskFactor accepts any float with no range check.
	 */
	private float                              m_riskFactor                         = Site.RiskFactorType.getDefaultRiskFactor().getRiskFactor();
	/**
	 * These are two independent user lists: m_usersResource goes through getUserResources and
	 * setUserResources, and m_users through the two getUsers methods, and nothing copies one into
	 * the other.
	 */
	private List<SiteUserResource>             m_usersResource                      = new ArrayList<>();
	private List<SiteUserResource>             m_users                              = new ArrayList<>();
	private SearchCriteriaResource             m_searchCriteria;
	private ScanTargetsResource                m_includedTargets                    = new ScanTargetsResource();
	private ScanTargetsResource                m_excludedTargets                    = new ScanTargetsResource();
	private List<AlertResource>                m_alerts                             = new ArrayList<>();
	private SiteOrganizationResource           m_organization                       = new SiteOrganizationResource();
	private List<TargetCredentialsResource>    m_credentials                        = new ArrayList<>();
	private List<TargetCredentialsResource>    m_globalCredentialsConfig            = new ArrayList<>();
	/**
	 * A HashSet, so tags equal under SiteConfigurationTagResource.equals are kept only once.
	 */
	private Set<SiteConfigurationTagResource>  m_tags                               = new HashSet<>();
	private DiscoveryConfigurationResource     m_discoveryConfigurationResource;
	private List<WebAuthResource>              m_webAuthCredentials                 = new ArrayList<>();

	@JsonProperty(value = "configuration_id")
	public int getConfigID()
	{
		return m_configID;
	}

	@JsonProperty(value = "configuration_id")
	public void setConfigID(int configID)
	{
		m_configID = configID;
	}

	public int getVersion()
	{
		return m_version;
	}

	public void setVersion(int version)
	{
		m_version = version;
	}

	@JsonProperty(value = "engine_id")
	public int getEngineID()
	{
		return m_engineID;
	}

	@JsonProperty(value = "engine_id")
	public void setEngineID(int engineID)
	{
		m_engineID = engineID;
	}

	@JsonProperty(value = "scan_template_id")
	public String getScanTemplateID()
	{
		return m_scanTemplateID;
	}

	@JsonProperty(value = "scan_template_id")
	public void setScanTemplateID(String scanTemplateID)
	{
		m_scanTemplateID = scanTemplateID;
	}

	/**
	 * Schedules and blackouts are plain Collections, so order and uniqueness are whatever the
	 * caller's collection provides.
	 */
	@JsonProperty(value = "schedules")
	public Collection<ScanScheduleResource> getScanSchedules()
	{
		return m_scanSchedules;
	}

	@JsonProperty(value = "schedules")
	public void setScanSchedules(Collection<ScanScheduleResource> scanSchedules)
	{
		m_scanSchedules = scanSchedules;
	}

	@JsonProperty(value = "blackouts")
	public Collection<ScanBlackoutResource> getScanBlackout()
	{
		return m_scanBlackout;
	}

	@JsonProperty(value = "blackouts")
	public void setScanBlackout(Collection<ScanBlackoutResource> scanBlackout)
	{
		m_scanBlackout = scanBlackout;
	}

	public String getName()
	{
		return m_name;
	}

	public void setName(String name)
	{
		m_name = name;
	}

	public String getDescription()
	{
		return m_description;
	}

	public void setDescription(String description)
	{
		m_description = description;
	}

	@JsonProperty(value = "auto_engine_selection_enabled")
	public boolean isAutoEngineSelectionEnabled()
	{
		return m_autoEngineSelectionEnabled;
	}

	@JsonProperty(value = "auto_engine_selection_enabled")
	public void setAutoEngineSelectionEnabled(boolean autoEngineSelectionEnabled)
	{
		m_autoEngineSelectionEnabled = autoEngineSelectionEnabled;
	}

	@JsonProperty(value = "risk_factor")
	public float getRiskFactor()
	{
		return m_riskFactor;
	}

	@JsonProperty(value = "risk_factor")
	public void setRiskFactor(float riskFactor)
	{
		this.m_riskFactor = riskFactor;
	}

	@JsonProperty(value = "users")
	public List<SiteUserResource> getUserResources()
	{
		return m_usersResource;
	}

	@JsonProperty(value = "users")
	@JsonIgnore
	public void setUserResources(List<SiteUserResource> users)
	{
		m_usersResource = users;
	}

	@JsonProperty(value = "users")
	@JsonIgnore
	public List<SiteUserResource> getUsers()
	{
		return m_users;
	}

	/**
	 * This one-argument getUsers assigns m_users, and the no-argument getUsers returns it.
	 */
	@JsonProperty(value = "users")
	@JsonIgnore
	public void getUsers(List<SiteUserResource> users)
	{
		m_users = users;
	}

	@JsonProperty(value = "search_criteria")
	public SearchCriteriaResource getSearchCriteria()
	{
		return m_searchCriteria;
	}

	@JsonProperty(value = "search_criteria")
	public void setSearchCriteria(SearchCriteriaResource searchCriteria)
	{
		m_searchCriteria = searchCriteria;
	}

	/**
	 * Included and excluded targets are separate objects, each created empty, and either setter
	 * stores null if given null.
	 */
	@JsonProperty(value = "included_scan_targets")
	public ScanTargetsResource getIncludedTargets()
	{
		return m_includedTargets;
	}

	@JsonProperty(value = "included_scan_targets")
	public void setIncludedTargets(ScanTargetsResource includedTargets)
	{
		m_includedTargets = includedTargets;
	}

	@JsonProperty(value = "excluded_scan_targets")
	public ScanTargetsResource getExcludedTargets()
	{
		return m_excludedTargets;
	}

	@JsonProperty(value = "excluded_scan_targets")
	public void setExcludedTargets(ScanTargetsResource excludedTargets)
	{
		m_excludedTargets = excludedTargets;
	}

	public List<AlertResource> getAlerts()
	{
		return m_alerts;
	}

	public void setAlerts(List<AlertResource> alerts)
	{
		m_alerts = alerts;
	}

	@JsonProperty(value = "organization")
	public SiteOrganizationResource getOrganization()
	{
		return m_organization;
	}

	/**
	 * A null organization is ignored and the current one is kept, so getOrganization never returns
	 * null; to clear the details, pass an empty SiteOrganizationResource.
	 */
	@JsonProperty(value = "organization")
	public void setOrganization(SiteOrganizationResource organization)
	{
		if (organization != null)
		{
			m_organization = organization;
		}
	}

	/**
	 * Site credentials and shared credentials are separate lists of the polymorphic
	 * TargetCredentialsResource, so each element is read and written together with its service
	 * type id.
	 */
	@JsonProperty(value = "site_credentials")
	public List<TargetCredentialsResource> getCredentials()
	{
		return m_credentials;
	}

	@JsonProperty(value = "site_credentials")
	public void setCredentials(List<TargetCredentialsResource> credentials)
	{
		m_credentials = credentials;
	}

	@JsonProperty(value = "shared_credentials")
	public void setGlobalCredentialsConfig(List<TargetCredentialsResource> globalCredentialsConfig)
	{
		m_globalCredentialsConfig = globalCredentialsConfig;
	}

	@JsonProperty(value = "shared_credentials")
	public List<TargetCredentialsResource> getGlobalCredentialsConfig()
	{
		return m_globalCredentialsConfig;
	}

	@JsonProperty(value = "id")
	public int getId()
	{
		return m_id;
	}

	@JsonProperty(value = "id")
	public void setId(int id)
	{
		m_id = id;
	}

	@JsonProperty(value = "configuration_name")
	public String getConfigName()
	{
		return m_configName;
	}

	@JsonProperty(value = "configuration_name")
	public void setConfigName(String configName)
	{
		m_configName = configName;
	}

	public Set<SiteConfigurationTagResource> getTags()
	{
		return m_tags;
	}

	/**
	 * Replaces the set object itself, so later addTag calls add to the set passed here, which may
	 * be the caller's own.
	 */
	public void setTags(Set<SiteConfigurationTagResource> tags)
	{
		m_tags = tags;
	}

	/**
	 * Adding goes through the tag's equals and hashCode, so a tag equal to one already present is
	 * dropped; after setTags(null) this throws NullPointerException.
	 */
	public void addTag(SiteConfigurationTagResource tag)
	{
		m_tags.add(tag);
	}

	@JsonProperty(value = "discovery_config")
	public DiscoveryConfigurationResource getDiscoveryConfigurationResource()
	{
		return m_discoveryConfigurationResource;
	}

	@JsonProperty(value = "discovery_config")
	public void setDiscoveryConfigurationResource(DiscoveryConfigurationResource configurationResource)
	{
		m_discoveryConfigurationResource = configurationResource;
	}

	/**
	 * Stores the caller's list as is; null is accepted and is later returned by getWebCredentials.
	 */
	@JsonProperty(value = "web_credentials")
	public void setWebCredentials(List<WebAuthResource> webCredentials)
	{
		m_webAuthCredentials = webCredentials;
	}

	@JsonProperty(value = "web_credentials")
	public List<WebAuthResource> getWebCredentials()
	{
		return m_webAuthCredentials;
	}
}
