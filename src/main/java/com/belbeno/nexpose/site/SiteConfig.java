package com.belbeno.nexpose.site;

import com.google.common.collect.Lists;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.net.DNSName;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nex.domain.tag.Tag;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.config.ConfigID;
import com.belbeno.nexpose.credentials.Credential;
import com.belbeno.nexpose.scan.RunnableScanConfig;
import com.belbeno.nexpose.scan.ScanConfig;
import com.belbeno.nexpose.scan.ScanRepeater;
import com.belbeno.nexpose.scan.ScanTargets;
import com.belbeno.scan.config.BaseScanTemplate;
import com.belbeno.scheduler.Blackout;
import com.belbeno.scheduler.Repeater;
import com.belbeno.scheduler.Schedule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

/**
 * Site-level settings layered on the scan config kept by the base class. Targets, credentials,
 * alerts, web configs and scan configs live in base-class fields. This class adds description,
 * risk factor, users, organization, tags, search criteria and the dynamic and auto engine
 * selection flags.
 */
public class SiteConfig extends RunnableScanConfig<Credential> {
	/**
	 * Marker ID for a site that has no stored ID yet. The silo-only constructor starts every
	 * config with it.
	 */
	public static final int NEW_SITE_ID = -1;
	
    private String m_desc;
    private float m_riskFactor;
    private List<Integer> m_users; // set of user ids.
	private SiteID m_siteID;
	private SiteOrganization m_organization;
	private boolean m_dynamic; // If an site is the consumer from a Connection.
	private boolean m_autoEngineSelectionEnabled;
	private SearchCriteria m_searchCriteria;
    private Set<Tag> m_tags = new HashSet<Tag>();
	
	/**
	 * Creates a SiteConfig which is populated with the currently set data
	 * of the <code>site</code>
	 * @param site
	 * @param contextID the silo that is associated with this site config. 
	 */
	public SiteConfig(Site site, SiloID contextID) {
		// Reads every field from site, so site must not be null. Its ID must wrap an Integer, or
		// the consumer ID cast below throws ClassCastException.
		super(contextID);
		m_users = new ArrayList<Integer>();
		m_organization = new SiteOrganization();
		
		m_desc = site.getTag();
		m_riskFactor = site.getRiskFactor();
		m_dynamic = site.isDynamic();
		m_autoEngineSelectionEnabled = site.isAutoEngineSelectionEnabled();
		m_organization = site.getSiteOrganization();

		m_includedTargets = site.getScanTargets();
		m_excludedTargets  = site.getExcludedScanTargets();
		m_scanCreds = site.getCredentials();
		m_webConfigs = site.getWebAppConfigs();
		m_alertSettings = site.getAlertSettings();
		m_disabledAlertSettings = site.getDisabledAlertSettings();
		m_scanConfigs = site.getScanConfigs();
		m_searchCriteria = site.getSearchCriteria();
		m_siteID = site.getID();
		m_name = site.getName();
		m_discoveryConfig = site.getDiscoveryConfig();
		
		//Note: Most site fields map to fields of the base class, instead of being
		//kept by the site config itself. The consumerID is one of these.
		m_consumerID = (Integer)m_siteID.getID();
	}
	
	public SiteConfig(SiloID contextID) {
		super(contextID);
		m_siteID = new SiteID(NEW_SITE_ID);
        m_desc = "";
        // New configs start from the default risk factor rather than zero, which
        // setRiskFactor(float) would reject.
        m_riskFactor = Site.RiskFactorType.getDefaultRiskFactor().getRiskFactor();
        m_users = new ArrayList<Integer>();
		m_organization = new SiteOrganization();
		m_dynamic = false;
		m_autoEngineSelectionEnabled = false;
		m_searchCriteria = null;
	}

	/**
	 * Gets a List of ChangeTypes that describes what kinds of things has changed
	 * in this SiteConfig.
	 */
	public List<ChangeType> getChangeTypes(SiteConfig newValues) {
		// Compares against newValues and lists the set bits in enum declaration order. A null
		// newValues marks every populated field as changed. For example, a mask of 0x201 yields
		// CHANGED_NAME then CHANGED_SCHEDULE.
		int changes = getChanges(newValues);
        ArrayList<ChangeType> changeTypes = new ArrayList<ChangeType>();
        for (ChangeType changeType : ChangeType.values()) {
            if ((changeType.getChangeType() & changes) != 0) {
                changeTypes.add(changeType);
            }
        }
        return changeTypes;
	}
	

