/*
 * Describes a database connection for XML. The database system, URL, user ID, password and realm
 * are required attributes, and an optional StorageProperties element holds extra key-value
 * settings. Only the annotated getters are bound, each paired with a same-named setter. Every
 * string setter rejects null or empty input. The no-argument constructor leaves all fields null,
 * while the full constructor sends each argument through its setter.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class DBConnectionConfig
{
	// xml element/attribute is named as 'dbms' but pull method is getDBMS rather than getDbms...fix this for consistency
	private String							m_dbMS;
	private String							m_dbURL;
	private DBConnectionConfigProperties	m_dbProperties;
	private String							m_userCredentialID;
	private String							m_userCredentialPassword;
	private String							m_userCredentialRealm;

	/*
	 * Default
	 */
	public DBConnectionConfig()
	{
	}

	public DBConnectionConfig(String dbMS, String dbURL, DBConnectionConfigProperties dbProperties, String userCredentialID,
			String userCredentialPassword, String userCredentialRealm)
	{
		// The setters run in this order, so the first bad argument throws and no object is
		// returned; a null dbMS fails before the URL is looked at.
		this.setDBMS(dbMS);
		this.setDBURL(dbURL);
		this.setDBProperties(dbProperties);
		this.setUserCredentialID(userCredentialID);
		this.setUserCredentialPassword(userCredentialPassword);
		this.setUserCredentialRealm(userCredentialRealm);
	}

	/**
	 * On an instance from the no-argument constructor this returns null until setDBMS is called.
	 */
	@XmlAttribute(name = "dbms", required = true)
	public String getDBMS()
	{
		return m_dbMS;
	}

	public void setDBMS(String ms)
	{
		if (ms == null || ms.isEmpty())
			throw new IllegalArgumentException("The db management system cannot be null or empty.");

		m_dbMS = ms;
	}

	@XmlAttribute(name = "url", required = true)
	public String getDBURL()
	{
		return m_dbURL;
	}

	public void setDBURL(String dbURL)
	{
		// TODO N.B.: this check is insufficient for URL's...
		if (dbURL == null || dbURL.isEmpty())
			throw new IllegalArgumentException("The db URL must be specified.");

		m_dbURL = dbURL;
	}

	@XmlElement(name = "StorageProperties")
	public DBConnectionConfigProperties getDBProperties()
	{
		return m_dbProperties;
	}

	public void setDBProperties(DBConnectionConfigProperties dbProperties)
	{
		// Unlike the string setters this accepts null, and with a null value JAXB leaves the
		// StorageProperties element out of the output.
		m_dbProperties = dbProperties;
	}

	@XmlAttribute(name = "user-id", required = true)
	public String getUserCredentialID()
	{
		return m_userCredentialID;
	}

	public void setUserCredentialID(String userID)
	{
		if (userID == null || userID.isEmpty())
			throw new IllegalArgumentException("The user name credential cannot be null or empty.");

		m_userCredentialID = userID;
	}

	@XmlAttribute(name = "user-password", required = true)
	public String getUserCredentialPassword()
	{
		return m_userCredentialPassword;
	}

	public void setUserCredentialPassword(String password)
	{
		if (password == null || password.isEmpty())
			throw new IllegalArgumentException("The user password credential cannot be null or empty.");

		m_userCredentialPassword = password;
	}

	@XmlAttribute(name = "user-realm", required = true)
	public String getUserCredentialRealm()
	{
		return m_userCredentialRealm;
	}

	public void setUserCredentialRealm(String realm)
	{
		if (realm == null || realm.isEmpty())
			throw new IllegalArgumentException("The authentication realm credential cannot be null or empty.");

		m_userCredentialRealm = realm;
	}
}
