package com.belbeno.nexpose.nsc.controller.dto.credentials;

/**
 * MySQL scan credentials.
 */
public class MySqlDTO extends BasicCredentialsDTO implements IDBCredentialsDTO {
    private String m_db;

    @Override
    public String getDb() {
        return m_db;
    }

    @Override
    public void setDb(String db) {
        m_db = db;
    }
}
