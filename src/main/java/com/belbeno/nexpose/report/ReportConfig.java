package com.belbeno.nexpose.report;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;
import com.belbeno.logging.LogContext;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nex.nsc.report.ReportScope;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.nsc.tag.TagID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.scheduler.Schedule;
import com.belbeno.util.TimeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * The ReportConfig class provides a configuration object for a single report.
 * This object configures all aspects of a report, and is provided to the report
 * generation process.
 */
public class ReportConfig extends BaseReportData implements Comparable<ReportConfig> {

	/**
	 * A config whose ID is this value is treated as new by hasNewReportConfigID.
	 */
	public static final ReportConfigID NEW_CONFIG_ID = null;

	public static final String NON_CUMULATIVE_REPORT_PROPERTY = "com.belbeno.enable.non.cumulative.reports";

	public static final int DELIVERY_NONE = 1;

	// String constants used internally for identifying filters
	public static final String FILTER_TYPE_SITE = "site";
	public static final String FILTER_TYPE_GROUP = "group";
	public static final String FILTER_TYPE_DEVICE = "device";
	public static final String FILTER_TYPE_SCAN = "scan";
	public static final String FILTER_TYPE_TAG = "tag";
	public static final String FILTER_TYPE_VULN_SEVERITY = "vuln-severity";
	public static final String FILTER_TYPE_VULN_STATUS = "vuln-status";
	public static final String FILTER_TYPE_VALIDATED_VULN_ONLY = "validated-vulns-only";
	public static final String FILTER_TYPE_VULN_CATEGORIES = "vuln-categories";
	public static final String FILTER_TYPE_POLICY_LISTING = "policy-listing";
	public static final String FILTER_TYPE_POLICY_ORGANIZATION = "policy-organization";
	public static final String FILTER_TYPE_CYBER_COMPONENT = "cyberscope-component";
	public static final String FILTER_TYPE_CYBER_BUREAU = "cyberscope-bureau";
	public static final String FILTER_TYPE_CYBER_ENCLAVE = "cyberscope-enclave";
	/**
	 * Read by hasMostRecentScanEnabled. Only a first value of "1" enables it.
	 */
	public static final String FILTER_TYPE_MOST_RECENT_SCAN = "useOnlyMostRecentScan";
	public static final String FILTER_VALUE_SCAN_LAST = "last";
	public static final String FILTER_TYPE_SQL_QUERY = "query";
	public static final String FILTER_TYPE_REPORTING_DATA_MODEL_VERSION = "version";

	/**
	 * Stored as a string because exporter parameters map strings to strings.
	 */
	public static final String NO_OF_SOLUTIONS = "25";
	public static final String NO_OF_SOLUTIONS_NAME = "no-of-solution";

	public static final String SORT_BY_REMEDIATION_REPORT = "riskscore";
	public static final String SORT_BY_REMEDIATION_REPORT_NAME = "sort-by-remediation";

	public static final String TREND_DATE_RANGE_OPTION_NAME = "trend-date-range";
	public static final String TREND_DATE_RANGE_OPTION = "three-months";

	/**
	 * Constant for statically disabling baseline compare
	 */
	private final static long BASELINE_OFF = 0L;

	/**
	 * Constant for statically setting the baseline compare to the first assetScan run for each device
	 */
	private final static long BASELINE_FIRST_SCAN = 1L;

	/**
	 * Constant for statically setting the baseline compare to the previous assetScan run for each device
	 */
	private final static long BASELINE_PREV_SCAN = 2L;
	
	/**
	 * Flag to enable storage of report on server
	 */
	public final static int DELIVERY_STORE_ON_SERVER = 1;

	/**
	 * Flag to enable delivery of report via email as an attachment.
	 */
	private final static int DELIVERY_EMAIL_ATTACH = 2;

	/**
	 * Flag to enable delivery of report via email as a ZIP attachment.
	 */
	private final static int DELIVERY_EMAIL_ATTACH_ZIP = 4;

	/**
	 * Flag to enable email delivery of report to all authorized product users.
	 */
	private final static int DELIVERY_EMAIL_AUTH_USERS = 16;

	/**
	 * Flag to enable storage of report on server in report's native format.
	 */
	private final static int DELIVERY_STORE_COPY = 32;


	/**
	 * Flag to enable delivery of report as an email attachment to access list members.
	 */
	private final static int ACL_DELIVERY_EMAIL_ATTACH = 64;

	/**
	 * Flag to enable zipping of email attachments.
	 */
	private final static int ACL_DELIVERY_EMAIL_ATTACH_ZIP = 128;

	/**
	 * Flag to enable delivery of 'report ready' email with a link to download the report.
	 */
	private final static int ACL_DELIVERY_EMAIL_URL = 256;

	/**
	 * Flag to enable delivery of report as an email attachment to the report owner.
	 */
	private final static int OWNER_DELIVERY_EMAIL_ATTACH = 512;

	/**
	 * Flag to enable zipping of email attachments for owner.
	 */
	private final static int OWNER_DELIVERY_EMAIL_ATTACH_ZIP = 1024;

	/**
	 * Flag to enable delivery of 'report ready' email with a link to download the report.
	 */
	private final static int OWNER_DELIVERY_EMAIL_URL = 2048;

	/**
	 * The default language to use for report generation.
	 */
	private Locale m_language = Locale.US;

	/**
	 * The ReportScope defines the scope of which sites, asset groups, assets, and scans should be included in this report.
	 */
	private ReportScope m_reportScope;

	/**
	 * The timezone ID to use for report generation. Defaults to the 
	 * server default timezone ID.
	 */
	private String m_timezone;

	/** Map of user defined filters, each filter name mapped to its list of values. */
	private final Map<String,List<String>> m_filters = new HashMap<>();

	/** Exporter's parameters (tuning). */
	private final Map<String,String> m_parameters = new HashMap<>();

	/** Exporter configuration properties. */
	private final Map<String,String> m_exporterProps = new HashMap<>();

	/** Bit-mapped flags listing the various delivery modes enabled. */
	private int m_deliveryFlags;

	/**
	 * Recipients of the report.
	 */
	private final Set<String> m_recipients = new HashSet<>();