    /**
     * Each constant owns one distinct bit, so several changes can be ORed into one int mask:
     * CHANGED_NAME | CHANGED_DESC is 0x3. A new constant needs the next unused bit, 0x80000, and
     * an int mask has room for 32 bits in all.
     */
    public enum ChangeType {
        CHANGED_NAME(0x00001),
        CHANGED_DESC(0x00002),
        CHANGED_RISKFACTOR(0x00004),
        CHANGED_DEVICES(0x00008),
        CHANGED_ALERTS(0x00010),
        CHANGED_CREDS(0x00020),
        CHANGED_SCANTEMPLATE(0x00040),
        CHANGED_SCANENGINE(0x00080),
        CHANGED_SCANTRIGGER(0x00100),
        CHANGED_SCHEDULE(0x00200),
        CHANGED_USER(0x00400),
        CHANGED_WEBCONFIGS(0x00800),
        CHANGED_SEARCH_CRITERIA(0x01000),
        CHANGED_SITE_ORG(0x02000),
        CHANGED_TAGS(0x04000),
        CHANGED_SELECTED_DISCOVERY_CONFIG(0x08000),
        CHANGED_AUTO_ENGINE_SELECTION(0x10000),
        CHANGED_ASSET_GROUPS(0x20000),
        CHANGED_BLACKOUT(0x40000);

        private int m_changeType;

        public int getChangeType() {
            return m_changeType;
        }

        ChangeType(int changeType) {
            m_changeType = changeType;
        }
    }

	/**
	 * sets the users for this site
	 * @param userIds <code>List</code> <Integer> of user ids.
	 */
	public void setUsers(List<Integer> userIds) {
		// Stores the caller's list itself, so later changes to that list show up here. A null list
		// is kept as is; clearUsers tolerates it, but the other user methods dereference it.
		m_users = userIds;
	}
	
	public void clearUsers() {
		if (m_users != null) {
			m_users.clear();
		}
	}

	/**
	 * Gets the organization info. for this site
	 * @return
	 */
	public SiteOrganization getSiteOrganization() {
		return m_organization;
	}
	/**
	 * Sets the site organization info.
	 * @param orgInfo
	 */
	public void setSiteOrganization(SiteOrganization orgInfo) {
		m_organization = orgInfo;
	}
	
	/**
	 * Gets the description for this site
	 * @return <code>String</code>
	 */
	public String getDescription() {
		return m_desc;
	}
	/**
	 * sets the description for this site
	 * @param desc <code>String</code>
	 */
	public void setDescription(String desc) {
		m_desc = desc;
	}
	/**
	 * Gets the risk factor for this site
	 * @return <code>float</code>
	 */
	public float getRiskFactor() {
		return m_riskFactor;
	}
	/**
	 * Sets the risk factor for this site
	 * @param riskFactor <code>float</code>
	 */
	public void setRiskFactor(float riskFactor) {
        // Rejects zero and negatives. NaN passes, since every comparison with NaN is false.
        if (riskFactor <= 0) throw new IllegalArgumentException("Risk factor cannot be zero or negative.");
		m_riskFactor = riskFactor;
	}

    public void setRiskFactor(String riskFactor) {
        // Unparsable text leaves the default, not the previous value: "abc" gives the default and
        // "2.5" gives 2.5. A null string is not caught here, because parsing null throws
        // NullPointerException rather than NumberFormatException.
        float rfactor = Site.RiskFactorType.getDefaultRiskFactor().getRiskFactor();
        try {
            rfactor = new Float(riskFactor);
        } catch (NumberFormatException e) {
            // keep the default risk factor
        }
        m_riskFactor = rfactor;
    }

    /**
	 * Adds a user to the list of users of this site
	 * @param userID <code>int</code> ID of the user to add
	 */
	public void addUser(int userID) {
        // IDs must be positive. A repeated ID is ignored, so this method never adds a duplicate.
        if (userID <= 0) throw new IllegalArgumentException("User ID cannot be zero or negative.");

		Integer intValue = userID;
		if (!m_users.contains(intValue)) {
			m_users.add(intValue);
		}
	}

