/*
 * Recovery task that builds a database connection configuration from its string parameters, can
 * test it by opening a connection, and writes it into the console configuration file.
 * getTargetDBConfig is the single place that turns parameters into a DBConfig, so saving and
 * testing follow the same rules. testDbConnection stores the parameters it is given, so a later
 * performTask, which calls saveConfig, saves what was tested. The task is not automatic, and
 * cancelling only changes its status unless the configuration has already been saved.
 */
package com.belbeno.nexpose.nsc.maintenance;

import com.belbeno.auth.EncryptedCredentials;
import com.belbeno.auth.UserCredentials;
import com.belbeno.db.postgres.Postgres;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.system.db.DBConfig;
import com.belbeno.nex.system.db.PostgresDB;
import com.belbeno.nexpose.datastore.DBManager;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.NSCConfig;

import java.io.File;
import java.security.GeneralSecurityException;
import java.sql.Connection;

/**
 * Recovery task that reconfigures the database connection.
 */
public class DBConfigTask extends BaseRecoveryTask {

  /**
   * Console root; the saved file is conf/nsc.xml and the database directory is nxpgsql, both under
   * it.
   */
  private final File m_rootDir;
  /**
   * Set only when a cancel is refused and null otherwise; read through cancelMsg.
   */
  private String m_cancelMsg;

  public DBConfigTask(File rootDir, String causeMsg, Exception cause) {
    super(causeMsg, cause);
    m_rootDir = rootDir;
    m_type = "recovery";
    m_name = "DBConfig";
    m_desc = "Reconfigure database connection.";
    m_bootmode = "maintenance";
    m_priority = 20;
    m_status = 1;
    m_isAutomatic = false;
  }

  /**
   * Perfroms the task.
   */
  @Override
  public boolean performTask() {
    setCurrentStatus(IMaintenanceTask.STATUS_RUNNING, "Saving db configuration");
    boolean classAvailable = saveConfig();
    return classAvailable;
  }

  /**
   * Cancelling does not stop any running work: it refuses once the status is SUCCESS and otherwise
   * just marks the task CANCELLED.
   */
  @Override
  public boolean cancelTask() {
    if (m_status == IMaintenanceTask.STATUS_SUCCESS) {
      m_cancelMsg = "Task cannot be cancelled. Database configuration is already saved.";
      return false;
    } else {
      setCurrentStatus(IMaintenanceTask.STATUS_CANCELLED, "Cancelled by admin.");
      return true;
    }
  }

  public String cancelMsg() {
    return m_cancelMsg;
  }

  /**
   * Returns false with a FAILED status if the configuration cannot be built or saved, and true
   * with SUCCESS after nsc.xml is written. Only GeneralSecurityException is caught around the
   * build step, so the RuntimeException for a missing dbms or a NumberFormatException from a bad
   * port propagates to the caller.
   */
  public boolean saveConfig() {
    NSCConfig config = NSC.getConfig();

    DBConfig dbConfig = null;
    try {
      dbConfig = getTargetDBConfig();
    } catch (GeneralSecurityException e) {
      LoggerConstants.DEFAULT_LOGGER.error(e.getMessage(), e);
      setCurrentStatus(IMaintenanceTask.STATUS_FAILED, "An error occured while creating DB configuration: " + e.getMessage());
      return false;
    }

    try {
      // The in-memory console config is updated before the write, so it holds the new settings
      // even if saving the file fails.
      config.setDBConfig(dbConfig);
      NSC.saveConfig(config, new File(new File(m_rootDir, "conf"), "nsc.xml"));
    } catch (Throwable e) {  //NOPMD
      LoggerConstants.DEFAULT_LOGGER.error("An error occured while saving new database configuration", e);
      setCurrentStatus(IMaintenanceTask.STATUS_FAILED, "An error occured while saving new database configuration: " + e.getMessage());
      return false;
    }

    setCurrentStatus(IMaintenanceTask.STATUS_SUCCESS, "Database configuration changed.");
    return true;
  }