	/**
	 * The schedule used when sending an email of the scheduled report.
	 * This is only available when ReportFrequency.SCHEDULE is set.
	 */
	private Schedule m_schedule;

	/**
	 * SMTP server used when sending an email of the scheduled report.
	 * This is only applicable when ReportFrequency.SCHEDULE is set.
	 */
	private String m_smtpServer;

	/**
	 * Value to use as the "From" when sending an email of the scheduled report.
	 * This is only applicable when ReportFrequency.SCHEDULE is set.
	 */
	private String m_emailSender;

	/**
	 * Baseline compare report. The default setting is off.
	 * 0 = off (default), 
	 * 1 = first assetScan run on each device
	 * 2 = previous assetScan run on each device
	 * anything else = assetScan runs on or before this date/time (Unix epoch)
	 */
	private long m_baseline;

	/**
	 * The set of user IDs that are authorized to access the report.
	 */
	private final Set<Integer> m_users = new HashSet<>();

	/**
	 * Risk Trend properties
	 */
	private RiskTrendProperties m_riskTrendProperties;

	/**
	 * Set of policy IDs for the report
	 */
	private final Set<PolicyID> m_policyIDs = new HashSet<>();

	/**
	 * Owner info 
	 */
	private String m_ownerLogin;
	/**
	 * Owner details and silo name are plain holders. No method here validates or derives them.
	 */
	private String m_ownerEmail;
	private String m_ownerFullName;
	private String m_siloName;

	/**
	 * List of user emails for report distribution
	 */
	private final List<String> m_accessListUserEmails = new ArrayList<>();

	/**
	 * Creates a report config with default settings.
	 */
	public ReportConfig() {
		initialize();
	}

	/**
	 * This constructor is used when building the initial report config
	 * for report generation. The constructor requires an ID, a name,
	 * delivery flags and a report template.
	 * @param id The ReportConfigID to use.
	 * @param name The name of the report.
	 * @param deliveryFlags bit-mapped flags to enable various delivery modes.
	 * @param template The template for the report.
	 */
	public ReportConfig(ReportConfigID id, String name, int deliveryFlags, ReportTemplate template) {
		super(id, name, -1, template, null, ReportFrequency.THIS_TIME_ONLY);
		// Flags are assigned before initialize(), which never touches them. With the no-argument
		// constructor the flags stay 0, so every delivery getter returns false.
		m_deliveryFlags = deliveryFlags;
		initialize();
	}

	/**
	 * Initializes the report scope, timezone, baseline, risk trend properties
	 * and the default exporter parameters.
	 */
	private void initialize() {
		m_reportScope = new ReportScope();
		// The server default is read once, at construction. Later changes to the JVM default zone
		// do not affect an existing config.
		m_timezone = TimeZone.getDefault().getID();
		m_baseline = BASELINE_OFF;
		m_riskTrendProperties = new RiskTrendProperties();
		// These three defaults exist only until setParameters is called. That method clears the
		// whole map first, so a caller that replaces parameters must re-supply any defaults it
		// still wants.
		m_parameters.put(NO_OF_SOLUTIONS_NAME, NO_OF_SOLUTIONS);
		m_parameters.put(SORT_BY_REMEDIATION_REPORT_NAME, SORT_BY_REMEDIATION_REPORT);
		m_parameters.put(TREND_DATE_RANGE_OPTION_NAME, TREND_DATE_RANGE_OPTION);
	}

	/**
	 * Sets the ID of the timezone to use when generating the report. 
	 * Defaults to the server default timezone.
	 * @param timezoneId a valid timezone ID
	 * 
	 * @throws IllegalArgumentException
	 */
	public void setTimezone(String timezoneId) {
		// Null is rejected before trim(), which would otherwise throw a NullPointerException with
		// no message.
		if (timezoneId == null) {
			throw new IllegalArgumentException("The timezoneid cannot be null");
		}

		// The trimmed value is what gets validated and stored. For example, " UTC " is accepted
		// and saved as "UTC".
		if (!TimeUtils.isValidTimeZoneID(timezoneId.trim())) {
			throw new IllegalArgumentException("Invalid Timezone ID: " + timezoneId);
		}
		
		this.m_timezone = timezoneId.trim();
	}
	
	/**
	 * Returns the ID of the timezone to use when generating the report. If not set
	 * then defaults to the server default timezone.
	 * @return timezoneId a valid timezone ID
	 * 
	 */
	public String getTimezone() {
		return m_timezone;
	}
	
	/**
	 * Retrieve the language of the report.
	 * @return Report language.
	 */
	public Locale getLanguage() {
		return m_language;
	}

	/**
	 * Assign the language for the report.
	 * @param locale Language code.
	 */
	public void setLanguage(Locale locale) {
		// A null locale is rejected, so getLanguage never returns null. It defaults to Locale.US.
		if (locale == null) {
			throw new IllegalArgumentException("The language cannot be null");
		}
		m_language = locale;
	}

	/**
	 * Retrieve an iterator to the set of filter names used with the
	 * report.
	 * @return Iterator of Strings, one per filter name.
	 * @deprecated Use {@link #getFilters()} instead.
	 */
	@Deprecated
	public Iterator<String> filterNames() {
		// This iterates the live key set, so removing through it drops the whole filter.
		return (m_filters.keySet().iterator());
	}

	/**
	 * Retrieve a map of list of filter values for each filter name used with the
	 * report.
	 * @return Map of list of user defined filter values as values and respective filter names as keys
	 */
	public Map<String,List<String>> getFilters() {
		// Only the map is copied. The value lists are the same instances held by this config, so
		// adding to a list from the result also changes this config's filters.
		return new HashMap<>(m_filters);
	}

	/**
	 * Assign a map of list of user defined filter values as values and respective filter names as keys. 
	 * @param filters to pass a collection of user defined filter values for each filter type.
	 */
	public void setFilters(Map<String,List<String>> filters) {
		// Clearing first makes this a replacement. A null argument simply removes every filter.
		// The caller's lists are stored as they are, so later addFilter calls append to those same
		// lists.
		m_filters.clear();
		if (filters != null)
			m_filters.putAll(filters);
	}

