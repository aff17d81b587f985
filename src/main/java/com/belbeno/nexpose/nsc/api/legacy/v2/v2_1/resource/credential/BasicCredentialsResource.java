package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.TargetCredentialsResource;

/**
 * Abstract base class of the credentials resources that sign in with a user name and a password.
 */
public abstract class BasicCredentialsResource extends TargetCredentialsResource {
	private String m_userName;
	private String m_password;

	/**
	 * @see TargetCredentialsResource#TargetCredentialsResource(String)
	 */
	public @JsonCreator BasicCredentialsResource(@JsonProperty("service") final String service) {
		super(service);
	}

	public @JsonProperty("user_name") String getUserName() {
		return m_userName;
	}

	public @JsonProperty("user_name") void setUserName(final String userName) {
		m_userName = userName;
	}

	public @JsonProperty("password") String getPassword() {
		return m_password;
	}

	public @JsonProperty("password") void setPassword(final String password) {
		m_password = password;
	}
}