	/**
	 * Determines if the user is in the list of users of this site
	 * @param userID The user ID 
	 * @return true if the user is in the list
	 */
	public boolean hasUser(int userID) {
		return m_users.contains(new Integer(userID));
	}

	/**
	 * Removes a user from this site. 
	 * @param userID
	 */
	public void removeUser(int userID) {
		// Boxing selects List.remove(Object). Passing the int would call remove(int index) and
		// drop whatever sits at that position. Only the first matching entry is removed.
		m_users.remove(new Integer(userID));
	}
	
	/**
	 * An iterator of <code>Integer</code> objects in this site config.
	 * @return <code>Iterator</code> of <code>Integer</code>.
	 */
	public Iterator<Integer> users() {
		return m_users.iterator();
	}
	
	/**
	 * Gets the User List for this site config.
	 * @return <code>List</code> <code>Integer</code>
	 */
	public List<Integer> getUsers() {
		return m_users;
	}

    /**
     * Gets all tags that are associated with this site config.
     * 
     * @return a set of <code>Tag</code> objects. If no tags exists for this config, an empty set is returned.
     */
    public Set<Tag> getTags() {
        // Returns the live set, so adding or removing through it changes this config.
        return m_tags;
    }

    /**
     * Get tag set based on type
     * @param type Type of tag
     * @return a set of <code>Tag</code> objects. If no tags of this type exist for this config, an empty set is returned.
     */
    public Set<Tag> getTags(String type) {
        Objects.requireNonNull(type, "Tag type can't be null");
        // Builds a new set, so changes to the result do not affect this config.
        Set<Tag> tagList = new HashSet<>();
        for (Tag tag : m_tags) {
            if (type.equals(tag.getType())) {
                tagList.add(tag);
            }
        }
        return tagList;
    }

    /**
     * Associate the specified tag to this site config.
     * 
     * @param tag
     *            Tag to add
     */
    public void addTag(Tag tag) {
        Objects.requireNonNull(tag, "Tag can't be null");
        m_tags.add(tag);
    }

    /**
     * Returns whether this site config has been associated with the given tag.
     * 
     * @param tag
     *            tag to test against
     * @return <code>true</code> if the site config has the tag associated with it
     */
    public boolean hasTag(Tag tag) {
        return m_tags.contains(tag);
    }

    /**
     * Remove a tag from this site.
     * 
     * @param tag
     *            Tag to remove
     */
    public void removeTag(Tag tag) {
        m_tags.remove(tag);
    }

    /**
     * Returns whether this site is dynamic.
     * 
     * @return
     */
    public boolean isDynamic() {
		return m_dynamic;
	}

	public void setDynamic(boolean dynamic) {
        m_dynamic = dynamic;
	}
    
	/**
	 * Gets whether it's enable to automatically select proper engine.
	 * @return
	 */
	public boolean isAutoEngineSelectionEnabled() {
		return m_autoEngineSelectionEnabled;
	}

	public void setAutoEngineSelectionEnabled(boolean enabled) {
		m_autoEngineSelectionEnabled = enabled;
	}
    
    public SearchCriteria getSearchCriteria() {
        return m_searchCriteria;
    }

    public void setSearchCriteria(SearchCriteria criteria) {
        m_searchCriteria = criteria;
    }
	
	public void setSiteID(SiteID id) {
        if (id == null) throw new IllegalArgumentException("An site must have ID.");
        m_siteID = id;
        // Keeps the base-class consumer ID in step with the site ID. The ID must wrap an Integer,
        // or the cast throws ClassCastException.
        m_consumerID = (Integer)m_siteID.getID();
    }
	
	public SiteID getSiteID() {
    	return m_siteID;
    }
	
	public void clearCredentials() {
		m_scanCreds.clear();
	}
	
	public void clearWebConfigs() {
		m_webConfigs.clear();
	}
    
    public String toString() {
    	return m_name + " :"+  m_riskFactor + ":" + m_searchCriteria;
    }

