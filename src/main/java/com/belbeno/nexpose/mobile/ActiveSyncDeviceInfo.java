/*
 * Serializable holder for one ActiveSync device's attributes, filled through setters by
 * ExchangeLdapClient and read by the collector's duplicate filtering and by ActiveSyncMatcher. Any
 * field may stay null when its source attribute is absent.
 */
package com.belbeno.nexpose.mobile;

import java.io.Serializable;
import java.util.Date;

public class ActiveSyncDeviceInfo implements Serializable {
	private String m_dn;
	/**
	 * Key for duplicate removal in filterDuplicateDevices, where records sharing it collapse to
	 * one.
	 */
	private String m_deviceId;
	private String m_os;
	private String m_type;
	private String m_userAgent;
	private String m_model;
	private String m_userDisplayName;
	private Date m_firstSyncDate;
	/**
	 * Compared first when choosing between duplicates, and the only value the date criteria in
	 * ActiveSyncMatcher test; a null here makes those criteria fail.
	 */
	private Date m_lastSyncTime;
	/**
	 * Second test when choosing between duplicates, reached when either last-sync time is null or
	 * the first is not later than the second.
	 */
	private Date m_whenChangedDate;
	
	private String m_ownerEmail;
	
	
	public String getDn() {
		return m_dn;
	}
	
	public void setDn(String dn) {
		m_dn = dn;
	}
	
	public String getDeviceId() {
		return m_deviceId;
	}
	
	public void setDeviceId(String deviceId) {
		m_deviceId = deviceId;
	}
	
	public String getOs() {
		return m_os;
	}
	
	public void setOs(String os) {
		m_os = os;
	}
	
	public String getType() {
		return m_type;
	}
	
	public void setType(String type) {
		m_type = type;
	}
	
	public String getUserAgent() {
		return m_userAgent;
	}
	
	public void setUserAgent(String useragent) {
		m_userAgent = useragent;
	}
	
	public String getModel() {
		return m_model;
	}
	
	public void setModel(String model) {
		m_model = model;
	}
	
	public String getUserDisplayName() {
		return m_userDisplayName;
	}
	
	public void setUserDisplayName(String userDisplayName) {
		m_userDisplayName = userDisplayName;
	}
	
	public Date getFirstSyncDate() {
		return m_firstSyncDate;
	}
	
	public void setFirstSyncDate(Date firstSyncDate) {
		m_firstSyncDate = firstSyncDate;
	}
	
	public Date getLastSyncTime() {
		return m_lastSyncTime;
	}
	
	public void setLastSyncTime(Date lastSyncTime) {
		m_lastSyncTime = lastSyncTime;
	}
	
	public Date getWhenChangedDate() {
		return m_whenChangedDate;
	}
	
	public void setWhenChangedDate(Date whenChangedDate) {
		m_whenChangedDate = whenChangedDate;
	}

	public void setOwnerEmail(String ownerEmail) {
		m_ownerEmail = ownerEmail;
	}
	
	public String getOwnerEmail() {
		return m_ownerEmail;
	}
	
	@Override
	public String toString() {
	    // Prints the same four fields the device catalog lookup in ActiveSyncMatcher takes.
	    return String.format("%s, %s, %s, %s", getUserAgent(), getType(), getModel(), getOs());
	}
}
