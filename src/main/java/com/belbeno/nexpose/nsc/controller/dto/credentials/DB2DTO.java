package com.belbeno.nexpose.nsc.controller.dto.credentials;

/**
 * DB2 scan credentials.
 */
public class DB2DTO extends BasicCredentialsDTO implements IDBCredentialsDTO {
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