	/**
	 * Retrieve an iterator to the set of filter values used with the
	 * report and a particular filter name.
	 * @param name The name of the filter to retrieve.
	 * @return Iterator of Strings, one per filter name and value combination.
	 */
	public Iterator<String> getFilterData(String name) {
		final List<String> filterValues = m_filters.get(name);
		if (filterValues == null) {
			// An absent filter yields an empty iterator rather than null, so callers can loop
			// without a null check.
			return ImmutableSet.<String>of().iterator();
		}
		// This iterates the stored list itself, so calling remove() on it deletes the value from
		// this config.
		return filterValues.iterator();
	}

	/**
	 * Retrieve the first value of a specific filter
	 * @param name The name of the filter to retrieve.
	 */
	public String getFilterValue(String name) {
		final List<String> filters = m_filters.get(name);
		// A filter that is absent or has an empty value list both give null.
		if (filters == null || filters.isEmpty()) {
			return null;
		}
		return filters.get(0);
	}

	/**
	 * Retrieve the current baseline compare setting.
	 * Defaults to {@link #BASELINE_OFF} 
	 * The option is interpreted as follows:
	 * {@link #BASELINE_OFF (0)} = off 
	 * {@link #BASELINE_FIRST_SCAN (1)} = first assetScan run on each device 
	 * {@link #BASELINE_PREV_SCAN (2)} = previous assetScan run on each device 
	 * anything else = assetScan runs on or before this date/time (Unix epoch)
	 * @return the current baseline setting
	 */
	public long getBaseline() {
		return m_baseline;
	}

	/**
	 * Set the baseline compare value.
	 * @param baseline the value to use for baseline compare.
	 */
	public void setBaseline(long baseline) {
		// Zero is allowed and turns baseline compare off. Values 1 and 2 select the first-scan and
		// previous-scan modes, not dates.
		if (baseline < 0) {
			throw new IllegalArgumentException("The baseline value cannot be negative");
		}
		m_baseline = baseline;
	}

	/**
	 * Return true if the report contains vulnerability filters (severity or category)
	 * @return true if either vulnerability filters are set
	 */
	public boolean hasVulnerabilityFilters() {
		// Only the presence of the key counts. A category or severity filter with an empty value
		// list still reports true.
		return m_filters.containsKey(FILTER_TYPE_VULN_CATEGORIES) || m_filters.containsKey(FILTER_TYPE_VULN_SEVERITY);
	}

	/**
	 * Return boolean if config has filter
	 * @param filter the name of the filter
	 */
	public boolean hasFilter(String filter) {
		return m_filters.containsKey(filter);
	}

	/**
	 * Add a filter by specifying a name and value.
	 * @param name The name of the filter.
	 * @param value The value for the filter.
	 */
	public void addFilter(String name, String value) {
		// A missing filter name gets a new list on first use. Later values go to the end of that
		// list, which keeps insertion order.
		List<String> filters = m_filters.get(name);
		if (filters == null) {
			filters = new ArrayList<>();
			m_filters.put(name, filters);
		}
		// Duplicate values under one name are ignored. The first value added is the one
		// getFilterValue and hasMostRecentScanEnabled read.
		if (!filters.contains(value)) {
			filters.add(value);
		}
	}

	/**
	 * Return whether baseline compare is in effect or not.
	 * @return true means baseline compare should be performed
	 * @see #getBaseline()
	 */
	public boolean hasBaselineCompareEnabled() {
		// Any non-zero value enables it. That includes 1, 2 and every epoch date.
		return (m_baseline != BASELINE_OFF);
	}

	/**
	 * Return whether 'baseline compare first scan' is enabled or not
	 * This would normally be for baseline compare option 1
	 * @return true if baseline compare first scan should be performed
	 * @see #hasBaselineCompareEnabled()
	 */
	public boolean hasBaselineCompareFirstScanEnabled() {
		return (m_baseline == BASELINE_FIRST_SCAN);
	}

	/**
	 * Set 'baseline compare first scan' option.
	 * There is no corresponding 'get' method. Instead call hasBaselineCompareFirstScanEnabled().
	 * @see #hasBaselineCompareFirstScanEnabled()
	 */
	public void baselineCompareFirstScan() {
		m_baseline = BASELINE_FIRST_SCAN;
	}

	/**
	 * Set 'baseline compare previous scan' option.
	 * There is no corresponding 'get' method.
	 */
	public void baselineComparePreviousScan() {
		m_baseline = BASELINE_PREV_SCAN;
	}

	/**
	 * Return whether 'baseline compare <date>' is enabled or not
	 * This would normally be where the baseline value is set to any value other than those used by option 1 or 2.
	 * Call baselineCompareDate() to get the date.
	 * @return true if baseline compare is set to something other than first scan or previous scan
	 * @see #baselineCompareDate()
	 * @see #hasBaselineCompareEnabled()
	 */
	public boolean hasBaselineCompareDateEnabled() {
		return m_baseline != BASELINE_FIRST_SCAN && m_baseline != BASELINE_PREV_SCAN;
	}

	/**
	 * Set 'baseline compare date'.
	 * Call baselineCompareDate() to retrieve the set date.
	 * @param baselineCompareDate
	 * @see #hasBaselineCompareEnabled()
	 */
	public void baselineCompareDate(long baselineCompareDate) {
		m_baseline = baselineCompareDate;
	}

	/**
	 * Retrieve the baseline compare comparison date.
	 * This assumes that the baseline compare date has been set.
	 * @return the baseline compare value
	 * @see #setBaseline(long)
	 */
	public long baselineCompareDate() {
		return m_baseline;
	}

	/**
	 * Retrieve an iterator to the set of exporter properties used with the
	 * report.
	 * @return Iterator of Strings, one per property name.
	 */
	public Iterator<String> exporterPropertyNames() {
		return (m_exporterProps.keySet().iterator());
	}

	/**
	 * Retrieve the value of an exporter property.
	 * @param name The name of the exporter property.
	 * @return Property value as a string, or null if not defined.
	 */
	public String getExporterProperty(String name) {
		return (m_exporterProps.get(name));
	}

	/**
	 * Set the value of an exporter property by key.
	 * @param key name of exporter property.
	 * @param value value of exporter property.
	 */
	public void setExporterProperty(String key, String value) {
		m_exporterProps.put(key, value);
	}

