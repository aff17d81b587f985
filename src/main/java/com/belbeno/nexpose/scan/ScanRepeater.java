package com.belbeno.nexpose.scan;

import com.belbeno.net.AddressRange;
import com.belbeno.net.DNSName;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nexpose.scheduler.ScanScheduleID;
import com.belbeno.nexpose.scheduler.TimezoneID;
import com.belbeno.scheduler.Repeater;
import com.belbeno.scheduler.RepeaterWrapper;
import com.belbeno.scheduler.ScheduleType;
import com.belbeno.util.ObjectUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A scan repeater.
 */
public class ScanRepeater extends RepeaterWrapper {

	/**
	 * Never null: the constructor sets a default and the setter rejects null, and equals and
	 * toString dereference it.
	 */
	private ScanRepeaterType m_scanMaxDurationStatus;

	private String m_template;

	private EngineID m_engine;

	private ScanScheduleID m_scanScheduleID;

	private TimezoneID m_timezoneID;

	private boolean m_isForcedInBlackout = false;

	private ScanTargets m_hosts;

	private String m_scanName;

	private ScanTargets m_excludedTargets;

	private List<String> m_includedAssetGroups;

	private List<String> m_excludedAssetGroups;

	/**
	 * Fixed so serialized instances stay readable after compatible changes to this class.
	 */
	private static final long serialVersionUID = -5677929222174629406L;

	/**
	 * Constructor
	 *
	 * @param repeater The repeater to wrap.
	 */

	public ScanRepeater(Repeater repeater) {
		super(repeater);
		// New repeaters restart the scan when the window ends unless told otherwise.
		m_scanMaxDurationStatus = ScanRepeaterType.SCAN_REPEAT_TYPE_RESTART;
	}

	/**
	 * Set the status code that should be set when the scan window ends. The status code is used to determine the repeat mode.
	 *
	 * @param repeaterType Scan stopped status code.
	 */
	public void setScanWindowEndStatusCode(ScanRepeaterType repeaterType) {
		if (repeaterType == null) {
			throw new IllegalArgumentException("repeaterType cannot be null");
		}
		m_scanMaxDurationStatus = repeaterType;
	}

	/**
	 * Get the status code that should be set when the scan window ends. The status code is used to determine the repeat mode.
	 *
	 * @return Scan stopped status code.
	 */
	public ScanRepeaterType getScanWindowEndStatusCode() {
		return m_scanMaxDurationStatus;
	}

	/**
	 * @return The template id.
	 */
	public String getTemplate() {
		return m_template;
	}

	/**
	 * @param template The template id.
	 */
	public void setTemplate(String template) {
		m_template = template;
	}

	/**
	 * Gets the engine id as an EngineID object that will be used for scan execution
	 * @return EngineID object, or null if not set
	 */
	public EngineID getEngine() {
		return m_engine;
	}

	/**
	 * Sets the engine id that is used to determine how the scan shall be executed
	 * @param engine EngineID for scan engine
	 */
	public void setEngine(EngineID engine) {
		m_engine = engine;
	}

	/**
	 * @return The scan schedule id.
	 */
	public ScanScheduleID getScheduleID() {
		return m_scanScheduleID;
	}

	/**
	 * @param scheduleID The scan schedule id.
	 */
	public void setScheduleID(ScanScheduleID scheduleID) {
		m_scanScheduleID = scheduleID;
	}

	/**
	 * @return True if the scan is forced to run in a blackout window, false otherwise.
	 */
	public boolean isForced() {
		return m_isForcedInBlackout;
	}

	/**
	 * Set whether a scan is forced to run in a blackout window.
	 *
	 * @param forced True if the scan is forced to run in a blackout window.
	 */
	public void setForced(boolean forced) {
		m_isForcedInBlackout = forced;
	}

	/**
	 * @return Hosts to include in the scan.
	 */
	public ScanTargets getHosts() {
		return m_hosts;
	}

	/**
	 * @return Strings representing hosts to include in the scan.
	 */
	public List<String> getIncludedTargetStrings() {
		// Named hosts come first, then address ranges; with no hosts the result is an empty list,
		// never null.
		List<String> hosts = new ArrayList<>();

		//Add string representation of the dns names
		if (m_hosts != null && m_hosts.namedHosts() != null) {
			hosts.addAll(m_hosts.namedHosts().stream().map(DNSName::getName).collect(Collectors.toList()));
		}

		//Add string representation of the address ranges
		if (m_hosts != null && m_hosts.addressRanges() != null) {
			hosts.addAll(m_hosts.addressRanges().stream().map(AddressRange::toString).collect(Collectors.toList()));
		}

		return hosts;
	}

	/**
	 * @param hosts Hosts to include in the scan.
	 */
	public void setHosts(ScanTargets hosts) {
		m_hosts = hosts;
	}

