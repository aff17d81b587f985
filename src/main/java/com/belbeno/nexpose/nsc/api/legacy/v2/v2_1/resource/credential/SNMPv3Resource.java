package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.jess.credentials.ServiceCategory;

/**
 * SNMPv3 Credentials Resource Implementation
 *
 * A service has just a few basic properties (see BasicCredentialsResource)
 *
 */
public class SNMPv3Resource extends BasicCredentialsResource {
	/**
	 * Adds authentication and privacy settings to the basic credentials. Each is kept as a raw
	 * string and mapped to its own snake_case JSON property, and no value is checked here.
	 */
	private String m_authenticationType;
	private String m_privacyType;
	private String m_privacyPassword;

	/**
	 * @see BasicCredentialsResource#BasicCredentialsResource(String)
	 */
	public @JsonCreator SNMPv3Resource(@JsonProperty("service") final String service) {
		super(service);
	}

	/**
	 * The authentication type
	 *
	 * @return the authentication type
	 */
	public @JsonProperty("authentication_type") String getAuthenticationType() {
		return m_authenticationType;
	}

	/**
	 * Sets the authentication type
	 *
	 * @param authenticationType the authentication type
	 */
	public @JsonProperty("authentication_type") void setAuthenticationType(final String authenticationType) {
		m_authenticationType = authenticationType;
	}

	/**
	 * The privacy type
	 *
	 * @return the privacy type
	 */
	public @JsonProperty("privacy_type") String getPrivacyType() {
		return m_privacyType;
	}

	/**
	 * Sets the privacy type
	 *
	 * @param privacyType the privacy type
	 */
	public @JsonProperty("privacy_type") void setPrivacyType(final String privacyType) {
		m_privacyType = privacyType;
	}

	/**
	 * The privacy password
	 *
	 * @return the privacy password
	 */
	public @JsonProperty("privacy_password") String getPrivacyPassword() {
		return m_privacyPassword;
	}

	/**
	 * Sets the privacy password
	 *
	 * @param privacyPassword the privacy password
	 */
	public @JsonProperty("privacy_password") void setPrivacyPassword(final String privacyPassword) {
		m_privacyPassword = privacyPassword;
	}

	/**
	 * Fixed to the SNMPv3 category whatever service was passed to the constructor.
	 */
	@Override
	public String getService() {
		return ServiceCategory.SNMPV3.getTypeName();
	}
}