	/**
	 * Add a site to the report's scope.
	 * @param siteID The site ID to add.
	 * 
	 * @throws NullPointerException
	 */
	public void addSite(SiteID siteID) {
		Objects.requireNonNull(siteID, "The site ID parameter cannot be null");
		m_reportScope.addSite(siteID);
	}

	/**
	 * Return an immutable Collection of sites currently defined in this report's scope.
	 * @return An immutable collection of SiteID objects.
	 */
	public Collection<SiteID> getSites() {
		// The read-only wrapper stops callers adding through the result. Use addSite or setSites
		// instead.
		return Collections.unmodifiableCollection(m_reportScope.getSites());
	}

	/**
	 * Set the list of sites to use for the report's scope
	 * @param sites the list of sites to set
	 */
	public void setSites(List<SiteID> sites) {
		m_reportScope.setSites(sites);
	}

	/**
	 * Return an immutable Collection of tags currently defined in this report's scope.
	 * 
	 * @return An immutable collection of tagID objects.
	 */
	public Collection<TagID> getTags() {
		return Collections.unmodifiableCollection(m_reportScope.getTags());
	}

	/**
	 * Set the list of tag IDs to use for the report's scope
	 * @param tagIDs the list of tags to set
	 */
	public void setTags(List<TagID> tagIDs) {
		m_reportScope.setTags(tagIDs);
	}

	/**
	 * Add a tag as a filter in the ReportScope
	 * @param tagID
	 * 
	 * @throws NullPointerException
	 */
	public void addTag(TagID tagID) {
		// requireNonNull returns its argument, so the check and the call are one expression.
		m_reportScope.addTag(Objects.requireNonNull(tagID, "The tagID cannot be null"));
	}

	/**
	 * Set the list of asset groups to use for the report's scope
	 * @param groups the list of asset groups to set
	 */
	public void setAssetGroups(List<AssetGroupID> groups) {
		m_reportScope.setAssetGroups(groups);
	}

	/**
	 * Add an asset group to report's scope.
	 * @param groupID The asset group ID.
	 * 
	 * @throws NullPointerException
	 */
	public void addAssetGroup(AssetGroupID groupID) {
		Objects.requireNonNull(groupID, "The asset group ID cannot be null");
		m_reportScope.addAssetGroup(groupID);
	}

	/**
	 * Return a mutable List of asset groups currently defined in this report's scope. 
	 * @return List of AssetGroupID objects.
	 */
	public List<AssetGroupID> getAssetGroups() {
		// A copy is returned, so changing the list does not change the report scope.
		return new ArrayList<AssetGroupID>(m_reportScope.getAssetGroups());
	}

	/**
	 * Add an asset to the report's scope.
	 * @param assetID asset ID to add
	 * @throws NullPointerException
	 */
	public void addAsset(AssetID assetID) {
		Objects.requireNonNull(assetID, "The asset ID parameter cannot be null.");
		m_reportScope.addAsset(assetID);
	}

	/**
	 * Return a mutable List of assets currently defined in this report's scope. 
	 * @return Reference to a list of AssetID objects.
	 */
	public List<AssetID> getAssets() {
		// A copy is returned, so changing the list does not change the report scope.
		return new ArrayList<AssetID>(m_reportScope.getAssets());
	}

	/**
	 * Set the list of assets to use for the report configuration
	 * @param assets the list of assets to set
	 */
	public void setAssets(List<AssetID> assets) {
		m_reportScope.setAssets(assets);
	}

	/**
	 * Add a scan to the report's scope.
	 * @param scanID The scan to add.
	 * @throws NullPointerException
	 */
	public void addScan(ScanID scanID) {
		Objects.requireNonNull(scanID, "The scan ID parameter cannot be null");
		m_reportScope.addScan(scanID);
	}

	/**
	 * Return an immutable Collection of scans currently defined in this report's scope. 
	 * @return An immutable Collection of ScanIDs. 
	 */
	public Collection<ScanID> getScans() {
		return Collections.unmodifiableCollection(m_reportScope.getScans());
	}

	/**
	 * Set the list of scans to use for the report configuration.
	 * @param scans the list of scans to set
	 */
	public void setScans(List<ScanID> scans) {
		m_reportScope.setScans(scans);
	}

	/**
	 * Set the bit-mapped delivery flags to the value passed in.
	 * @param deliveryFlags the value to set.
	 */
	public void deliveryFlags(int deliveryFlags) {
		// This replaces every bit at once, including the ACL and owner flags the boolean setters
		// manage one by one.
		m_deliveryFlags = deliveryFlags;
	}

	/**
	 * Return the bit-mapped delivery flags.
	 * @return the delivery flags.
	 */
	public int deliveryFlags() {
		return (m_deliveryFlags);
	}

	/**
	 * Provide option for storing the report on the server
	 * @param storeOnServer boolean to enable/disable this option.
	 */
	public void setStoreOnServer(boolean storeOnServer) {
		if (storeOnServer) {
			m_deliveryFlags |= DELIVERY_STORE_ON_SERVER;
		} else {
			// Clearing uses the complement mask, so only this bit changes. For example, flags 5
			// (store on server plus ZIP attachment) & ~1 = 4.
			m_deliveryFlags &= ~DELIVERY_STORE_ON_SERVER;
		}
	}

	/**
	 * Return an indicator of whether this report config
	 * should store a copy of the report on the server.
	 * @return value of the store on server option
	 */
	public boolean getStoreOnServer() {
		// Each delivery constant is a distinct power of two, so modes combine with OR. For
		// example, 1 | 2 | 512 = 515 means store on server, email attachment and owner attachment.
		return ((m_deliveryFlags & DELIVERY_STORE_ON_SERVER) != 0);
	}

	/**
	 * Provide option for storing a copy of the report in its native format on the server
	 * @param storeCopyOnServer boolean to enable/disable this option.
	 */
	public void setStoreCopyOnServer(boolean storeCopyOnServer) {
		if (storeCopyOnServer) {
			m_deliveryFlags |= DELIVERY_STORE_COPY;
		} else {
			m_deliveryFlags &= ~DELIVERY_STORE_COPY;
		}
	}

