/*
 * Carries an SSH credential: the basic credential properties inherited from
 * BasicCredentialsResource plus three permission elevation settings, each read and written under
 * the JSON keys permission_elevation_type, permission_elevation_user and
 * permission_elevation_password. The setters store values as given without checks, and hasNone is
 * the only method that interprets the elevation type.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Strings;
import com.belbeno.jess.credentials.ServiceCategory;

/**
 * Implementation of a credentials resource for SSH and its related protocols.
 */
public class SSHResource extends BasicCredentialsResource implements IElevationCredentialsResource {
	private String m_permissionElevationType;
	private String m_permissionElevationUser;
	private String m_permissionElevationPassword;

	/**
	 * @see BasicCredentialsResource#BasicCredentialsResource(String)
	 */
	public @JsonCreator SSHResource(@JsonProperty("service") final String service) {
		super(service);
	}

	@Override
	public @JsonProperty("permission_elevation_type") String getPermissionElevationType() {
		return m_permissionElevationType;
	}

	@Override
	public @JsonProperty("permission_elevation_type") void setPermissionElevationType(
			final String permissionElevationType) {
		m_permissionElevationType = permissionElevationType;
	}

	@Override
	public @JsonProperty("permission_elevation_user")

	void setPermissionElevationUser(final String permissionElevationUser) {
		m_permissionElevationUser = permissionElevationUser;
	}

	@Override
	public @JsonProperty("permission_elevation_user") String getPermissionElevationUser() {
		return m_permissionElevationUser;
	}

	@Override
	public @JsonProperty("permission_elevation_password")

	String getPermissionElevationPassword() {
		return m_permissionElevationPassword;
	}

	@Override
	public @JsonProperty("permission_elevation_password") void setPermissionElevationPassword(
			final String permissionElevationPassword) {
		m_permissionElevationPassword = permissionElevationPassword;
	}

	/**
	 * @return true if no permission elevation type is set or it is "NONE"
	 */
	@Override
	public boolean hasNone() {
		// The comparison is exact and case-sensitive: null or "" gives true and "NONE" gives true,
		// but "none" or " NONE" gives false and counts as a real elevation type.
		return Strings.isNullOrEmpty(m_permissionElevationType) || "NONE".equals(m_permissionElevationType);
	}

	@Override
	public String getService() {
		// The service string handed to the constructor does not change this value, so the SSH type
		// name is reported whatever was deserialized; SSHPublicKeyResource overrides this again to
		// report its own category.
		return ServiceCategory.SSH.getTypeName();
	}
}
