package com.belbeno.nexpose.nsc.controller.dto.credentials;

/**
 * Scan credentials that name a database.
 */
public interface IDBCredentialsDTO {
    String getDb();

    void setDb(String db);
}
