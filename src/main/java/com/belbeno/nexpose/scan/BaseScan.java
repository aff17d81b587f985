/*
 * Mutable model of one scan's summary: site, engine, timing, host and vulnerability counts, status
 * and what started it. Setters store raw values, some rejecting negatives, while derived getters
 * turn stored char codes and millisecond values into display text, dates and enum types. Getters
 * marked with CSVColumnMapping define the columns, ordered 1 to 11, of a CSV export, and several
 * derived getters carry JsonIgnore so they stay out of JSON output. The scan ID stays null until
 * one is assigned, which isNewScan reports.
 */
package com.belbeno.nexpose.scan;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.belbeno.csv.CSVColumnMapping;
import com.belbeno.model.identity.IIdentifiable;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.util.TimeUtils;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class BaseScan implements IIdentifiable<ScanID> {
	/**
	 * setLiveHosts rejects negatives, but subclasses can write this protected field directly.
	 */
	protected int m_liveHosts;					/* # live hosts */

	protected float m_riskScore;  			/* RiskScore */
	protected int m_vcntMod; 	/* Vulnerability Modcount */
	protected int m_vcntSev; 	/* Vulnerability Sevcount */
	protected int m_vcntCrit; 	/* Vulnerability Critcount */

	protected int m_vulnerabilityCount;			/* # of vulnerabilities */
	protected String m_reason;					/* Reason for scan termination */

	/**
	 * Single-character code, compared with ScanStatus char codes in getScanStatusText and
	 * converted to a ScanStatus in isPaused.
	 */
	protected char m_status;  					/* status code of the scan */

	/**
	 * Single-character code that getScanType and getScanTypeName map to a ScanType.
	 */
	protected char m_startedByCD;  				/* code of what started the scan */
	protected String m_startedBy;   			/* who requested the scan */

	/**
	 * Epoch milliseconds; getEndDate wraps it, so an unset 0 gives the epoch date.
	 */
	protected long m_endTime;  					/* time when scan completed or was terminated in millis*/
	/**
	 * Epoch milliseconds; getStartedDate wraps it, so an unset 0 gives the epoch date.
	 */
	protected long m_startTime;    				/* time when scan started in millis*/
	/**
	 * Milliseconds; getFormattedDuration truncates it to whole seconds before formatting.
	 */
	protected long m_duration;
	protected long m_activeDuration;

	protected ScanID m_scanID;		                /* scan id */
	protected String m_scanEngineName;			/* scan engine name */
	protected EngineID m_scanEngineID;
	protected String m_scanName;
	protected SiteID m_siteID;
	protected String m_siteName;
	/**
	 * When above 1, getScanEngineNameOrCount shows this count with m_scanEngineLocaleText instead
	 * of the engine name.
	 */
	private long m_totalEngines;
	private String m_scanEngineLocaleText;
	
	private String m_username;

	/**
	 * Turns the char code into a one-character string so ScanStatus.convertScanStatus can map it,
	 * then compares the result with the paused status.
	 */
	public boolean isPaused() {
		return ScanStatus.STATUS_PAUSED.equals(
			ScanStatus.convertScanStatus(Character.valueOf(m_status).toString())
		);
	}

	/**
	 * The IIdentifiable identity is the scan ID, so it is null until setScanID is given a value.
	 */
	@Override
	public ScanID getID() {
		return getScanID();
	}

	/**
	 * A null scan ID marks the scan as new; setScanID(null) makes it new again.
	 */
	public boolean isNewScan() {
		return m_scanID == null;
	}

	/**
	 * @return number of live hosts detected by the scan.
	 */
	@CSVColumnMapping(name="assets", order=6)
	public int getLiveHosts() { return m_liveHosts; }
	/**
	 * Zero is accepted; only negative counts throw IllegalArgumentException.
	 */
	public void setLiveHosts(int liveHosts) {
		if (liveHosts < 0)
			throw new IllegalArgumentException("Live hosts cannot be negative.");

		this.m_liveHosts = liveHosts;
	}

	public float getRiskScore() { return m_riskScore; }
	public void setRiskScore(float f) {
		if (f < 0) {
			throw new IllegalArgumentException("Risk score cannot be negative.");
		}
		m_riskScore = f;
	}
	public int getVulnModerateCount() { return m_vcntMod; }
	/**
	 * Each of the three severity-count setters rejects negatives but allows zero; the parameter
	 * shadows the field, hence this.m_vcntMod.
	 */
	public void setVulnModerateCount(int m_vcntMod) {
		if (m_vcntMod < 0) {
			throw new IllegalArgumentException("Moderate vuln Count cannot be negative.");
		}
		this.m_vcntMod = m_vcntMod;
	}
	public int getVulnCriticalCount() { return m_vcntCrit; }
	public void setVulnCriticalCount(int m_vcntCrit) {
		if (m_vcntCrit < 0) {
			throw new IllegalArgumentException("Critical vuln Count cannot be negative.");
		}
		this.m_vcntCrit = m_vcntCrit;
	}
	public int getVulnSevereCount() { return m_vcntSev; }
	public void setVulnSevereCount(int m_vcntSev) {
		if (m_vcntSev < 0) {
			throw new IllegalArgumentException("Severe vuln Count cannot be negative.");
		}
		this.m_vcntSev = m_vcntSev;
	}

	/**
	 * @return number of vulnerabilities detected by the scan.
	 */
	@CSVColumnMapping(name="vulnerabilites", order=7)
	public int getVulnerabilityCount() { return m_vulnerabilityCount; }
	/**
	 * Unlike the per-severity counts, this total is stored without a negative check.
	 */
	public void setVulnerabilityCount(int vcnt) {
		m_vulnerabilityCount = vcnt;
	}

	/**
	 * @return reason for ending the scan.
	 */
	public String getReason() { return m_reason; }

	public void setReason(String reason) {
		m_reason = reason;
	}

	/**
	 * @return status code of the scan
	 */
	public char getStatus() { return m_status; }
	public void setStatus(char status) {
		m_status = status;
	}

	/**
	 * @return code of what started the scan
	 */
	public char getStartedByCD() { return m_startedByCD; }
	public void setStartedByCD(char startedByCD) {
		m_startedByCD = startedByCD;
	}

	/**
	 * @return the starting time in milliseconds since epoch time
	 */
	public long getStartTime() { return m_startTime; }

	/**
	 * Wraps the start time in a new Date on each call for the CSV column.
	 */
	@CSVColumnMapping(name="started", order=5)
	@JsonIgnore
	public Date getStartedDate() {
		return new Date(m_startTime);
	}
	
	public void setStartTime(long startTime) {
		m_startTime = startTime;
	}

	public void setDuration(long duration){
		m_duration = duration;
	}

	/**
	 * @return the scan duration in milliseconds
	 */
	public long getDuration() { return m_duration; }

	/**
	 * @return active duration in milliseconds
	 */
	public long getActiveDuration() {
		return m_activeDuration;
	}
	public void setActiveDuration(long ad){
		m_activeDuration = ad;
	}

	@CSVColumnMapping(name="duration", order=8)
	@JsonIgnore
	public String getFormattedDuration() {
		// Converts milliseconds to whole seconds, truncating, then formats with TimeUtils.hms; for
		// example 3,725,400 ms becomes 3725 seconds before formatting.
		return TimeUtils.hms(TimeUnit.MILLISECONDS.toSeconds(m_duration));
	}

	/**
	 * @return the time when the scan stopped in milliseconds
	 */
	public long getEndTime() { return m_endTime; }

	@CSVColumnMapping(name="endTime", order=9)
	@JsonIgnore
	public Date getEndDate(){
		return new Date(m_endTime);
	}

	public void setEndTime(long endTime) {
		m_endTime = endTime;
	}

	public String getScanName(){
		return m_scanName;
	}

	public void setScanName(String scanName){
		m_scanName = scanName;
	}

	/**
	 * @return who started the scan
	 */
	public String getStartedBy() { return m_startedBy; }
	public void setStartedBy(String s) {
		this.m_startedBy = s;
	}
 
	public void setScanID(ScanID id){
		m_scanID = id;
	}

	@CSVColumnMapping(name="scanID", order=3)
	public ScanID getScanID(){
		return m_scanID;
	}
	
	@CSVColumnMapping(name="scanStatus", order=10)
	@JsonIgnore
	public String getScanStatusText() {
		// Each branch compares the char code with one ScanStatus code; a code matching none falls
		// through to Unknown.
		if (m_status == ScanStatus.STATUS_RUNNING.getCharStatus()) {
			return "In progress";
		}
		
		if (m_status == ScanStatus.STATUS_SUCCESS.getCharStatus()) {
			return "Completed successfully";
		}
		
		if (m_status == ScanStatus.STATUS_FAILED.getCharStatus()) {
			// A null reason gives "Failed " with a trailing space; otherwise the reason is put in
			// parentheses, such as "Failed (timeout)".
			return "Failed" + (m_reason == null ? " " : " (" + m_reason + ")");
		}
		
		if (m_status == ScanStatus.STATUS_STOPPED.getCharStatus()) {
			// String concatenation renders a null reason here as the text null.
			return "Stopped by " + m_reason;
		}
		
		if (m_status == ScanStatus.STATUS_PAUSED.getCharStatus()) {
			return "Paused by " + m_reason;
		}
		
		if (m_status == ScanStatus.STATUS_ABORTED.getCharStatus()) {
			return "Aborted";
		}
		
		return "Unknown";
	}
	
	@CSVColumnMapping(name="scanType", order=4)
	@JsonIgnore
	public String getScanTypeName() {
		// Maps the started-by code, as a one-character string, to a ScanType and returns its
		// display name.
		return ScanType.fromID(Character.toString(m_startedByCD)).getPrettyName();
	}
	@JsonIgnore
	public ScanType getScanType() {
		return ScanType.fromID(Character.toString(m_startedByCD));
	}

	public EngineID getScanEngineID(){
		return m_scanEngineID;
	}
	public void setScanEngineID(EngineID scanEngineID) {
		this.m_scanEngineID = scanEngineID;
	}

	public String getScanEngineName() {
		return m_scanEngineName;
	}
	public void setScanEngineName(String m_scanEngineName) {
		this.m_scanEngineName = m_scanEngineName;
	}
	
	@CSVColumnMapping(name="scanEngine", order=11)
	public String getScanEngineNameOrCount() {
		// More than one engine shows a count with the locale text, so 3 engines gives "3 "
		// followed by that text; 0 or 1 falls back to the engine name.
		if (this.getTotalEngines() > 1) {
			return this.getTotalEngines() + " " + m_scanEngineLocaleText;
		}
		else {
			return this.getScanEngineName();
		}
	}

	@CSVColumnMapping(name="siteID", order=1)
	public SiteID getSiteID() {
		return m_siteID;
	}
	public void setSiteID(SiteID siteID) {
		this.m_siteID = siteID;
	}

	@CSVColumnMapping(name="siteName", order=2)
	public String getSiteName() {
		return m_siteName;
	}

	public void setSiteName(String siteName) {
		m_siteName = siteName;
	}
	
	public long getTotalEngines(){
		return m_totalEngines;
	}
	
	public void setTotalEngines(long m_totalEngines) {
		this.m_totalEngines = m_totalEngines;
	}
	
	public void setScanEngineLocaleText(String m_scanEngineLocaleText) {
		this.m_scanEngineLocaleText = m_scanEngineLocaleText;
	}
	
	public String getUsername() { return m_username; }
	public void setUsername(String m_username) { this.m_username = m_username; }
}