	/**
	 * Return an indicator of whether this report config
	 * should store a copy of the report in its native format on the server.
	 * @return value of the store a copy on server option
	 */
	public boolean getStoreCopyOnServer() {
		return ((m_deliveryFlags & DELIVERY_STORE_COPY) != 0);
	}

	/**
	 * Set the email attachment report delivery option
	 * @param sendEmailAttachment boolean to enable/disable this option.
	 */
	public void setSendEmailAttachment(boolean sendEmailAttachment) {
		if (sendEmailAttachment) {
			m_deliveryFlags |= DELIVERY_EMAIL_ATTACH;
		} else {
			m_deliveryFlags &= ~DELIVERY_EMAIL_ATTACH;
		}
	}

	/**
	 * Return an indicator of whether this report config should export the report
	 * as a email attachment. 
	 * @return value of the send email attachment option
	 */
	public boolean getSendEmailAttachment() {
		return ((m_deliveryFlags & DELIVERY_EMAIL_ATTACH) != 0);
	}

	/**
	 * Set the zip attachment report delivery option
	 * @param zipAttachment boolean to enable/disable this option.
	 */
	public void setZipAttachments(boolean zipAttachment) {
		if (zipAttachment) {
			m_deliveryFlags |= DELIVERY_EMAIL_ATTACH_ZIP;
		} else {
			m_deliveryFlags &= ~DELIVERY_EMAIL_ATTACH_ZIP;
		}
	}

	/**
	 * Return an indicator of whether this report config should export the report
	 * as a zip file. 
	 */
	public boolean getZipAttachments() {
		return ((m_deliveryFlags & DELIVERY_EMAIL_ATTACH_ZIP) != 0);
	}

	/**
	 * Set the send to all authorized users report delivery option
	 * @param sendToAuthorizedUsers boolean to enable disable this option
	 */
	public void setSendToAllAuthorizedUsers(boolean sendToAuthorizedUsers) {
		if (sendToAuthorizedUsers) {
			m_deliveryFlags |= DELIVERY_EMAIL_AUTH_USERS;
		} else {
			m_deliveryFlags &= ~DELIVERY_EMAIL_AUTH_USERS;
		}
	}

	/**
	 * Return an indicator of whether this report config should send the report
	 * to all authorized users.
	 * @return value of the send to all authorized users option
	 */
	public boolean getSendToAllAuthorizedUsers() {
		return ((m_deliveryFlags & DELIVERY_EMAIL_AUTH_USERS) != 0);
	}

	/**
	 * Add an email recipient for delivery of the report, unless already present.
	 * @param emailAddress Address of the recipient (may also contain an alias).
	 */		
	public void addRecipient(String emailAddress) {
		if (!m_recipients.contains(emailAddress)) {
			m_recipients.add(emailAddress);
		}
	}

	/**
	 * Return a mutable List containing the recipient email addresses.
	 * @return List of recipient addresses.
	 */
	public List<String> getRecipients() {
		// The copy comes from a HashSet, so recipient order is unspecified and may differ between
		// calls.
		return new ArrayList<String>(m_recipients);
	}

	/**
	 * Set recipients for the report.
	 * @param recipients List of recipients. Optional.
	 */
	public void setRecipients(List<String> recipients) {
		// Clearing first makes this a replacement. Null leaves no recipients.
		m_recipients.clear();
		if (recipients != null) {
			m_recipients.addAll(recipients);
		}
	}

	/**
	 * Sets the schedule set by the user to email the report
	 * @param schedule
	 */
	public void setSchedule(Schedule schedule) {
		m_schedule = schedule;
		// Setting any schedule, null included, switches the frequency to SCHEDULE.
		setReportFrequency(ReportFrequency.SCHEDULE);
	}

	/**
	 * Returns the scheduled user has set for emailing the report
	 * @return the schedule set by the user for emailing reports.
	 */
	public Schedule getSchedule() {
		return m_schedule;
	}

	/**
	 * Gets the set of user IDs associated with the {@code ReportConfig}
	 * 
	 * @return set of user IDs
	 */
	public Collection<Integer> getUsers() {
		// The live set is returned. Callers that add or remove IDs through it change this config
		// directly.
		return m_users;
	}

	/**
	 * Add the user ID to the list of users to send the report to 
	 * @param userId
	 */
	public void addUser(int userId) {
		if (!m_users.contains(userId)) {
			m_users.add(userId);
		}
	}

	/**
	 * Adds the given user IDs to those associated with the {@code ReportConfig}
	 * 
	 * @param users list of user IDs
	 */
	public void setUsers(List<Integer> users) {
		// IDs already present are kept, and the set drops duplicates. A null list throws
		// NullPointerException from addAll.
		m_users.addAll(users);
	}

	/**
	 * Checks for the presence of a specified user ID
	 * 
	 * @param userId to check for
	 * @return {@code true} if the user ID is present
	 */
	public boolean hasUser(int userId) {
		return m_users.contains(userId);
	}

	/**
	 * Remove the user from the list of users to send the report to 
	 * @param userId
	 */
	public void removeUser(int userId) {
		m_users.remove(new Integer(userId));
	}

	/**
	 * Sets the SMTP server for emailing the report
	 * @param smtpServer
	 */
	public void setSMTPServer(String smtpServer) {
		m_smtpServer = smtpServer;
	}

	/**
	 * Returns the SMTP server set for emailing the report
	 * @return SMTP server
	 */
	public String getSMTPServer() {
		return m_smtpServer;
	}

	/**
	 * Sets the email 'From' value for the emailed report
	 * @param emailSender The value to assign.
	 */
	public void setEmailSender(String emailSender) {
		m_emailSender = emailSender;
	}

	/**
	 * Returns the email 'From' value for the emailed report
	 * @return email 'From'
	 */
	public String getEmailSender() {
		return m_emailSender;
	}

	/**
	 * Set the send email link for accessListUsers delivery option
	 * @param sendEmailLinkForAcl, indicate whether to send email link or not
	 */
	public void setSendEmailLinkForAcl(boolean sendEmailLinkForAcl) {
		if (sendEmailLinkForAcl) {
			m_deliveryFlags |= ACL_DELIVERY_EMAIL_URL;
		} else {
			m_deliveryFlags &= ~ACL_DELIVERY_EMAIL_URL;
		}
	}