	public Object clone() throws CloneNotSupportedException {
		// The organization is cloned so the copy can change it without touching this config. A
		// null organization makes this throw NullPointerException.
		SiteConfig cfg = (SiteConfig) super.clone();
        cfg.m_desc = m_desc;
        cfg.m_riskFactor = m_riskFactor;
		cfg.m_organization = (SiteOrganization) this.m_organization.clone();
		cfg.m_users = m_users == null ? null : new ArrayList<Integer>(m_users);
		cfg.m_tags = new HashSet<Tag>(m_tags);
		return cfg;
	}

	/**
	 * @param other
     * @return a integer whose bit fields are set to that of changed data for this site config as compared to the 
     * passed object. The bit definitions are exposed via the SiteConfig.ChangeType inner class.
	 */
	protected int getChanges(SiteConfig other) {
		// Returns a ChangeType bit mask of the fields that differ between this config and other.
		int changeValue = 0;
		// With no other config, name, description, devices, risk factor, scan template, engine and
		// auto engine selection are always flagged. The remaining bits are set only for data
		// populated here.
		if (other == null) {
			// nothing to compare with: mark the basic fields and everything that is set as changed.
            changeValue |=
                    ChangeType.CHANGED_NAME.getChangeType() | ChangeType.CHANGED_DESC.getChangeType()
                            | ChangeType.CHANGED_DEVICES.getChangeType() | ChangeType.CHANGED_RISKFACTOR.getChangeType()
                            | ChangeType.CHANGED_SCANTEMPLATE.getChangeType() | ChangeType.CHANGED_SCANENGINE.getChangeType()
                            | ChangeType.CHANGED_AUTO_ENGINE_SELECTION.getChangeType()
                            ;
			// This branch consults only the first scan config for schedule and blackout.
			ScanConfig config = m_scanConfigs.isEmpty() ? null : (ScanConfig)m_scanConfigs.get(0);
			Schedule schedule = (config == null ? null : config.schedule());
			if (schedule != null) {
                changeValue |= ChangeType.CHANGED_SCHEDULE.getChangeType();
			}

            if ((config == null ? null : config.getBlackout()) != null) changeValue |= ChangeType.CHANGED_BLACKOUT.getChangeType();

			if (!m_alertSettings.isEmpty() || !m_disabledAlertSettings.isEmpty()) {
                changeValue |= ChangeType.CHANGED_ALERTS.getChangeType();
			}
			if (!m_scanCreds.isEmpty()) {
                changeValue |= ChangeType.CHANGED_CREDS.getChangeType();
			}
			if (!m_webConfigs.isEmpty()) {
                changeValue |= ChangeType.CHANGED_WEBCONFIGS.getChangeType();
			}
            if (m_searchCriteria != null) changeValue |= ChangeType.CHANGED_SEARCH_CRITERIA.getChangeType();
			// Set whenever the organization is non-null, even if it holds no values.
			if (getSiteOrganization() != null) changeValue |= ChangeType.CHANGED_SITE_ORG.getChangeType();
            if (!getTags().isEmpty()) changeValue |= ChangeType.CHANGED_TAGS.getChangeType();
			if (!getUsers().isEmpty()) changeValue |= ChangeType.CHANGED_USER.getChangeType();
		}
		else {
			if (!Objects.equals(other.getName(), this.getName())) {
                changeValue |= ChangeType.CHANGED_NAME.getChangeType();
			}
			if (other.isAutoEngineSelectionEnabled() != this.isAutoEngineSelectionEnabled()) {
                changeValue |= ChangeType.CHANGED_AUTO_ENGINE_SELECTION.getChangeType();
            }
			if (!Objects.equals(other.getDescription(), this.getDescription())) {
                changeValue |= ChangeType.CHANGED_DESC.getChangeType();
			}
			float otherRiskFactor = other.getRiskFactor();
			// Both floats are boxed, so Float.equals compares bit patterns: NaN matches NaN, while
			// 0.0f and -0.0f count as different.
			if (!Objects.equals(m_riskFactor, otherRiskFactor)) {
                changeValue |= ChangeType.CHANGED_RISKFACTOR.getChangeType();
			}
			// isEqualCollection ignores order but counts repeats, so [3, 5] equals [5, 3] while
			// [3, 3] does not equal [3].
			if (!CollectionUtils.isEqualCollection(other.getUsers(), this.getUsers())) {
                changeValue |= ChangeType.CHANGED_USER.getChangeType();
			}
			if (!CollectionUtils.isEqualCollection(other.getWebConfigs(), this.getWebConfigs())) {
                changeValue |= ChangeType.CHANGED_WEBCONFIGS.getChangeType();
			}
			if (!CollectionUtils.isEqualCollection(other.getAdminCredsCollection(), this.getAdminCredsCollection())) {
                changeValue |= ChangeType.CHANGED_CREDS.getChangeType();
			}
			if (!CollectionUtils.isEqualCollection(other.getAlertSettingsCollection(), this.getAlertSettingsCollection())) {
                changeValue |= ChangeType.CHANGED_ALERTS.getChangeType();
			}
			if (!CollectionUtils.isEqualCollection(other.getDisabledAlertSettingsCollection(), this.getDisabledAlertSettingsCollection())) {
				changeValue |= ChangeType.CHANGED_ALERTS.getChangeType();
			}
			ScanConfig config = this.getScanConfig();
			Schedule schedule = null;
			Blackout blackout = null;
			BaseScanTemplate engineTemplate = null;
			// -1 stands for no scan config, so two configs without scan configs compare as the
			// same engine.
			int engine = -1;
			if (config != null) {
				schedule = config.schedule();
				blackout = config.getBlackout();
				engineTemplate = config.getScanTemplate();
				engine = config.getEngine();
			}
			ScanConfig otherConfig = other.getScanConfig();
			Schedule otherSchedule = null;
			Blackout otherBlackout = null;
			BaseScanTemplate otherEngineTemplate = null;
			int otherEngine = -1;
			if (otherConfig != null) {
				otherSchedule = otherConfig.schedule();
				otherBlackout = otherConfig.getBlackout();
				otherEngineTemplate = otherConfig.getScanTemplate();
				otherEngine = otherConfig.getEngine();
			}
			// This call may rebuild the named hosts inside other's schedule repeaters before
			// comparing.
			changeValue = compareSchedules(changeValue, schedule, otherSchedule);
			if (!Objects.equals(blackout, otherBlackout))
                changeValue |= ChangeType.CHANGED_BLACKOUT.getChangeType();
			if (!Objects.equals(engineTemplate, otherEngineTemplate))
                changeValue |= ChangeType.CHANGED_SCANTEMPLATE.getChangeType();
			if (!Objects.equals(engine, otherEngine))
                changeValue |= ChangeType.CHANGED_SCANENGINE.getChangeType();
			// Address ranges and named hosts, included or excluded, all feed the single devices
			// bit. Asset groups have their own bit below.
			if (!this.getIncludedScanTargets().addressRanges().equals(other.getIncludedScanTargets().addressRanges()))
			    changeValue |= ChangeType.CHANGED_DEVICES.getChangeType();
            if (!this.getExcludedScanTargets().addressRanges().equals(other.getExcludedScanTargets().addressRanges()))
                changeValue |= ChangeType.CHANGED_DEVICES.getChangeType();
			if (!this.getIncludedScanTargets().namedHosts().equals(other.getIncludedScanTargets().namedHosts()))
				changeValue |= ChangeType.CHANGED_DEVICES.getChangeType();
			if (!this.getExcludedScanTargets().namedHosts().equals(other.getExcludedScanTargets().namedHosts()))
				changeValue |= ChangeType.CHANGED_DEVICES.getChangeType();
			if (!Objects.equals(this.getSiteOrganization(), other.getSiteOrganization()))
				changeValue |= ChangeType.CHANGED_SITE_ORG.getChangeType();
            if (!CollectionUtils.isEqualCollection(this.getTags(), other.getTags()))
				changeValue |= ChangeType.CHANGED_TAGS.getChangeType();
            if  (! Objects.equals(m_searchCriteria, other.getSearchCriteria()))
                changeValue |= ChangeType.CHANGED_SEARCH_CRITERIA.getChangeType();
            if (!CollectionUtils.isEqualCollection(this.getIncludedScanTargets().assetGroupIDs(), other.getIncludedScanTargets().assetGroupIDs()))
                changeValue |= ChangeType.CHANGED_ASSET_GROUPS.getChangeType();
            if (!CollectionUtils.isEqualCollection(this.getExcludedScanTargets().assetGroupIDs(), other.getExcludedScanTargets().assetGroupIDs()))
                changeValue |= ChangeType.CHANGED_ASSET_GROUPS.getChangeType();
            // Discovery configs are compared only by ConfigID. A missing config compares as a null
            // ID.
            ConfigID thisConfigID = null;
            ConfigID otherConfigID = null;
            if (this.getDiscoveryConfig() != null) thisConfigID = this.getDiscoveryConfig().getConfigID();
            if (other.getDiscoveryConfig() != null) otherConfigID = other.getDiscoveryConfig().getConfigID();
            if (! Objects.equals(thisConfigID, otherConfigID))
                changeValue |= ChangeType.CHANGED_SELECTED_DISCOVERY_CONFIG.getChangeType();
            
		}
		return changeValue;
	}

