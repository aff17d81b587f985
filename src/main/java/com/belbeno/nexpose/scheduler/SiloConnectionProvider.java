package com.belbeno.nexpose.scheduler;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nexpose.datastore.DBManager;

import java.sql.Connection;
import java.sql.SQLException;

import org.quartz.utils.ConnectionProvider;

/**
 * Controls the Quartz access to the silo database.
 */
public class SiloConnectionProvider implements ConnectionProvider
{
    /**
     * Null until setSiloID is called; getConnection passes it to DBManager as it is.
     */
    private SiloID m_siloID;


    /**
     * Get the Silo specific connection. 
     */
    public Connection getConnection() throws SQLException
    {
        return DBManager.getSiloConnection(m_siloID);
    }


    /**
     * No-op. 
     */
    public void shutdown() throws SQLException
    {}


    /**
     * No-op. 
     */
    public void initialize() throws SQLException
    {}


    /**
     * Sets the silo id.
     * 
     * @param siloIDString the String representation of the silo id.
     */
    public void setSiloID(String siloIDString)
    {
        // A new SiloID is built on every call, replacing any earlier value.
        m_siloID = new SiloID(siloIDString);
    }

}