	/**
	 * Return an indicator of whether this report config should send email with a link
	 * for the report
	 * @return value of the send email link option
	 */
	public boolean getSendEmailLinkForAcl() {
		return ((m_deliveryFlags & ACL_DELIVERY_EMAIL_URL) != 0);
	}

	/**
	 * Set the zip attachment report delivery option for all users in accessListUsers
	 * @param zipAttachmentForAcl, indicate whether to attach evidence zip or not
	 */
	public void setZipAttachmentsForAcl(boolean zipAttachmentForAcl) {
		if (zipAttachmentForAcl) {
			m_deliveryFlags |= ACL_DELIVERY_EMAIL_ATTACH_ZIP;
		} else {
			m_deliveryFlags &= ~ACL_DELIVERY_EMAIL_ATTACH_ZIP;
		}
	}

	/**
	 * Return an indicator of whether this report config should attach evidence zip
	 * @return value of the zip attachment option
	 */
	public boolean getZipAttachmentsForAcl() {
		return ((m_deliveryFlags & ACL_DELIVERY_EMAIL_ATTACH_ZIP) != 0);
	}

	/**
	 * Set the delivery mode by attachment for accessListUsers
	 * @param sendAttachmentForAcl, indicate whether the report should be attached for all users on the access list
	 */
	public void setSendEmailAttachmentForAcl(boolean sendAttachmentForAcl) {
		if (sendAttachmentForAcl) {
			m_deliveryFlags |= ACL_DELIVERY_EMAIL_ATTACH;
		} else {
			m_deliveryFlags &= ~ACL_DELIVERY_EMAIL_ATTACH;
		}
	}

	/**
	 * Return an indicator of whether this report config should attach the report to users on
	 * access list
	 * @return value of the send email attachment option
	 */
	public boolean getSendEmailAttachmentForAcl() {
		return ((m_deliveryFlags & ACL_DELIVERY_EMAIL_ATTACH) != 0);
	}

	/**
	 * Set the send email link for report owner delivery option
	 * @param sendEmailLinkForOwner, indicate whether to send email link or not
	 */
	public void setSendEmailLinkForOwner(boolean sendEmailLinkForOwner) {
		if (sendEmailLinkForOwner) {
			m_deliveryFlags |= OWNER_DELIVERY_EMAIL_URL;
		} else {
			m_deliveryFlags &= ~OWNER_DELIVERY_EMAIL_URL;
		}
	}

	/**
	 * Return an indicator of whether this report config should send email with a link
	 * for the report
	 * @return value of the send email link option
	 */
	public boolean getSendEmailLinkForOwner() {
		return ((m_deliveryFlags & OWNER_DELIVERY_EMAIL_URL) != 0);
	}

	/**
	 * Set the zip attachment report delivery option for owner
	 * @param zipAttachmentForOwner, indicate whether to attach evidence zip or not
	 */
	public void setZipAttachmentsForOwner(boolean zipAttachmentForOwner) {
		if (zipAttachmentForOwner) {
			m_deliveryFlags |= OWNER_DELIVERY_EMAIL_ATTACH_ZIP;
		} else {
			m_deliveryFlags &= ~OWNER_DELIVERY_EMAIL_ATTACH_ZIP;
		}
	}

	/**
	 * Return an indicator of whether this report config should attach evidence zip
	 * @return value of the zip attachment option
	 */
	public boolean getZipAttachmentsForOwner() {
		return ((m_deliveryFlags & OWNER_DELIVERY_EMAIL_ATTACH_ZIP) != 0);
	}

	/**
	 * Set the delivery mode by attachment for report owner  
	 * @param sendAttachmentForOwner, indicate whether the report should be attached to owner
	 */
	public void setSendEmailAttachmentForOwner(boolean sendAttachmentForOwner) {
		if (sendAttachmentForOwner) {
			m_deliveryFlags |= OWNER_DELIVERY_EMAIL_ATTACH;
		} else {
			m_deliveryFlags &= ~OWNER_DELIVERY_EMAIL_ATTACH;
		}
	}

	/**
	 * Return an indicator of whether this report config should attach the report to owner
	 * @return value of the send email attachment option
	 */
	public boolean getSendEmailAttachmentForOwner() {
		return ((m_deliveryFlags & OWNER_DELIVERY_EMAIL_ATTACH) != 0);
	}

	/**
	 * Set the Risk trend properties
	 */
	public void setRiskTrendProperties(RiskTrendProperties rtProperties) {
		m_riskTrendProperties = rtProperties;
	}

	/**
	 * Get the Risk trend properties
	 */
	public RiskTrendProperties getRiskTrendProperties() {
		return m_riskTrendProperties;
	}

	/**
	 * Return whether we have a risk trend section and RiskTrendProperties. 
	 * @return boolean if both objects exists
	 */
	public boolean hasRiskTrendSection() {
		boolean riskTrendSection = false;
		// getTemplate() must be non-null here, or this throws NullPointerException.
		Iterator iter = getTemplate().getReportSections();
		while(iter.hasNext()) {
			// Section names are matched case-insensitively against the simple class names of the
			// two section types. The loop stops at the first match.
			ReportSectionConfig rsc = (ReportSectionConfig) iter.next();
			// an executive summary section also counts as a risk trend section
			if(rsc.getName().equalsIgnoreCase(ExecutiveSummary.class.getSimpleName()) ||
					rsc.getName().equalsIgnoreCase(RiskTrendReportSection.class.getSimpleName())) {
				riskTrendSection = true;
				break;
			}
		}

		// Both conditions are required. A matching section with null RiskTrendProperties reports
		// false.
		return (m_riskTrendProperties != null && riskTrendSection == true);
	}

	/**
	 * Adds policyID to policyIDs list
	 * @param pID PolicyID 
	 */
	public void addPolicy(PolicyID pID) {
		// A null policy ID is silently ignored, so the set never holds null.
		if(pID != null)
			m_policyIDs.add(pID);
	}

	/**
	 * Get Policy IDs associated with the report config 
	 * @return Set<PolicyID>
	 */
	@JsonIgnore
	public Set<PolicyID> getPolicyIDs() {
		// The live set is returned, so changes through it affect this config. @JsonIgnore keeps it
		// out of Jackson serialization.
		return m_policyIDs;
	}

