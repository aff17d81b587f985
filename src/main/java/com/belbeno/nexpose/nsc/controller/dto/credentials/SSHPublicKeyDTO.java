package com.belbeno.nexpose.nsc.controller.dto.credentials;

/**
 * SSH public key scan credentials.
 */
public class SSHPublicKeyDTO extends BasicCredentialsDTO implements IElevationCredentialsDTO {
    private String m_permissionElevationType;
    private String m_permissionElevationUser;
    private String m_permissionElevationPassword;

    @Override
    public String getPermissionElevationType() {
        return m_permissionElevationType;
    }

    @Override
    public void setPermissionElevationType(String permissionElevationType) {
        m_permissionElevationType = permissionElevationType;
    }

    @Override
    public String getPermissionElevationUser() {
        return m_permissionElevationUser;
    }

    @Override
    public void setPermissionElevationUser(String permissionElevationUser) {
        m_permissionElevationUser = permissionElevationUser;
    }

    @Override
    public String getPermissionElevationPassword() {
        return m_permissionElevationPassword;
    }

    @Override
    public void setPermissionElevationPassword(String permissionElevationPassword) {
        m_permissionElevationPassword = permissionElevationPassword;
    }
}
