package com.belbeno.nexpose.assets;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.belbeno.csv.CSVColumnMapping;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.util.TimeUtils;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * A purposefully populated object representing a stripped down Node
 */
public final class NodeSummary {

	/**
	 * The CSV export columns, in order, are completed, ipAddress, hostname, operatingSystem,
	 * siteName, vulnCount, duration and scanEngine; the getters without a CSVColumnMapping stay
	 * out of the export.
	 */
	private final ScanID m_scanID;
	private final NodeID m_nodeID;	
	/**
	 * This is the only non-final field, because setIpAddress can replace the address after
	 * construction.
	 */
	private String m_ipAddress;
	private final String m_hostname;	
	private final String m_operatingSystem;	
	private final String m_scanStatus;	
	private final int m_vulnCount;	
	private final long m_completed;	
	private final long m_duration;	
	/**
	 * These are boxed Booleans and may be null, so callers that unbox them must handle null.
	 */
	private final Boolean m_isMobile;	
	private final String m_scanEngineName;
	private final String m_siteName;
	private final SiteID m_siteID;
	private final Boolean m_viewSite;

	/**
	 * Constructor
	 * @param scanID The scan id
	 * @param nodeID The node id
	 * @param ipAddress The ip address of the node 
 	 * @param hostname The human readable name of the node
	 * @param operatingSystem A human readable description of the operating system
	 * @param vulnCount The number of vulnerabilities found on a scan
	 * @param completed The time the scan finished
	 * @param duration The duration the scan took in milliseconds
	 * @param scanStatus The status of the scan
	 * @param isMobile If the asset is a mobile device
	 * @param scanEngineName The engine used to scan the asset
	 * @param siteID The site id
	 * @param siteName The site name
	 * @param viewSite Whether the site can be viewed
     */
	public NodeSummary(
		ScanID scanID,
		NodeID nodeID,
		String ipAddress,			
		String hostname,			
		String operatingSystem,			
		int vulnCount,			
		long completed,			
		long duration,	
		String scanStatus,	
		Boolean isMobile,	
		String scanEngineName,
		SiteID siteID,
		String siteName,
		Boolean viewSite		
	) {
		// The parameter order differs from the field order: siteID comes before siteName, and
		// duration comes before scanStatus. Positional callers such as NodeSummaryRowMapper must
		// follow the parameter list.
		m_nodeID = nodeID;
		m_ipAddress = ipAddress;
		m_hostname = hostname;
		m_operatingSystem = operatingSystem;
		m_vulnCount = vulnCount;
		m_scanID = scanID;
		m_completed = completed;
		m_duration = duration;
		m_scanStatus = scanStatus;
		m_isMobile = isMobile;
		m_scanEngineName =scanEngineName;
		m_siteID = siteID;
		m_siteName = siteName;
		m_viewSite = viewSite;
	}

	/**
	 * Get node ID
	 */
    public NodeID getNodeID(){
		return m_nodeID;
	}

	/**
	 * Get isMobile
	 */
	public Boolean getIsMobile(){
		return m_isMobile;
	}

	/**
	 * Set ip address
	 * @param ipAddress The new ip address
	 */
	public void setIpAddress(String ipAddress){
		m_ipAddress = ipAddress;
	}

	/**
	 * Get ip address
	 */
	@CSVColumnMapping(name="ipAddress", order = 2)
	public String getIpAddress(){
		return m_ipAddress;
	}

	/**
	 * Get hostname
	 */
	@CSVColumnMapping(name="hostname", order = 3)
	public String getHostname(){
		return m_hostname;
	}

	/**
	 * Get Operating System
	 */
	@CSVColumnMapping(name="operatingSystem", order = 4)
	public String getOperatingSystem(){
		return m_operatingSystem;
	}

	/**
	 * Get vuln count
	 */
	@CSVColumnMapping(name="vulnCount", order = 6)
	public int getVulnCount(){
		return m_vulnCount;
	}

	/**
	 * Get Scan ID
	 */
	public ScanID getScanID(){
		return m_scanID;
	}

	/**
	 * Get Site ID
	 */
	public SiteID getSiteID(){
		return m_siteID;
	}

	/**
	 * Get Site Name
	 */
	@CSVColumnMapping(name="siteName", order = 5)
	public String getSiteName(){
		return m_siteName;
	}

	/**
	 * Get View site determination
	 */
	public Boolean getViewSite(){
		return m_viewSite;
	}

	/**
	 * Get completed time in milliseconds since the epoch
	 */
	public long getCompleted(){
		return m_completed;
	}

	/**
	 * Get completed time
	 */
	@CSVColumnMapping(name="completed", order = 1)
	@JsonIgnore
	public Date getScanDate(){
		// Each call builds a new Date from the stored millis, so changing the returned Date does
		// not change this summary. JSON skips it because getCompleted already carries the raw
		// value.
		return new Date(m_completed);
	}

	/**
	 * Get duration
	 */
	public long getDuration(){
		return m_duration;
	}

	/**
	 * Get scan status
	 * @return The status of the scan for this node
	 */
	public String getScanStatus(){
		return m_scanStatus;
	}

	/**
	 * Gets scan duration HMS
	 */
	@CSVColumnMapping(name="duration", order = 7)
	@JsonIgnore
	public String getDurationHMS(){
		// The milliseconds are truncated to whole seconds before formatting, for example 90500 ms
		// becomes 90 s. JSON skips this form because getDuration exposes the raw milliseconds.
		return TimeUtils.hms(TimeUnit.MILLISECONDS.toSeconds(m_duration));
	}

	/**
	 * Get scan engine name
	 */
	@CSVColumnMapping(name="scanEngine", order = 8)
	public String getScanEngineName(){
		return m_scanEngineName;
	}
}
