/*
 * Holds the permission elevation settings posted as the permissionElevation object of SSH and SSH
 * key credentials. Those classes copy the type, username and password into the account only when
 * all three are non-null.
 */
package com.belbeno.nexpose.nsc.api.credentials;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SSHPermElevationResource {

    private String m_username;
    private String m_password;
    private String m_elevationType;

    @JsonProperty("username")
    public void setUsername(String username) {
        m_username = username;
    }

    public String getUsername() {
        return m_username;
    }

    @JsonProperty("password")
    public void setPassword(String password) {
        m_password = password;
    }

    public String getPassword() {
        return m_password;
    }

    @JsonProperty("elevationType")
    public void setElevationType(String elevationType) {
        m_elevationType = elevationType;
    }

    public String getElevationType() {
        return m_elevationType;
    }

}
