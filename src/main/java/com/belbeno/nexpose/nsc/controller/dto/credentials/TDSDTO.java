package com.belbeno.nexpose.nsc.controller.dto.credentials;

/**
 * TDS scan credentials.
 */
public abstract class TDSDTO extends BasicCredentialsDTO implements IDomainCredentialsDTO, IDBCredentialsDTO {
    private String m_domain;
    private String m_db;
    private boolean m_useWindowsAuth;

    @Override
    public String getDomain() {
        return m_domain;
    }

    @Override
    public void setDomain(String domain) {
        m_domain = domain;
    }

    @Override
    public String getDb() {
        return m_db;
    }

    @Override
    public void setDb(String db) {
        m_db = db;
    }

    public boolean getUseWindowsAuth() {
        return m_useWindowsAuth;
    }

    public void setUseWindowsAuth(boolean useWindowsAuth) {
        m_useWindowsAuth = useWindowsAuth;
    }
}
