package com.belbeno.nexpose.license;

import com.belbeno.nex.nsc.silo.Silo;

import java.sql.SQLException;

/**
 * A licence that decides whether a silo may be saved.
 */
public interface ISiloLicense
{
    /**
     * @return true if the licence permits the silo to be created or changed as given.
     * @throws SQLException if the silo's current use cannot be read.
     */
    boolean permitSiloSave(Silo silo) throws SQLException;
}