    /**
     * Flags a schedule change when this schedule differs by isEqualTo or by repeater time zones,
     * or when only the other side has a schedule. Two null schedules flag nothing. The other
     * schedule's named hosts are rewritten in place first.
     */
    private int compareSchedules(int changeValue, Schedule schedule, Schedule otherSchedule) {
        prepareHostsForComparison(otherSchedule);
        if (schedule != null && (!schedule.isEqualTo(otherSchedule) || !allTimezonesEqual(schedule, otherSchedule)))
            changeValue |= ChangeType.CHANGED_SCHEDULE.getChangeType();
        else if (schedule == null && otherSchedule != null)
            changeValue |= ChangeType.CHANGED_SCHEDULE.getChangeType();
        return changeValue;
    }

    /**
     * Rebuilds the named hosts of the schedule's repeaters before the schedules are compared.
     */
    private void prepareHostsForComparison(Schedule otherSchedule) {
        // Repeaters are copied into a list before iterating. Every repeater must be a
        // ScanRepeater, or the cast throws ClassCastException. A target set whose names fail to
        // rebuild is logged and left as it was.
        if (null == otherSchedule || null == otherSchedule.getRepeaters()) return;

        Iterator<Repeater> repeaters = Lists.newArrayList(otherSchedule.getRepeaters()).iterator();
        while (repeaters.hasNext()) {
            ScanRepeater repeater = (ScanRepeater) repeaters.next();
            if (repeater.getHosts() != null && !repeater.getHosts().namedHosts().isEmpty()) {
                try {
                    overwriteNamedHosts(repeater.getHosts());
                } catch (InvalidAddressException e) { LoggerConstants.DEFAULT_LOGGER.info("Unable to overwrite scan targets"); }
            }
            if (repeater.getExcludedTargets() != null && !repeater.getExcludedTargets().namedHosts().isEmpty()) {
                try {
                    overwriteNamedHosts(repeater.getExcludedTargets());
                } catch (InvalidAddressException e) { LoggerConstants.DEFAULT_LOGGER.info("Unable to overwrite scan targets"); }
            }
        }
    }