	/**
	 * Retrieve an indicator as to whether the most recent scan data is used in this report 
	 * @return true if the first filter value is "1"
	 */
	public boolean hasMostRecentScanEnabled() {
		// getFilterData never returns null, so only emptiness needs checking.
		Iterator<String> data = getFilterData(ReportConfig.FILTER_TYPE_MOST_RECENT_SCAN);
		// With no values under the filter, the result is false.
		if (data.hasNext()) {
			// Only the first value is examined, and only the exact string "1" enables it. "true",
			// " 1" or a later "1" all leave it disabled.
			return ("1".equals(data.next()));
		}

		return (false);
	}

	/**
	 * Does this object have a default ID which isn't valid?
	 *
	 * @return true if ID is NULL or the configID is <= 0
	 */
	public boolean hasNewReportConfigID() {
		// The null test must come first. The || then short-circuits, so getConfigID() is never
		// called on a null ID. A config built with NEW_CONFIG_ID, or whose config number is zero
		// or negative, counts as new.
		return ((m_id == NEW_CONFIG_ID) || m_id.getConfigID() <= 0);
	}

	/**
	 * Does this report_config have a valid owner
	 * @return true if owner is valid
	 */
	public boolean hasValidOwner() {
		// -1 marks the absence of an owner. Any other value, including 0, counts as valid.
		return (m_owner != -1);
	}

	/**
	 * Set Owner's login/username
	 * @param login 
	 */
	public void setOwnerLogin(String login) {
		m_ownerLogin = login;
	}

	/**
	 * Returns Owner's login/username
	 * @return Owner
	 */
	public String getOwnerLogin() {
		return m_ownerLogin;
	}

	/**
	 * Set the Report Owner's email
	 * @param email
	 */
	public void setOwnerEmail(String email) {
		m_ownerEmail = email;
	}

	/**
	 * Returns the Report Owner's email
	 * @return owner's email
	 */
	public String getOwnerEmail() {
		return m_ownerEmail;
	}

	/**
	 * Set the Report Owner's name
	 * @param name
	 */
	public void setOwnerName(String name) {
		m_ownerFullName = name;
	}

	/**
	 * Returns the Report Owner's name
	 * @return owner's name
	 */
	public String getOwnerName() {
		return m_ownerFullName;
	}

	/**
	 * Set silo name
	 * @param name
	 */
	public void setSiloName(String name) {
		m_siloName = name;
	}

	/**
	 * Returns silo name
	 * @return Silo name
	 */
	public String getSiloName() {
		return m_siloName;
	}

	/**
	 * Returns List of User email from AccessList
	 * @return User email list 
	 */
	public List<String> getAccessListUserEmails() {
		// The live list is returned, so callers can change the distribution list without calling
		// the setter.
		return m_accessListUserEmails;
	}

	/**
	 * Set List of User email distribution list
	 * @param accessListUserEmails
	 */
	public void setAccessListUserEmails(Collection<String> accessListUserEmails) {
		// Clearing first makes this a replacement. A null argument leaves the list empty.
		// Duplicates in the input are kept, because this is a list.
		m_accessListUserEmails.clear();
		if (accessListUserEmails != null) {
			m_accessListUserEmails.addAll(accessListUserEmails);
		}
	}

	/**
	 * Does this report have distribution options for owner
	 * @return true if delivery mode of distribution are selected
	 */
	public boolean distributeToOwner() {
		return (getSendEmailAttachmentForOwner() || getSendEmailLinkForOwner() || getZipAttachmentsForOwner());
	}

	/**
	 * Does this report have distribution options for users in ACL
	 * @return true if delivery mode of distribution are selected
	 */
	public boolean distributeToACL() {
		return (getSendEmailLinkForAcl() || getSendEmailAttachmentForAcl() || getZipAttachmentsForAcl());
	}

	/**
	 * Does this report have distribution options for additional users
	 * @return true if delivery mode of distribution are selected
	 */
	public boolean distributeToAdditionalUsers() {
		// Only the additional-recipient flags count here. Sending to all authorized users is not
		// included.
		return (getSendEmailAttachment() || getZipAttachments());
	}

	/**
	 * Does this report have any of the distribution options Or Additional User
	 * @return true if distribution options are selected
	 */
	public boolean distributeReport() {
		// The store-on-server and store-copy bits are not counted. A config that only stores the
		// report is not distributed.
		return (distributeToAdditionalUsers() || distributeToACL() || distributeToOwner());
	}

	/**
	 * Does this report export in one of the indicated report formats.<br>
	 * If null or empty collection is passed, then returns false.
	 * @param formats
	 * <blockquote><b>see {@link ReportFormat}</b><br>
	 * @return true if report export in one of the passed in ReportFormat
	 *
	 * @see ReportFormat
	 */
	public boolean containsFormat(Collection<ReportFormat> formats) {
		// A null collection returns false. An empty one also returns false, because contains finds
		// nothing.
		if (formats == null) {
			return false;
		}
		// The exporter config and its format must be non-null.
		return formats.contains(getExporterConfig().getFormat());
	}

	/**
	 * Determines whether the report's export format is templated.
	 * 
	 * @return true if template-based
	 */
	public boolean isTemplateReport() {
		// The result is true for every template type except NOT_TEMPLATED.
		return (!getExporterConfig().getFormat().getTemplateType().equals(ReportFormat.ReportFormatTemplateType.NOT_TEMPLATED));
	}

	/**
	 * Returns the exporter parameters
	 * @return Copy of exporter parameters map
	 */
	public Map<String, String> getParameters() {
		return new HashMap<String, String>(m_parameters);
	}

	/**
	 * Set of exporter parameters
	 * @param params Map of exporter parameters
	 */
	public void setParameters(final Map<String, String> params) {
		// Clearing first makes this a replacement, not a merge. A null or empty map leaves no
		// parameters at all, including the defaults from initialize().
		m_parameters.clear();

		if (params != null) {
			m_parameters.putAll(params);
		}
	}

