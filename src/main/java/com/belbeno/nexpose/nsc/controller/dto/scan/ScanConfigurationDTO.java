/*
 * Holds the settings of one scan configuration as a mutable bean: ids and names, engine and
 * template choices, regular and incremental schedules, a blackout, included and excluded targets,
 * alerts, credentials, tags, users and discovery settings. Each field has one plain getter and
 * setter, and no method reads any other field, so calls can come in any order. Nested DTOs and
 * collections start as fresh empty objects, so a new instance returns non-null values for them
 * until a setter stores null.
 */
package com.belbeno.nexpose.nsc.controller.dto.scan;

import com.fasterxml.jackson.databind.JsonNode;
import com.belbeno.nex.nsc.site.discovery.DiscoveryType;
import com.belbeno.nexpose.nsc.controller.dto.TagDTO;
import com.belbeno.nexpose.nsc.controller.dto.credentials.TargetCredentialsDTO;
import com.belbeno.nexpose.nsc.controller.dto.credentials.WebAuthDTO;
import com.belbeno.nexpose.site.Site;
import com.belbeno.nexpose.site.SiteOrganization;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ScanConfigurationDTO {
    /**
     * Starts at -1 and is separate from m_configID; nothing in this class keeps the two ids in
     * step.
     */
    private int m_id = -1;
    private String m_configName;
    private int m_configID = -1;
    /**
     * Defaults to 3, so an instance never given a version through setVersion reports 3, not 0.
     */
    private int m_version = 3;
    /**
     * Starts at -1, unlike m_defaultScanEngineID below, which has no initializer and so starts at
     * 0.
     */
    private int m_engineID = -1;
    private String m_templateID;
    /**
     * Each instance builds its own schedule and blackout objects, so repeaters added through one
     * DTO's getter never show up in another DTO.
     */
    private ScanScheduleDTO m_scanSchedule = new ScanScheduleDTO();
    private ScanBlackoutDTO m_scanBlackout = new ScanBlackoutDTO();
    private ScanScheduleDTO m_incrementalScanSchedule = new ScanScheduleDTO();
    private String m_name;
    /**
     * Starts as an empty string, while m_name, m_configName and m_templateID start null.
     */
    private String m_description = "";
    private boolean m_dynamic = false;
    /**
     * No initializer, so it starts false like m_dynamic and m_nsx.
     */
    private boolean m_autoEngineSelectionEnabled;
    private boolean m_nsx = false;
    /**
     * The float is read from the default risk factor type when the object is built, so each
     * instance keeps that value from then on unless setRiskFactor changes it.
     */
    private float m_riskFactor = Site.RiskFactorType.getDefaultRiskFactor().getRiskFactor();
    /**
     * The getter returns this live list, so a caller that adds ids changes the DTO directly, and
     * setUserIDs keeps the reference it is given rather than copying it; the same holds for every
     * list and set field in this class.
     */
    private List<Integer> m_userIDs = new ArrayList<Integer>();
    /**
     * Stays null until set; no default JSON tree is built.
     */
    private JsonNode m_searchCriteria;
    private ScanTargetsDTO m_includedTargets = new ScanTargetsDTO();
    private ScanTargetsDTO m_excludedTargets = new ScanTargetsDTO();
    private List<AlertConfigDTO> m_alertConfigs = new ArrayList<AlertConfigDTO>();
    private SiteOrganization m_organization = new SiteOrganization();
    private List<TargetCredentialsDTO> m_credentialsConfig = new ArrayList<TargetCredentialsDTO>();
    /**
     * Plain flag with no link to m_incrementalScanSchedule; setting it neither adds nor removes
     * repeaters.
     */
    private boolean m_incrementalScanTriggered;
    /**
     * A HashSet, so TagDTOs that are equal under their equals and hashCode are kept once, unlike
     * the tag list in ScanTargetsDTO.
     */
    private Set<TagDTO> m_tags = new HashSet<TagDTO>();
    /**
     * A boxed Long starting at -1, so unlike the int ids it can also be set to null, and unboxing
     * a null value throws NullPointerException.
     */
    private Long m_discoveryConfigID = -1l;
    private DiscoveryType m_discoveryConfigType;
    /**
     * The accessors are named getWebCredentials and setWebCredentials, so the bean property seen
     * through them is webCredentials rather than webAuthCredentials.
     */
    private List<WebAuthDTO> m_webAuthCredentials = new ArrayList<WebAuthDTO>();
    private String m_defaultScanTemplateID;
    private int m_defaultScanEngineID;


    public int getConfigID() {
        return m_configID;
    }

    public void setConfigID(int configID) {
        this.m_configID = configID;
    }

    public int getVersion() {
        return m_version;
    }

    public void setVersion(int version) {
        this.m_version = version;
    }

    public int getEngineID() {
        return m_engineID;
    }

    public void setEngineID(int engineID) {
        this.m_engineID = engineID;
    }

    public String getTemplateID() {
        return m_templateID;
    }

    public void setTemplateID(String templateID) {
        this.m_templateID = templateID;
    }

    public ScanScheduleDTO getScanSchedule() {
        return m_scanSchedule;
    }

    public void setScanSchedule(ScanScheduleDTO scanSchedule) {
        this.m_scanSchedule = scanSchedule;
    }

    public ScanBlackoutDTO getScanBlackout() {
        return m_scanBlackout;
    }

    public void setScanBlackout(ScanBlackoutDTO blackout) {
        this.m_scanBlackout = blackout;
    }

    public ScanScheduleDTO getIncrementalScanSchedule() {
        return m_incrementalScanSchedule;
    }

    public void setIncrementalScanSchedule(ScanScheduleDTO incrementalScanSchedule) {
        this.m_incrementalScanSchedule = incrementalScanSchedule;
    }


    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        this.m_name = name;
    }

    public String getDescription() {
        return m_description;
    }

    public void setDescription(String description) {
        this.m_description = description;
    }

    public boolean isDynamic() {
        return m_dynamic;
    }

    public void setDynamic(boolean dynamic) {
        this.m_dynamic = dynamic;
    }

    public boolean isAutoEngineSelectionEnabled() {
        return m_autoEngineSelectionEnabled;
    }

    public void setAutoEngineSelectionEnabled(boolean autoEngineSelectionEnabled) {
        this.m_autoEngineSelectionEnabled = autoEngineSelectionEnabled;
    }

    public boolean isNsx() {
        return m_nsx;
    }

    public void setNsx(boolean nsx) {
        this.m_nsx = nsx;
    }

    public float getRiskFactor() {
        return m_riskFactor;
    }

    public void setRiskFactor(float riskFactor) {
        this.m_riskFactor = riskFactor;
    }

    public List<Integer> getUserIDs() {
        return m_userIDs;
    }

    public void setUserIDs(List<Integer> userIDs) {
        this.m_userIDs = userIDs;
    }

    public JsonNode getSearchCriteria() {
        return m_searchCriteria;
    }

    public void setSearchCriteria(JsonNode searchCriteria) {
        this.m_searchCriteria = searchCriteria;
    }

    public ScanTargetsDTO getIncludedTargets() {
        return m_includedTargets;
    }

    public void setIncludedTargets(ScanTargetsDTO includedTargets) {
        this.m_includedTargets = includedTargets;
    }

    public ScanTargetsDTO getExcludedTargets() {
        return m_excludedTargets;
    }

    public void setExcludedTargets(ScanTargetsDTO excludedTargets) {
        this.m_excludedTargets = excludedTargets;
    }

    public List<AlertConfigDTO> getAlertConfigs() {
        return m_alertConfigs;
    }

    public void setAlertConfigs(List<AlertConfigDTO> alertConfigs) {
        this.m_alertConfigs = alertConfigs;
    }

    public SiteOrganization getOrganization() {
        return m_organization;
    }

    public void setOrganization(SiteOrganization organization) {
        this.m_organization = organization;
    }

    public List<TargetCredentialsDTO> getCredentialsConfig() {
        return m_credentialsConfig;
    }

    public void setCredentialsConfig(List<TargetCredentialsDTO> credentialsConfig) {
        this.m_credentialsConfig = credentialsConfig;
    }

    public int getId() {
        return m_id;
    }

    public void setId(int id) {
        m_id = id;
    }

    public String getConfigName() {
        return m_configName;
    }

    public void setConfigName(String configName) {
        this.m_configName = configName;
    }

    public boolean isIncrementalScanTriggered() {
        return m_incrementalScanTriggered;
    }

    public void setIncrementalScanTriggered(boolean incrementalScanTriggered) {
        this.m_incrementalScanTriggered = incrementalScanTriggered;
    }

    public Set<TagDTO> getTags() {
        return m_tags;
    }

    public void setTags(Set<TagDTO> tags) {
        this.m_tags = tags;
    }

    public Long getDiscoveryConfigID() {
        return m_discoveryConfigID;
    }

    public void setDiscoveryConfigID(Long discoveryConfigID) {
        this.m_discoveryConfigID = discoveryConfigID;
    }

    public DiscoveryType getDiscoveryConfigType() {
        return m_discoveryConfigType;
    }

    public void setDiscoveryConfigType(DiscoveryType discoveryConfigType) {
        this.m_discoveryConfigType = discoveryConfigType;
    }

    public void setWebCredentials(List<WebAuthDTO> webCredentials) {
        this.m_webAuthCredentials = webCredentials;
    }

    public List<WebAuthDTO> getWebCredentials() {
        return m_webAuthCredentials;
    }

    public String getDefaultScanTemplateID() {
        return m_defaultScanTemplateID;
    }

    public void setDefaultScanTemplateID(String defaultScanTemplateID) {
        this.m_defaultScanTemplateID = defaultScanTemplateID;
    }

    public int getDefaultScanEngineID() {
        return m_defaultScanEngineID;
    }

    public void setDefaultScanEngineID(int defaultScanEngineID) {
        this.m_defaultScanEngineID = defaultScanEngineID;
    }
}