    private void overwriteNamedHosts(ScanTargets scanTargets) throws InvalidAddressException {
        // All new names are built before clearHosts. A name that fails to parse therefore throws
        // before anything is removed, and the second loop only rebuilds names that already parsed
        // once.
        List<DNSName> dnsNameList = new ArrayList<DNSName>();
        for (DNSName name : scanTargets.namedHosts()) {
            dnsNameList.add(new DNSName(name.getName()));
        }
        scanTargets.clearHosts();
        for (DNSName name : dnsNameList) {
            scanTargets.add(new DNSName(name.getName()));
        }
    }

    /**
     * Repeaters are paired by position, and the loop stops at the end of the shorter sequence.
     * Both schedules must be non-null, and every repeater must be a ScanRepeater with a non-null
     * time zone ID.
     */
    private boolean allTimezonesEqual(Schedule schedule, Schedule otherSchedule) {
        boolean timezoneMatch = true;
        Iterator<Repeater> repeaters = (Iterator<Repeater>)schedule.getRepeaters();
        Iterator<Repeater> otherRepeaters = (Iterator<Repeater>)otherSchedule.getRepeaters();
        while (repeaters.hasNext() && otherRepeaters.hasNext()) {
            ScanRepeater repeater = (ScanRepeater) repeaters.next();
            ScanRepeater otherRepeater = (ScanRepeater) otherRepeaters.next();
            if (!repeater.getTimezoneID().equals(otherRepeater.getTimezoneID())) {
                timezoneMatch = false;
            }
        }
        return timezoneMatch;
    }

}