	/**
	 * @return A list of strings which are the actual targets of the scan.
	 */
	public List<String> targetInclusions() {
		// Builds the same list as getIncludedTargetStrings.
		List<String> hosts = new ArrayList<>();

		//Add string representation of the dns names
		if (m_hosts != null && m_hosts.namedHosts() != null) {
			hosts.addAll(m_hosts.namedHosts().stream().map(DNSName::getName).collect(Collectors.toList()));
		}

		//Add string representation of the address ranges
		if (m_hosts != null && m_hosts.addressRanges() != null) {
			hosts.addAll(m_hosts.addressRanges().stream().map(AddressRange::toString).collect(Collectors.toList()));
		}

		return hosts;
	}

	/**
	 * @return The ID of the timezone for this repeater.
	 */
	public TimezoneID getTimezoneID() {
		return m_timezoneID;
	}

	/**
	 * @param timezoneID The ID of the timezone for this repeater.
	 */
	public void setTimezoneID(TimezoneID timezoneID) {
		m_timezoneID = timezoneID;
	}

	/**
	 * @return The name of the scan.
	 */
	public String getScanName() {
		return m_scanName;
	}

	/**
	 * @param scanName The name of the scan.
	 */
	public void setScanName(String scanName) {
		m_scanName = scanName;
	}

	/**
	 * @return the targets that are to be excluded from this scan
	 */
	public ScanTargets getExcludedTargets() {
		return m_excludedTargets;
	}

	/**
	 * @return A list of strings which are the targets that are to be excluded from this scan
	 */
	public List<String> targetExclusions() {
		// Named hosts first, then address ranges; an empty list when nothing is excluded.
		List<String> excClusions = new ArrayList<>();

		//Add string representation of the dns names
		if (m_excludedTargets != null && m_excludedTargets.namedHosts() != null) {
			excClusions.addAll(m_excludedTargets.namedHosts().stream().map(DNSName::getName).collect(Collectors.toList()));
		}

		//Add string representation of the address ranges
		if (m_excludedTargets != null && m_excludedTargets.addressRanges() != null) {
			excClusions.addAll(m_excludedTargets.addressRanges().stream().map(AddressRange::toString).collect(Collectors.toList()));
		}

		return excClusions;
	}

	/**
	 * @return A list of strings which are representations of hosts to exclude from the scan.
	 */
	public List<String> getExcludedTargetStrings() {
		// Builds the same list as targetExclusions.
		List<String> excClusions = new ArrayList<>();

		//Add string representation of the dns names
		if (m_excludedTargets != null && m_excludedTargets.namedHosts() != null) {
			excClusions.addAll(m_excludedTargets.namedHosts().stream().map(DNSName::getName).collect(Collectors.toList()));
		}

		//Add string representation of the address ranges
		if (m_excludedTargets != null && m_excludedTargets.addressRanges() != null) {
			excClusions.addAll(m_excludedTargets.addressRanges().stream().map(AddressRange::toString).collect(Collectors.toList()));
		}

		return excClusions;
	}

	/**
	 * @param excludedTargets an object which represents the targets that are to be excluded from this scan
	 */
	public void setExcludedTargets(ScanTargets excludedTargets) {
		m_excludedTargets = excludedTargets;
	}

	/**
	 * @return A list of strings which are the asset groups that are to be excluded from this scan
	 */
	public List<String> getExcludedAssetGroups() {
		// Returns the stored list itself, which may be null.
		return m_excludedAssetGroups;
	}

	/**
	 * @param excludedAssetGroups list of strings which represent the asset groups that are to be excluded from this scan
	 */
	public void setExcludedAssetGroups(List<String> excludedAssetGroups) {
		m_excludedAssetGroups = excludedAssetGroups;
	}

	/**
	 * @return A list of strings which represent the asset groups that are to be included in this scan
	 */
	public List<String> getIncludedAssetGroups() {
		return m_includedAssetGroups;
	}

	/**
	 * @param includedAssetGroups list of strings which represent the asset groups that are to be included in this scan
	 */
	public void setIncludedAssetGroups(List<String> includedAssetGroups) {
		m_includedAssetGroups = includedAssetGroups;
	}

	/**
	 * Check whether this repeater has any included or excluded targets or asset groups.
	 *
	 * @return true if any targets or asset groups are defined and false if none are
	 */
	public boolean hasHostsDefined() {

		// An exclusion alone makes this true, so true does not mean anything is included.
		boolean hasHosts = false;

		// simple check to make sure we have targets, either include or exclude specific targets or whether we have asset groups included or excluded
		// we refer to these as hosts, but they might be IP, host names etc
		if (m_hosts != null && !m_hosts.isEmpty()) {
			hasHosts = true;
		}

		if (m_excludedTargets != null && !m_excludedTargets.isEmpty()) {
			hasHosts = true;
		}

		if (m_includedAssetGroups != null && !m_includedAssetGroups.isEmpty()) {
			hasHosts = true;
		}

		if (m_excludedAssetGroups != null && !m_excludedAssetGroups.isEmpty()) {
			hasHosts = true;
		}

		return hasHosts;
	}