  /**
   * The arguments overwrite the stored parameters and stay there after the test. A non-empty
   * credentials parameter left from earlier still takes precedence over the username and password
   * passed here.
   */
  public boolean testDbConnection(String dbms, String host, String port, String dbName, String username, String password) {
        setCurrentStatus(IMaintenanceTask.STATUS_RUNNING, "Checking target database connection.");
        setParam("dbms", dbms);
        setParam("host", host);
        setParam("port", port);
        setParam("database", dbName);
        setParam("username", username);
        setParam("password", password);
        return testConfiguration(false);
  }

  public DBConfig getTargetDBConfig() throws GeneralSecurityException {
      String dbms = getParam("dbms");
      String host = getParam("host");
      String port = getParam("port");
      String dbName = getParam("database");
      String username = getParam("username");
      String password = getParam("password");
      String credentials = getParam("credentials");
      
      // dbms must be present but is not otherwise used; the URL is always composed for Postgres.
      if(dbms == null || dbms.length() == 0 ) {
          throw new RuntimeException("Invalid or missing dbms param");
      }
      
      
    // port must be a decimal integer; null or text such as "abc" throws NumberFormatException.
    DBConfig dbConfig = new DBConfig(Postgres.composeDbUrl(host, Integer.parseInt(port), dbName));
        
    // Encrypted credentials take precedence over a plain username and password. A username without
    // a password sets only the user property and no credentials.
    if (credentials != null && !credentials.isEmpty()) {
      final UserCredentials creds = (UserCredentials)NSC.decrypt(new EncryptedCredentials(credentials));
      dbConfig.setCredentials(creds.getUserId(), creds.getPassword());
      dbConfig.setProperty("user", creds.getUserId());
      dbConfig.setProperty("password", creds.getPassword());
    } else if (username != null && username.length() != 0) {
        dbConfig.setProperty("user", username);
        if (password != null && password.length() != 0) {
            dbConfig.setProperty("password", password);
            dbConfig.setCredentials(username, password);
        }
    }        
    return dbConfig;
  }

  /**
   * With checkEmpty set, the target must contain no tables at all, otherwise the check fails.
   */
  public boolean testConfiguration(boolean checkEmpty) {
    setCurrentStatus(IMaintenanceTask.STATUS_RUNNING, "Checking target database configuration.");
   
    File dbDir = new File(m_rootDir, "nxpgsql");

    // Get the target database configuration.
    DBConfig targetConfig = null;
    try {
      targetConfig = getTargetDBConfig();
    } catch (GeneralSecurityException e) {
      LoggerConstants.DEFAULT_LOGGER.error("An error occured while creating DB configuration.", e);
      setCurrentStatus(IMaintenanceTask.STATUS_FAILED, "An error occured while creating DB configuration: " + e.getMessage());
    } 
    // Check the dbms config
    PostgresDB targetDb = null;
    Connection conn = null;
    try {
      targetDb = DBManager.getDB(targetConfig, dbDir);
      setCurrentStatus(IMaintenanceTask.STATUS_RUNNING, "Connecting to nexpose db on postgresql");
      // Opening a connection is the test itself. On success the method returns true but leaves the
      // status at RUNNING, with no SUCCESS set.
      conn = targetDb.getConnection();
      if (checkEmpty) {
        String[] tables = targetDb.getTableNames(conn);
        if (tables.length > 0) {
          setCurrentStatus(IMaintenanceTask.STATUS_FAILED, "The target database already has tables defined." +
          " Please make sure that the target database is clean.");
          return false;
        }
      }
    } catch (Throwable e) {  //NOPMD
      LoggerConstants.DEFAULT_LOGGER.error("An error occured while connecting to postgresql db.", e);
      setCurrentStatus(IMaintenanceTask.STATUS_FAILED, "An error occured while connecting to postgresql db : " + e.getMessage());
      return false;
    } finally {
            
            // The connection is closed even after the early return from a failed empty check, and
            // a close error is only logged at info level.
            if (conn != null) {
                try {
                    conn.close();
                } catch (Throwable e) {  //NOPMD
                    LoggerConstants.DEFAULT_LOGGER.info("Failed to free SQL resources.", e);
                }
            }
        }
      return true;
  }

}
