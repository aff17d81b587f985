/*
 * Gives Quartz a connection for one silo. If the current thread has registered a connection
 * through setActiveQuartzConnection, Quartz gets that one; otherwise it gets a new silo connection
 * from DBManager. Callers should pair the set with removeActiveQuartzConnection, because a
 * thread-local value outlives the call on pooled threads.
 */
package com.belbeno.nexpose.scheduler;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nexpose.datastore.DBManager;

import java.sql.Connection;
import java.sql.SQLException;

public class SiloTransactionConnectionProvider extends SiloConnectionProvider
{

  private static final ThreadLocal<Connection> ms_cachedConnection = new ThreadLocal<Connection>();

  /**
   * This field hides the parent's private one, and the override below fills it because
   * getConnection here reads it.
   */
  private SiloID m_siloID;

  public static void setActiveQuartzConnection(Connection connection)
  {
    ms_cachedConnection.set(connection);
  }

  public static void removeActiveQuartzConnection()
  {
    ms_cachedConnection.remove();
  }

  @Override
  public void setSiloID(String siloIDString)
  {
    m_siloID = new SiloID(siloIDString);
  }

  /**
   * Get the connection set for this thread, or else the Silo specific connection.
   */
  public Connection getConnection() throws SQLException
  {
    // The thread-local is static, so a registered connection is returned for every silo's provider
    // on this thread, whatever m_siloID holds.
    if (ms_cachedConnection.get() == null)
    {
      return DBManager.getSiloConnection(m_siloID);
    }
    else
    {
      return ms_cachedConnection.get();
    }
  }

  public void shutdown() throws SQLException
  {}

  public void initialize() throws SQLException
  {}
}
