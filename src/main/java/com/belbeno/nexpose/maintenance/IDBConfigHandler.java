package com.belbeno.nexpose.maintenance;

import com.belbeno.nex.system.db.DBConfig;

import java.sql.SQLException;

/**
 * <p>
 * <b>Interface: IDBConfigHandler</b><br>
 * <p>
 * The implementing class allows the database to be reconfigured and restarted.
 *
 */
public interface IDBConfigHandler
{
    /**
     * Reconfigures the database with the current settings.
     *
     * @throws SQLException     Failure to obtain or parse the DB configuration
     */
    public void restart() throws SQLException;
    
    /**
     * Reconfigures the database using the given configuration.
     *
     * @param config        The new configuration that the database should use
     *
     * @throws SQLException  Failure to apply the DB configuration
     */
    public void restart(DBConfig config) throws SQLException;
}