	/**
	 * @see com.belbeno.scheduler.RepeaterWrapper#toString()
	 */
	@Override
	public String toString() {
		String superString = super.toString();
		StringBuilder sb = new StringBuilder(superString.length() + 40);
		sb.append("[ScanRepeater with status \"");
		// RESTART prints as "stop", not its pretty name "restart"; default is unreachable while
		// the enum has two constants.
		switch (m_scanMaxDurationStatus) {
			case SCAN_REPEAT_TYPE_RESTART:
				sb.append("stop");
				break;
			case SCAN_REPEAT_TYPE_CONTINUE:
				sb.append("continue");
				break;
			default:
				sb.append("unknown");
				break;
		}
		sb.append("\" ");
		sb.append(superString);
		sb.append(']');
		return (sb.toString());
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Timezone, forced flag and schedule ID are left out, matching equals. Name and engine are
		// XORed in, the rest are chained with 31.
		int hashCode = super.hashCode();
		if (m_scanMaxDurationStatus != null) {
			hashCode = 31 * hashCode + m_scanMaxDurationStatus.getID().hashCode();
		}
		if (m_template != null) {
			hashCode = 31 * hashCode + m_template.hashCode();
		}
		if (m_scanName != null) {
			hashCode ^= m_scanName.hashCode();
		}
		if (m_engine != null) {
			hashCode ^= m_engine.hashCode();
		}
		if (m_hosts != null) {
			hashCode = 31 * hashCode + m_hosts.hashCode();
		}
		if (m_excludedTargets != null) {
			hashCode = 31 * hashCode + m_excludedTargets.hashCode();
		}
		if (m_includedAssetGroups != null) {
			hashCode = 31 * hashCode + m_includedAssetGroups.hashCode();
		}
		if (m_excludedAssetGroups != null) {
			hashCode = 31 * hashCode + m_excludedAssetGroups.hashCode();
		}
		return (hashCode);
	}

	/**
	 * @see java.lang.Object#equals(Object)
	 */
	@Override
	public boolean equals(Object object) {
		if (object == this) {
			return true;
		}
		if (object instanceof ScanRepeater == false) {
			return false;
		}
		ScanRepeater sr = (ScanRepeater) object;
		// Safe without a null check because the status is never null.
		if (!m_scanMaxDurationStatus.equals(sr.m_scanMaxDurationStatus)) {
			return false;
		}
		if (!ObjectUtils.equalsOrNull(m_template, sr.m_template)) {
			return false;
		}
		if (!ObjectUtils.equalsOrNull(m_hosts, sr.m_hosts)) {
			return false;
		}
		if (!ObjectUtils.equalsOrNull(m_scanName, sr.m_scanName)) {
			return false;
		}
		if (!ObjectUtils.equalsOrNull(m_excludedTargets, sr.m_excludedTargets)) {
			return false;
		}
		if (!ObjectUtils.equalsOrNull(m_excludedAssetGroups, sr.m_excludedAssetGroups)) {
			return false;
		}
		if (!ObjectUtils.equalsOrNull(m_includedAssetGroups, sr.m_includedAssetGroups)) {
			return false;
		}
		if (!ObjectUtils.equalsOrNull(m_engine, sr.m_engine)) {
			return false;
		}
		return (super.equals(object));
	}

	/**
	 * @see com.belbeno.scheduler.RepeaterWrapper#getScheduleType()
	 */
	@Override
	public String getScheduleType() {
		// Always UNDEFINED, whatever the wrapped repeater's own type is.
		return (ScheduleType.UNDEFINED.getCode());
	}

	@Override
	public Object clone()
		throws CloneNotSupportedException
	{
		// Only status and template are set explicitly; every other field is whatever super.clone
		// leaves in the copy.
		ScanRepeater scanRepeater = (ScanRepeater) super.clone();
		scanRepeater.m_scanMaxDurationStatus = m_scanMaxDurationStatus;
		scanRepeater.m_template = m_template;
		return scanRepeater;
	}
	
	/**
	 *
	 * @param repeater the repeater to attempt cast to ScanRepeater and get the TimezoneID from if possible
	 * @return true if this repeater and the parameter repeater have the same timezone ID and false otherwise
	 */
	public boolean timezoneEquals( Repeater repeater )
	{
		boolean equal = false;
		// The result is false unless the argument is a ScanRepeater and this instance has a timezone.
		if ( repeater instanceof ScanRepeater && getTimezoneID() != null
			&& getTimezoneID().equals( ( ( ScanRepeater )repeater ).getTimezoneID() ) )
		{
			equal = true;
		}

		return equal;
	}
	
}
