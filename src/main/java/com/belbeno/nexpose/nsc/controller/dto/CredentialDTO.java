/*
 * Plain mutable bean carrying one scan credential: the site and engine it belongs to, the service,
 * domain or database, user name and password, privilege-elevation settings, a PEM key, SNMPv3
 * authentication and privacy settings, and a port. Every value is stored as given, with no
 * validation or encryption, so secrets stay in clear text for as long as the object lives.
 */
package com.belbeno.nexpose.nsc.controller.dto;

public class CredentialDTO {
	/**
	 * Int fields default to 0, so an unset site, engine or port reads back as 0 rather than as
	 * missing.
	 */
	private int m_siteID;
	private int m_engineID;
	private String m_service;
	private String m_domain;
	private String m_database;
	private String m_userName;
	private String m_password;
	private String m_privilegeElevationUserName;
	private String m_privilegeElevationPassword;
	/**
	 * The elevation type is free text; nothing here checks it against a fixed set of values.
	 */
	private String m_privilegeElevationType;
	private String m_pemkey;
	private String m_snmpv3AuthType;
	private String m_snmpv3PrivType;
	private String m_snmpv3PrivPassword;
	private String m_dev;
	private int m_port;
	
	public String getDatabase() {
		return m_database;
	}

	public void setDatabase(String m_database) {
		// The parameter has the field's name, so the this. qualifier is what makes this assign the
		// field. Without it, the parameter would be assigned to itself and the field left
		// unchanged; the same holds for every setter whose parameter is m_-prefixed.
		this.m_database = m_database;
	}

	public String getUserName() {
		return m_userName;
	}

	public void setUserName(String m_userName) {
		this.m_userName = m_userName;
	}

	public String getPassword() {
		return m_password;
	}

	public void setPassword(String m_password) {
		this.m_password = m_password;
	}

	public String getPrivilegeElevationUserName() {
		return m_privilegeElevationUserName;
	}

	public void setPrivilegeElevationUserName(String m_privilegeElevationUserName) {
		this.m_privilegeElevationUserName = m_privilegeElevationUserName;
	}

	public String getPrivilegeElevationPassword() {
		return m_privilegeElevationPassword;
	}

	public void setPrivilegeElevationPassword(String m_privilegeElevationPassword) {
		this.m_privilegeElevationPassword = m_privilegeElevationPassword;
	}

	public String getPrivilegeElevationType() {
		return m_privilegeElevationType;
	}

	public void setPrivilegeElevationType(String m_privilegeElevationType) {
		this.m_privilegeElevationType = m_privilegeElevationType;
	}

	public String getPemkey() {
		return m_pemkey;
	}

	public void setPemkey(String m_pemkey) {
		this.m_pemkey = m_pemkey;
	}

	public String getSnmpv3AuthType() {
		return m_snmpv3AuthType;
	}

	public void setSnmpv3AuthType(String m_snmpv3AuthType) {
		this.m_snmpv3AuthType = m_snmpv3AuthType;
	}

	public String getSnmpv3PrivType() {
		return m_snmpv3PrivType;
	}

	public void setSnmpv3PrivType(String m_snmpv3PrivType) {
		this.m_snmpv3PrivType = m_snmpv3PrivType;
	}

	public String getSnmpv3PrivPassword() {
		return m_snmpv3PrivPassword;
	}

	public void setSnmpv3PrivPassword(String m_snmpv3PrivPassword) {
		this.m_snmpv3PrivPassword = m_snmpv3PrivPassword;
	}

	public String getDev() {
		return m_dev;
	}

	public void setDev(String m_dev) {
		this.m_dev = m_dev;
	}

	public int getPort() {
		return m_port;
	}

	public void setPort(int m_port) {
		this.m_port = m_port;
	}

	public int getSiteID() {
		return m_siteID;
	}

	public void setSiteID(int siteID) {
		m_siteID = siteID;
	}

	public int getEngineID() {
		return m_engineID;
	}

	public void setEngineID(int engineID) {
		m_engineID = engineID;
	}

	public String getService() {
		return m_service;
	}

	public void setService(String service) {
		m_service = service;
	}

	public String getDomain() {
		return m_domain;
	}

	public void setDomain(String domain) {
		m_domain = domain;
	}
}
