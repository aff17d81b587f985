package com.belbeno.nexpose.nsc.controller.dto.credentials;

/**
 * Scan credentials that sign in with a user name and a password.
 */
public abstract class BasicCredentialsDTO extends TargetCredentialsDTO {
    protected String m_userName;

    public String getUserName() {
        return m_userName;
    }

    public void setUserName(String userName) {
        m_userName = userName;
    }
}