	/**
	 * Add a parameter key/value pair to list of exporter parameters
	 * @param key - Parameter key/name
	 * @param value - Parameter value
	 */
	public void addParameter(String key, String value) {
		m_parameters.put(key, value);
	}

	/**
	 * Retrieve the value of an exporter parameter.
	 * @param key - The key for the pair value.
	 * @return The value associated with the key.
	 */
	public String getParameter(String key) {
		return m_parameters.get(key);
	}

	/**
	 * Both booleans default to false until their setters are called.
	 */
	private boolean m_adHoc;

	private boolean m_globalSMTPDistribution;

	/**
	 * Used to distinguish between regular and temporary ("throw-away") report requests.
	 *
	 * @param adHoc - whether report instances should be ad-hoc or not 
	 */
	public void setAdHoc(boolean adHoc) {
		m_adHoc = adHoc;
	}

	/**
	 * Should report instances be ad-hoc (temporary)?
	 *
	 * @return whether the report instance generated from this config is ad-hoc
	 */
	public boolean isAdHoc() {
		return m_adHoc;
	}

	/**
	 * Sets whether the report may be delivered over SMTP.
	 *
	 * @param globalSMTPDistribution 
	 */
	public void setGlobalSMTPDistribution(boolean globalSMTPDistribution) {
		m_globalSMTPDistribution = globalSMTPDistribution;
	}

	/**
	 * Returns whether the report may be delivered over SMTP.
	 * @return the global SMTP distribution flag
	 *
	 * @see #setGlobalSMTPDistribution(boolean)
	 */
	public boolean isGlobalSMTPDistribution() {
		return m_globalSMTPDistribution;
	}

	/**
	 * Whether the global SMTP distribution flag of the config should be updated.
	 */
	private boolean m_updateGlobalSMTPDistribution;

	/**
	 * Set whether the global SMTP distribution flag of the config should be updated.
	 * @param updateGlobalSMTPDistribution
	 * @see #setGlobalSMTPDistribution(boolean)
	 */
	public void setUpdateGlobalSMTPDistribution(boolean updateGlobalSMTPDistribution) {
		m_updateGlobalSMTPDistribution = updateGlobalSMTPDistribution;
	}

	/**
	 * Return the flag indicating whether the global SMTP distribution flag should be updated.
	 * @return {@link #m_updateGlobalSMTPDistribution} flag
	 */
	public boolean updateGlobalSMTPDistribution() {
		return m_updateGlobalSMTPDistribution;
	}

	/**
	 * Builds a set of log context entries based on the owning silo and report 
	 * configuration information.
	 * @param config The configuration information on the report.
	 * @return Logging context entries.
	 */
	public static LogContext[] reportConfigContext(final ReportConfig config) {
		// The ID and its silo ID must be non-null. The config number is converted to a string so
		// all three values are passed as text.
		final LogContext[] context = new LogContext[] {
				LogContext.context("Silo ID", config.getID().getSiloID().getID()),
				LogContext.context("Report", config.getName()),
				LogContext.context("Report Config ID", Integer.toString(config.getID().getConfigID()))
		};

		return context;
	}

	/**
	 * Returns the hash representation of the report config's unique identifier,
	 * consistent with equals.
	 */
	@Override
	public int hashCode() {
		// Hash and equality both depend only on m_id. Two configs with the same ID but different
		// names, filters or recipients are the same key in a HashSet or HashMap. Changing the ID
		// after insertion makes the entry unreachable.
		final HashCodeBuilder builder = new HashCodeBuilder();
		// The class is mixed into the hash, so the result differs from the ID's own hash.
		builder.append(ReportConfig.class);
		builder.append(m_id);
		return builder.toHashCode();
	}

	/*
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object rhs) {
		if (rhs == null) {
			return (false);
		}
		if (this == rhs) {
			return (true);
		}

		// An instanceof test is used, so an instance of a subclass with the same ID also compares
		// equal.
		if (rhs instanceof ReportConfig) {
			ReportConfig rhsCfg = ((ReportConfig) rhs);
			return (this.m_id.equals(rhsCfg.m_id));
		}

		return (false);
	}

	/**
	 * Overrides Java Object's default toString method with one that outputs
	 * multiline results including selected member data.
	 */
	@Override
	public String toString() {

		// skipNulls drops null elements, so a null recipient or scope entry is left out of the
		// output rather than printed as "null".
		final Joiner joiner = Joiner.on(' ').skipNulls();
		final StringBuilder result = new StringBuilder("Name:");
		result.append(getName());
		result.append("\nID: ");
		result.append(getID());
		result.append("\nTemplate:");

		// Section names are appended with a trailing space each, in template order.
		for (Iterator iter = getTemplate().getReportSections(); iter.hasNext();) {
			ReportSectionConfig config = (ReportSectionConfig) iter.next();
			result.append(config.getName());
			result.append(" ");
		}

		result.append("\nDelivery flags: ");
		result.append(deliveryFlags());

		result.append("\nRecipients: [ ");
		// Recipients come from a HashSet, so their printed order is unspecified.
		result.append(joiner.join(m_recipients));
		result.append("]");

		result.append("\nSites: [ ");
		result.append(joiner.join(m_reportScope.getSites()));
		result.append("]");

		result.append("\nGroups: [ ");
		result.append(joiner.join(m_reportScope.getAssetGroups()));
		result.append("]");

		result.append("\nDevices: [ ");
		result.append(joiner.join(m_reportScope.getAssets()));
		result.append("]");

		result.append("\nReport Frequency: ");
		result.append(getReportFrequency());
		result.append('\n');

		// A missing schedule is printed as "null" explicitly, so getSchedule().toString() is never
		// called on null.
		if (getSchedule() == null) {
			result.append("Schedule: null\n");
		} else {
			result.append("Schedule: ");
			result.append(getSchedule().toString());
			result.append('\n');
		}

		result.append("SMTP server ");
		result.append(getSMTPServer());
		result.append("\nEmail sender: ");
		result.append(getEmailSender());
		result.append('\n');

		return (result.toString());
	}

	@Override
	public int compareTo(ReportConfig o) {
		// Ordering uses the ID alone, which matches equals, so sorted collections agree with
		// hash-based ones.
		return m_id.compareTo(o.m_id);
	}
}
