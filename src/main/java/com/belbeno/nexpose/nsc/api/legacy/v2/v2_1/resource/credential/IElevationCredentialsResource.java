package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential;

/**
 * A credentials resource that carries the settings of a permission elevation (such as sudo).
 */
public interface IElevationCredentialsResource {
	String getPermissionElevationType();

	void setPermissionElevationType(String permissionElevationType);

	String getPermissionElevationUser();

	void setPermissionElevationUser(String permissionElevationUser);

	String getPermissionElevationPassword();

	void setPermissionElevationPassword(String permissionElevationPassword);

	/**
	 * @return true if no permission elevation is set
	 */
	boolean hasNone();
}
