package com.belbeno.nexpose.nsc.controller.dto.credentials;

/**
 * Scan credentials that carry the settings of a permission elevation (such as sudo).
 */
public interface IElevationCredentialsDTO {
    String getPermissionElevationType();

    void setPermissionElevationType(String permissionElevationType);

    String getPermissionElevationUser();

    void setPermissionElevationUser(String permissionElevationUser);

    String getPermissionElevationPassword();

    void setPermissionElevationPassword(String permissionElevationPassword);
}
