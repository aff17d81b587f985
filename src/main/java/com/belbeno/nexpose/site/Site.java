/*
 * Holds one site's configuration and scan state as a mutable bean: identity, name and tag, site
 * type and status, risk factor, included and excluded scan targets, credentials, scan
 * configurations, alert settings, discovery settings, last and active scan details, and
 * vulnerability counts. The constructor creates every list and target set empty, so the add
 * methods can append at once, and each add method rejects null with IllegalArgumentException. The
 * getters for lists and targets hand back the live objects, except the web app configs, which come
 * back as a read-only view. Discovery status is stored and returned only while the site type is
 * DYNAMIC, so the type must be set first. Equality and hashing follow the site id once one is set.
 */
package com.belbeno.nexpose.site;

import com.belbeno.model.identity.IIdentifiable;
import com.belbeno.net.AddressRange;
import com.belbeno.net.DNSName;
import com.belbeno.net.IPAddress;
import com.belbeno.nex.domain.discovery.DiscoveryAssetID;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.nsc.site.discovery.DiscoveryType;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.alert.IAlertSettings;
import com.belbeno.nexpose.config.discovery.DiscoveryConfig;
import com.belbeno.nexpose.credentials.Credential;
import com.belbeno.nexpose.engine.ScanEngineType;
import com.belbeno.nexpose.scan.ScanConfig;
import com.belbeno.nexpose.scan.ScanTargets;
import com.belbeno.nexpose.scan.ScanType;
import com.belbeno.nexpose.webapp.WebAppAuthInfo;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class Site
        implements IIdentifiable<SiteID> {
    public static final String HISTORY = "site_history";

    /**
     * Kind of site; the three constants are matched by name when read from text.
     */
    public enum SiteType {
        AGENT,
        DYNAMIC,
        STATIC;

        /**
         * Matches the key against constant names ignoring case, so "dynamic" and "DYNAMIC" both
         * give DYNAMIC; a null or unknown key returns null rather than throwing as valueOf would.
         */
        public static SiteType getSiteType(String key) {
            for (SiteType status : values()) {
                if (status.name().equalsIgnoreCase(key)) {
                    return status;
                }
            }
            return null;
        }
    }

    /**
     * Site status values, each stored as a one-letter code string.
     */
    public enum StatusType {
        MARKED_FOR_DELETE("R"),
        DYNAMIC_SITE_LICENSE_UPDATE_LIMIT("E");

        private String m_statusType;

        /**
         * Looks up a constant by exact, case-sensitive code: "R" gives MARKED_FOR_DELETE, while
         * "r", null or any other text gives null.
         */
        public static StatusType getStatusType(String status) {
            for (StatusType checkStatus : values()) {
                if (checkStatus.getStatus().equals(status)) {
                    return checkStatus;
                }
            }
            return null;
        }

        public String getStatus() {
            return m_statusType;
        }

        private StatusType(String status) {
            m_statusType = status;
        }
    }

    /**
     * Importance levels, each pairing a multiplier with a text key; NORMAL (1.0) is the default
     * the Site constructor applies.
     */
    public enum RiskFactorType {
        VERY_LOW(0.33F, "veryLow"),
        LOW(0.66F, "low"),
        NORMAL(1.0F, "normal"),
        HIGH(2.0F, "high"),
        VERY_HIGH(3.0F, "veryHigh");

        private float m_riskFactor;
        private String m_importanceLevel;

        private RiskFactorType(float riskFactor, String importanceLevel) {
            m_riskFactor = riskFactor;
            m_importanceLevel = importanceLevel;
        }

        public float getRiskFactor() {
            return m_riskFactor;
        }

        public String getImportanceLevel() {
            return m_importanceLevel;
        }

        /**
         * Uses exact float equality, so only the five stored values map back: 2.0F gives HIGH, but
         * 0.34F or 1.5F gives null.
         */
        public static RiskFactorType getTypeForRiskFactor(float riskFactor) {
            for (RiskFactorType type : values()) {
                if (riskFactor == type.getRiskFactor()) {
                    return type;
                }
            }
            return null;
        }

        public static RiskFactorType getDefaultRiskFactor() {
            return NORMAL;
        }
    }

    /**
     * Holds the same one-letter code as StatusType.DYNAMIC_SITE_LICENSE_UPDATE_LIMIT.getStatus().
     */
    public static final String DYNAMIC_SITE_LICENSE_UPDATE_LIMIT = "E";
    private SiteOrganization m_siteOrganization;
    private ArrayList<Credential> m_scanCreds;
    private ArrayList<ScanConfig> m_scanConfigs;
    private DiscoveryConfig m_discoveryConfig;
    /**
     * Addresses and names to scan; m_excludedTargets holds those to leave out, and
     * getAddressCountFromAddresses takes the latter away from the former.
     */
    private ScanTargets m_includedTargets;
    private ScanTargets m_excludedTargets;
    /**
     * Active alert settings; disabled ones are kept apart in m_disabledAlertSettings and added
     * through their own method.
     */
    private ArrayList<IAlertSettings> m_alertSettings;
    private ArrayList<IAlertSettings> m_disabledAlertSettings;
    /**
     * The m_lastScan fields and the m_activeScan fields are set independently; nothing in this
     * class moves values from one group to the other.
     */
    private ScanID m_lastScanID;
    private long m_lastScanDate;
    private ScanType m_lastScanType;
    private ScanID m_activeScanID;
    private ScanType m_activeScanType;
    private boolean m_activeScanPaused;
    private long m_riskScoreTS;
    private String m_engineName;
    private ScanEngineType m_engineType;
    private int m_criticalVulns;
    private int m_severeVulns;
    private int m_moderateVulns;
    private SiteID m_id;
    private String m_name;
    private String m_tag;
    /**
     * Boxed, so it can become null through setRiskFactor(null); it starts at 1.0 from the
     * constructor.
     */
    private Float m_riskFactor;
    private Site.StatusType m_status;
    private SiteType m_siteType;
    /**
     * Only written and read while m_siteType is DYNAMIC.
     */
    private String m_discoveryStatus;
    private boolean m_autoEngineSelectionEnabled = false;
    private SearchCriteria m_searchCriteria;
    private int m_assetCount;
    /**
     * Not created by the constructor, so it stays null until setDiscoveredAssets is called.
     */
    private Collection<DiscoveryAssetID> m_discoveredAssets;
    private double m_riskScore;
    /**
     * A HashSet, so adding a config equal to one already present leaves the set unchanged.
     */
    private Set<WebAppAuthInfo> m_webAppConfigs = new HashSet();

    /**
     * Creates every list and target set empty and sets the risk factor to NORMAL's 1.0; the
     * remaining fields keep Java defaults such as null, 0 and false.
     */
    public Site() {
        m_scanCreds = new ArrayList();
        m_scanConfigs = new ArrayList();

        m_includedTargets = new ScanTargets();
        m_excludedTargets = new ScanTargets();

        m_alertSettings = new ArrayList();
        m_disabledAlertSettings = new ArrayList();

        m_riskFactor = Site.RiskFactorType.getDefaultRiskFactor().getRiskFactor();
    }

    @Override
    public SiteID getID() {
        return m_id;
    }

    public void setID(SiteID id) {
        m_id = id;
    }

    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        m_name = name;
    }

    public String getTag() {
        return m_tag;
    }

    public void setTag(String tag) {
        m_tag = tag;
    }

    /**
     * Returns null for any non-DYNAMIC type, including a null type, even when a status was stored
     * while the site was DYNAMIC.
     */
    public String getDiscoveryStatus() {
        return SiteType.DYNAMIC.equals(m_siteType) ? m_discoveryStatus : null;
    }

    /**
     * Silently drops the value unless the type is already DYNAMIC, so call setSiteType(DYNAMIC)
     * before this.
     */
    public void setDiscoveryStatus(String status) {
        if (SiteType.DYNAMIC.equals(m_siteType)) {
            m_discoveryStatus = status;
        }
    }

    public Float getRiskFactor() {
        return m_riskFactor;
    }

    public void setSiteType(Site.SiteType type) {
        m_siteType = type;
    }

    public Site.SiteType getSiteType() {
        return m_siteType;
    }

    public void setStatus(Site.StatusType status) {
        m_status = status;
    }

    public Site.StatusType getStatus() {
        return m_status;
    }

    public void setRiskFactor(Float riskFactor) {
        m_riskFactor = riskFactor;
    }

    public boolean isAutoEngineSelectionEnabled() {
        return m_autoEngineSelectionEnabled;
    }

    public void setAutoEngineSelectionEnabled(boolean enabled) {
        m_autoEngineSelectionEnabled = enabled;
    }

    public boolean isDynamic() {
        return SiteType.DYNAMIC.equals(m_siteType);
    }

    public SearchCriteria getSearchCriteria() {
        return m_searchCriteria;
    }

    public void setSearchCriteria(SearchCriteria searchCriteria) {
        m_searchCriteria = searchCriteria;
    }

    public Collection<DiscoveryAssetID> getDiscoveredAssets() {
        return m_discoveredAssets;
    }

    public void setDiscoveredAssets(Collection<DiscoveryAssetID> discoveredAssets) {
        m_discoveredAssets = discoveredAssets;
    }

    public void setRiskScore(double riskScore) {
        m_riskScore = riskScore;
    }

    public double getRiskScore() {
        return m_riskScore;
    }

    /**
     * Empties only the included targets; excluded targets have their own clear method.
     */
    public void clearScanTargets() {
        m_includedTargets.clear();
    }

    public void clearExcludedScanTargets() {
        m_excludedTargets.clear();
    }

    public void addScanTarget(IPAddress address) {
        if (address == null) {
            throw new IllegalArgumentException("Cannot add null IP address");
        }
        // A single address is stored as a one-address range running from the address to itself.
        m_includedTargets.add(new AddressRange<IPAddress>(address, address));
    }

    /**
     * Replaces the held object with the caller's instance rather than copying it, so later add
     * calls change that instance too.
     */
    public void setScanTarget(ScanTargets targets) {
        if (targets == null) {
            throw new IllegalArgumentException("Cannot set scan targets to null");
        }
        m_includedTargets = targets;
    }

    public void addScanTarget(AddressRange<IPAddress> range) {
        if (range == null) {
            throw new IllegalArgumentException("Cannot add null address range");
        }
        m_includedTargets.add(range);
    }

    /**
     * Same as setScanTarget, for the excluded set: the caller's instance is kept and later
     * excludes are added to it.
     */
    public void setExcludeScanTargets(ScanTargets targets) {
        if (targets == null) {
            throw new IllegalArgumentException("Cannot set exclude scan targets to null");
        }
        m_excludedTargets = targets;
    }

    public void addExcludeScanTarget(AddressRange<IPAddress> range) {
        if (range == null) {
            throw new IllegalArgumentException("Cannot add null address range");
        }
        m_excludedTargets.add(range);
    }

    public void addScanTarget(DNSName name) {
        if (name == null) {
            throw new IllegalArgumentException("Cannot add a null dns name");
        }
        m_includedTargets.add(name);
    }

    public void addExcludeScanTarget(DNSName name) {
        if (name == null) {
            throw new IllegalArgumentException("Cannot add a null dns name");
        }
        m_excludedTargets.add(name);
    }

    public void setSiteOrganization(SiteOrganization orgInfo) {
        m_siteOrganization = orgInfo;
    }

    public void addSiteCredentials(Credential cred) {
        if (cred == null) {
            throw new IllegalArgumentException("Cannot add a null scan credential");
        }
        m_scanCreds.add(cred);
    }

    public void addAlertSetting(IAlertSettings settings) {
        if (settings == null) {
            throw new IllegalArgumentException("Cannot add a null alert setting");
        }
        m_alertSettings.add(settings);
    }

    public void addDisabledAlertSetting(IAlertSettings settings) {
        if (settings == null) {
            throw new IllegalArgumentException("Cannot add a null alert setting");
        }
        m_disabledAlertSettings.add(settings);
    }

    public void addScanConfig(ScanConfig config) {
        if (config == null) {
            throw new IllegalArgumentException("Cannot add a null scanConfig");
        }
        m_scanConfigs.add(config);
    }

    public SiteOrganization getSiteOrganization() {
        return m_siteOrganization;
    }

    public ScanTargets getScanTargets() {
        return m_includedTargets;
    }

    public ScanTargets getExcludedScanTargets() {
        return m_excludedTargets;
    }

    public DiscoveryConfig getDiscoveryConfig() {
        return m_discoveryConfig;
    }

    /**
     * Returns null when no discovery config is set instead of throwing.
     */
    public DiscoveryType getDiscoveryConfigType() {
        return getDiscoveryConfig() == null ? null : getDiscoveryConfig().getType();
    }

    public void setDiscoveryConfig(DiscoveryConfig discoveryConfig) {
        m_discoveryConfig = discoveryConfig;
    }

    public void setCriticalVulns(int vulns) {
        m_criticalVulns = vulns;
    }

    public int getCriticalVulns() {
        return m_criticalVulns;
    }

    public void setModerateVulns(int vulns) {
        m_moderateVulns = vulns;
    }

    public void setAssetCount(int count) {
        m_assetCount = count;
    }

    public int getAssetCount() {
        return m_assetCount;
    }

    public int getModerateVulns() {
        return m_moderateVulns;
    }

    public void setSevereVulns(int vulns) {
        m_severeVulns = vulns;
    }

    public int getSevereVulns() {
        return m_severeVulns;
    }

    public void setLastScanID(ScanID id) {
        m_lastScanID = id;
    }

    public ScanID getLastScanID() {
        return m_lastScanID;
    }

    public long getLastScanDate() {
        return m_lastScanDate;
    }

    public void setLastScanDate(long date) {
        m_lastScanDate = date;
    }

    public ScanType getLastScanType() {
        return m_lastScanType;
    }

    public void setLastScanType(ScanType type) {
        m_lastScanType = type;
    }

    public ScanID getActiveScanID() {
        return m_activeScanID;
    }

    public void setActiveScanID(ScanID id) {
        m_activeScanID = id;
    }

    public ScanType getActiveScanType() {
        return m_activeScanType;
    }

    public void setActiveScanType(ScanType type) {
        m_activeScanType = type;
    }

    public boolean isActiveScanPaused() {
        return m_activeScanPaused;
    }

    public void setActiveScanPaused(boolean paused) {
        m_activeScanPaused = paused;
    }

    public long getRiskScoreTS() {
        return m_riskScoreTS;
    }

    public void setRiskScoreTS(long riskScoreTS) {
        m_riskScoreTS = riskScoreTS;
    }

    /**
     * Returns the site's own list, not a copy, so changes made through it alter the site; the
     * other list getters below behave the same way.
     */
    public ArrayList<Credential> getCredentials() {
        return m_scanCreds;
    }

    public ArrayList<IAlertSettings> getAlertSettings() {
        return m_alertSettings;
    }

    public ArrayList<IAlertSettings> getDisabledAlertSettings() {
        return m_disabledAlertSettings;
    }

    public ArrayList<ScanConfig> getScanConfigs() {
        return m_scanConfigs;
    }

    /**
     * Counts what remains of the included targets once the excluded targets are taken out, as
     * ScanTargets.exclude and getScanTargetCount compute it; the result is a BigInteger, so it is
     * not bounded by long.
     */
    public BigInteger getAddressCountFromAddresses() {
        return m_includedTargets.exclude(m_excludedTargets).getScanTargetCount();
    }

    /**
     * Returns a read-only view: callers cannot add or remove through it, but configs added later
     * with addWebAppConfig still show up in it.
     */
    public Set<WebAppAuthInfo> getWebAppConfigs() {
        return Collections.unmodifiableSet(m_webAppConfigs);
    }

    public void addWebAppConfig(WebAppAuthInfo config) {
        if (config == null) {
            throw new IllegalArgumentException("The web app config cannot be null");
        }
        m_webAppConfigs.add(config);
    }

    public String getEngineName() {
        return m_engineName;
    }

    public void setEngineName(String name) {
        m_engineName = name;
    }

    public ScanEngineType getEngineType() {
        return m_engineType;
    }

    public void setEngineType(ScanEngineType type) {
        m_engineType = type;
    }

    /**
     * Sums the three severity counts, e.g. 2 critical, 5 severe and 10 moderate give 17.
     */
    public int getTotalVulns() {
        return m_criticalVulns + m_severeVulns + m_moderateVulns;
    }

    /**
     * Uses the id's hash once an id is set and the identity hash before that; set the id before
     * storing a Site in a hash-based collection, since setID changes the hash.
     */
    @Override
    public int hashCode() {
        return m_id == null ? super.hashCode() : m_id.hashCode();
    }

    /**
     * Two sites with ids are equal when the ids are equal; when both ids are null only the same
     * instance is equal, and a site with an id never equals one without.
     */
    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if ((object instanceof Site)) {
            Site other = (Site) object;
            if ((m_id == null) && (other.m_id == null)) {
                return super.equals(object);
            }
            return Objects.equals(m_id, other.m_id);
        }
        return false;
    }
}
