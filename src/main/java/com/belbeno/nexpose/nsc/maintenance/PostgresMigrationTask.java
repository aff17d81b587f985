package com.belbeno.nexpose.nsc.maintenance;

import com.belbeno.db.postgres.AuthMethod;
import com.belbeno.io.IOTools;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.system.db.DBConfig;
import com.belbeno.nex.system.db.PostgresDB;
import com.belbeno.nexpose.datastore.DBManager;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.util.PostgresInstaller;
import com.belbeno.os.IOSProvider;
import com.belbeno.os.OSException;
import com.belbeno.os.OSUtils;
import com.belbeno.os.win32.OSProvider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * The general run work flow of the postgres migration is as follows:
 * <li>Qualify that the migration can occur
 * <li>Install target version of Postgres to a temporary directory
 * <li>Prepare both databases for the transfer
 * <li>Transfer the data
 * <li>Post transfer steps are performed
 * <li>The new database is moved onto the port of the old database
 * <li>Swap directories, restoring the old directory if the swap fails
 * <li>Tear down the new database and restart the server
 */
public class PostgresMigrationTask extends BaseMaintenanceTask implements IPostgresMigrator {
	private static final String PG_BIN = "pgbin";
	private static final String PG_VERSION = "pgversion";
	private static final String NXPGSQL_TEMP_PORT = "5432";
	private static final String NXPGSQL_TEMP_DBMS = "//127.0.0.1:" + NXPGSQL_TEMP_PORT + "/nexpose";
	private static final String NXPGSQL_SERVICE = "nxpgsql-temp";
	private final File m_packages;
	private File m_bin;
	private final File m_rootDir;
	private String m_pgVersion;
	private final String m_productName;
	private static Thread ms_runThread;
	private final static String POSTGRES_MIGRATION = "PostgresMigration";
	private final static String BOOT_MODE_MAINTENANCE = "maintenance";
	//Resource bundle to contain the description of the task. This makes it translatable.
	private static ResourceBundle ms_resource = ResourceBundle.getBundle(PostgresMigrationTask.class.getName());
	/**
	 * This is loaded when the class initialises. A missing key fails class loading, not task
	 * construction.
	 */
	private static String ms_migrationDesc = ms_resource.getString("migrationDesc");
    private String m_sourcePgVersion;
    private static final long SLEEP_DURATION = 5000;

    public PostgresMigrationTask(File p_rootDir) {
		m_type = POSTGRES_MIGRATION;
		m_name = POSTGRES_MIGRATION;
		m_desc = ms_migrationDesc;
		m_bootmode = BOOT_MODE_MAINTENANCE;
		m_priority = 50;
		m_status = 1;

		m_rootDir = p_rootDir;
		// Packages live in <root parent>/shared/packages, next to the root directory rather than
		// inside it.
		m_packages = new File(new File(m_rootDir.getParentFile(), "shared"),  "packages");
		m_productName = NSC.getOEMConfig().getProductName();
	}

    @Override
    public void migrate(PostgresDB p_postgresDb) throws MigrationException {
    	if(p_postgresDb == null) {
    		throw new IllegalArgumentException("A database to upgrade must be specified.");
    	}

        // This must be set before getTransferUpgrade, because the transferer is built with the
        // source version.
        m_sourcePgVersion = parseDBVersion(p_postgresDb.getDBVersion());
        if(null == m_sourcePgVersion) {
            throw new MigrationException("Parsed a null database version from the database.");
        }
        // This also fills m_pgVersion and m_bin, which qualify and installTargetDB read. Keep it
        // ahead of them.
        IPostgresTranferer transferUpgrade = getTransferUpgrade();

        File tempDatabaseDirectory = getTempDatabaseDirectory();

        // This deletes leftovers from an earlier attempt before the temporary database object is
        // built on that path.
        try {//Remove any failed previous upgrade attempts
            if(tempDatabaseDirectory.exists()) {
            	long timestamp = System.currentTimeMillis();
            	LoggerConstants.DEFAULT_LOGGER.info("Removing previous upgrade attempt located at {}.", tempDatabaseDirectory);
                FileUtils.deleteDirectory(tempDatabaseDirectory);
            	LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Completed removal of previous upgrade attempt.", new String[]{LogUtils.withTime(timestamp)}));
            }
        } catch (IOException e) {
            throw new MigrationException("Failed to remove directory left over from previous upgrade attempt.", e);
        }

        // Compile temp database configuration
    	DBConfig tempDbConfig = getNewDBConfig(p_postgresDb);
    	PostgresDB tempPgDb;//the new database, installed into the temporary directory

		try {
			tempPgDb = new PostgresDB(tempDatabaseDirectory, tempDbConfig, NXPGSQL_SERVICE);
		} catch (SQLException e) {
			throw new MigrationException(e);
		}

		qualify(p_postgresDb, tempPgDb);
		try {
	        installTargetDB(m_bin, p_postgresDb, tempPgDb);

	        preTransfer(p_postgresDb, tempPgDb);

			transferUpgrade.transfer(p_postgresDb, tempPgDb);

			postTransfer(p_postgresDb, tempPgDb);

			changePort(p_postgresDb, tempPgDb);

			swapDatabases(p_postgresDb, tempPgDb);
		} finally {
			tearDown(p_postgresDb, tempPgDb);
		}
	}

	@Override
	public boolean performTask() {
		// ms_runThread is static, so at most one migration runs per class at a time. A second call
		// while one runs returns false without touching the database. The finally block below
		// always clears the reference, so a later run can start again.
		synchronized(PostgresMigrationTask.class) {
			if(ms_runThread != null) {
				return false;
			}
			ms_runThread = Thread.currentThread();
		}
		PostgresDB pgDb = DBManager.getDB();

		boolean isMigrated = false;
		try {
			migrate(pgDb);
			isMigrated = true;
			setCurrentStatus(6, formatString(getResourceString("completeMigration"), m_pgVersion));
			setCurrentStatus(6, formatString(getResourceString("restartServer"), m_productName, m_productName));
			// The server is restarted only after a successful migration. On failure it is left as
			// is, and the user is told to start it again.
			Thread.sleep(SLEEP_DURATION); //Pause before restarting the server
			NSC.restartServer();
		} catch (Throwable t) {
			LoggerConstants.DEFAULT_LOGGER.error("Postgres migration failed due to an exception", t);
			// m_pgVersion is still null here if the failure happened before getTransferUpgrade
			// ran.
			setCurrentStatus(6, "Postgres migration to " + m_pgVersion + " failed: " + t.getMessage() + ", Start " + m_productName + " and try again to complete the migration.");
		} finally {
			synchronized (PostgresMigrationTask.class) {
				// Only the shared reference is cleared here. The interrupt that cancelTask sets is
				// just logged, and migrate does not act on it partway through.
				if(ms_runThread.isInterrupted()) {
					LoggerConstants.DEFAULT_LOGGER.info("Postgres Migration thread was interrupted after completion, ignoring.");
				}
				ms_runThread = null;
			}
		}
		return isMigrated;
	}

    @Override
	public boolean cancelTask() {
    	// Status 3 is treated as finished, so a completed migration cannot be cancelled.
    	if(m_status == 3) {
    		LoggerConstants.DEFAULT_LOGGER.info("Task cannot be cancelled. Database migration is already complete.");
    		return false;
    	}

    	// When a migration thread is running, it is only interrupted and true is returned. Status
    	// 5 is set only when nothing is running, and that path returns false.
    	synchronized (PostgresMigrationTask.class) {
	    	if(ms_runThread != null) {
				ms_runThread.interrupt();
				return true;
	    	}
		}
    	setCurrentStatus(5, "Database migration has been cancelled.");

		return false;
	}

    /**
     * Returns the correct upgrader based on the specified m_pgVersion
     * property.
     * @return The proper upgrader.
     * @throws MigrationException If the binaries or version are missing or the version is not supported.
     */
    private IPostgresTranferer getTransferUpgrade() throws MigrationException {
    	m_pgVersion = m_params.get(PG_VERSION);
		String pgExeDir = m_params.get(PG_BIN);
		if (pgExeDir == null || pgExeDir.isEmpty()) {
			throw new MigrationException("The postgres binaries " + pgExeDir + " cannot be null or empty");
		}
		// pgbin is resolved under <root parent>/shared/packages and must be a regular file, not a
		// directory.
		m_bin = new File(m_packages, pgExeDir);
		if(!m_bin.isFile()){
			throw new MigrationException(m_bin.getAbsolutePath() + " is not a file or does not exist");
		}
		if (m_pgVersion == null) {
			throw new MigrationException("No postgres version was specified to be upgraded");
		} else if (m_pgVersion.equals("PostgreSQL 9.4.1")) {
			return new PGUpgradeTransferer(this, ms_resource, m_sourcePgVersion, m_pgVersion);
		} else {
			throw new MigrationException("Version " + m_pgVersion + " is not a supported version");
		}
	}

	private void tearDown(PostgresDB p_oldPgDb, PostgresDB p_newPgDb) throws MigrationException {
		setCurrentStatus(2, formatString(getResourceString("tearDownDB"), m_productName));
		try {
			p_newPgDb.shutdownDBSystem();
		} catch (Exception e) {//If SQL fails, ignore the error as we only want the OS process down
			LoggerConstants.DEFAULT_LOGGER.error("Failed to shut down the new database", e);
		}
	}

	private File getTempDatabaseDirectory() {
		return new File(m_rootDir, NXPGSQL_SERVICE);
	}

	private void swapDatabases(PostgresDB p_oldPgDb, PostgresDB p_newPgDb) throws MigrationException {
    	//Move the directory of the old database out of the way to
    	// nxpgsql-backup-<dd-MM-yyyy-HH-mm> next to it, then move the new one into its place.
    	File oldDbRootDirectory = null;
    	File oldDbRootBackupDirectory = null;
        try {
	    	setCurrentStatus(2, formatString(getResourceString("shutdownDB"), m_productName, m_pgVersion));

			oldDbRootDirectory = p_oldPgDb.getRootDirectory();
			// The name has minute precision. Two swaps within the same minute produce the same
			// backup directory name.
			String backupDirectoryBaseName = "nxpgsql-backup" + new SimpleDateFormat("-dd-MM-yyyy-HH-mm").format(new Date());
			oldDbRootBackupDirectory = new File(oldDbRootDirectory.getParentFile(), backupDirectoryBaseName);
			//Move away the old database directory
			setCurrentStatus(2, formatString(getResourceString("moveDB"), m_productName, oldDbRootDirectory.getAbsolutePath(), oldDbRootBackupDirectory.getAbsolutePath()));
			p_oldPgDb.moveRootDirectory(oldDbRootBackupDirectory);

			//Move the new directory to the old
	    	setCurrentStatus(2, formatString(getResourceString("moveDB"), m_productName, p_newPgDb.getRootDirectory().getAbsolutePath(), oldDbRootDirectory.getAbsolutePath()));
			p_newPgDb.moveRootDirectory(oldDbRootDirectory);

			setCurrentStatus(2, formatString(getResourceString("finishSwapDB"), m_productName));
		} catch (IOException | SQLException e) {
			// The old database may have been moved away without the new one taking its place
			try {
				// The old directory is restored only when the first move happened and the second
				// did not, that is, the original path is gone and the backup is present. If the
				// restore itself fails, its IOException becomes the cause.
				if((oldDbRootDirectory != null && !oldDbRootDirectory.exists()) && (oldDbRootBackupDirectory != null && oldDbRootBackupDirectory.exists())) {//We moved the old but didn't move the new, re-move the old
					FileUtils.moveDirectory(oldDbRootBackupDirectory, oldDbRootDirectory);
				}
			} catch (IOException e1) {
				throw new MigrationException("Failed to rename database directories and restoration of previous directories failed.", e1);
			}
			throw new MigrationException("Failed to rename database directories.", e);
		}
    }

	/**
    * Copies postgresql.conf to the new database and moves the new database onto the port of the old one.
    * @throws MigrationException
    */
    private void changePort(PostgresDB p_oldPgDb, PostgresDB p_newPgDb) throws MigrationException {
       // copy the postgresql.conf from the old database to the new database
        try {
    		File oldDataDirectory = p_oldPgDb.getDataDirectory();
			File oldPostgreSQLConfFile = new File(oldDataDirectory, "postgresql.conf");
			File newDataDirectory = p_newPgDb.getDataDirectory();
			File newPostgreSQLConfFile = new File(newDataDirectory, "postgresql.conf");
			// The old settings are carried over before the port change, so the new server starts
			// with the old configuration. Zero bytes written counts as failure.
			long bytesWritten = IOTools.copyFile(oldPostgreSQLConfFile, newPostgreSQLConfFile, true);
			if(bytesWritten <= 0) {
				throw new MigrationException("Failed to copy previous postgresql.conf to the new database data directory. No data was written.");
			}
		} catch (IOException e) {
			throw new MigrationException("Failed to copy previous postgresql.conf to the new database data directory.", e);
		}

    	//Start the old database to read its port
        try {
			// The old server is started only to read its configured port. It is then stopped, so
			// the two servers never hold the same port at once.
			p_oldPgDb.startupDBSystem();

	    	int oldPort = p_oldPgDb.getDBPort();

	        p_oldPgDb.stopDBService();

	        //Change the database port
	        String absolutePath = p_newPgDb.getRootDirectory().getAbsolutePath();
			// Ports are passed as strings because MessageFormat applies locale grouping to
			// numbers. For example, 5432 would show as "5,432" in an English locale.
			setCurrentStatus(2, formatString(getResourceString("changePort"), m_productName, NXPGSQL_TEMP_PORT, String.valueOf(oldPort)));
	        p_newPgDb.changePort(oldPort);

	        //Start up the new database and ensure it's still running and using the new port
	        p_newPgDb.startupDBSystem();
	        if(!p_newPgDb.exists()) {
	        	throw new MigrationException("Database " + absolutePath + " could not be restarted after port change");
	        }

	        // The new server is restarted and its port read back to confirm the change survived a
	        // restart. It is stopped before the comparison, so a mismatch does not leave it
	        // running.
	        int newPort = p_newPgDb.getDBPort();
	        p_newPgDb.stopDBService();

	        if(newPort != oldPort) {
	        	throw new MigrationException("Database " + absolutePath + " has port value of " + newPort + ", expected " + oldPort);
	        }

			setCurrentStatus(2, formatString(getResourceString("runningPort"), m_pgVersion, String.valueOf(oldPort)));
			setCurrentStatus(2, formatString(getResourceString("finishChangePort"), m_productName, NXPGSQL_TEMP_PORT, String.valueOf(oldPort)));
		} catch (IOException | SQLException | OSException e) {
			throw new MigrationException("Error while changing the DB ports.", e);
		}
	}

	private void postTransfer(PostgresDB p_oldPgDb, PostgresDB p_newPgDb) throws MigrationException {
    	try {
    		// This undoes the TRUST setting made in preTransfer. Each start and stop that follows
    		// checks that the server still comes up with the changed method.
    		setCurrentStatus(2, formatString(getResourceString("changeOldDatabaseAuthMethod"), AuthMethod.MD5.name()));
			p_oldPgDb.changeLocalAuthMethod(AuthMethod.MD5);

			setCurrentStatus(2, formatString(getResourceString("oldDatabaseSanityCheck")));
			p_oldPgDb.startupDBSystem();
			setCurrentStatus(2, formatString(getResourceString("oldDatabaseSanityCheckEnd")));
	    	p_oldPgDb.stopDBService();
    	} catch (SQLException | OSException | IOException e) {
			throw new MigrationException("Failed to stop the old database service.", e);
		}

    	try {
        	long analyzeStart = System.currentTimeMillis();
        	setCurrentStatus(2, formatString(getResourceString("analyzeDatabase")));
        	p_newPgDb.startupDBSystem();
        	// The new server is shut down after analysing so that its authentication method can be
        	// changed while it is offline.
        	p_newPgDb.vacuumDBAnalyzeInStages();
        	p_newPgDb.shutdownDB();
        	setCurrentStatus(2, formatString(getResourceString("analyzeDatabaseComplete"), LogUtils.withTime(analyzeStart)));

        	setCurrentStatus(2, formatString(getResourceString("changeNewDatabaseAuthMethod"), AuthMethod.MD5.name()));
			p_newPgDb.changeLocalAuthMethod(AuthMethod.MD5);

			setCurrentStatus(2, formatString(getResourceString("newDatabaseSanityCheck")));
			p_newPgDb.startupDBSystem();
			// This needs the new server running, and it runs after MD5 is back in place.
			restoreSiloRolePrivileges(p_newPgDb);
	        setCurrentStatus(2, formatString(getResourceString("newDatabaseSanityCheckEnd")));
        	p_newPgDb.stopDBService();
		} catch (SQLException | OSException | InterruptedException | IOException e) {
			throw new MigrationException("Failed to stop the new database service.", e);
		}
    }

    private void restoreSiloRolePrivileges(PostgresDB p_newPgDb) throws SQLException, IOException, OSException {
    	File sqlFile = new File(m_rootDir.getParentFile(), "shared/sql/postgresql/reporting_data_model_permissions.sql");
		// The file is decoded with the platform default charset. The whole script is then sent as
		// one statement.
		String sql = new String(IOTools.readIntoMemory(sqlFile));

		try (Connection connection = p_newPgDb.getConnection();
		     Statement statement = connection.createStatement()) {
        setCurrentStatus(2, formatString(getResourceString("restorePrivilegeSettings")));
        statement.executeUpdate(sql);
		}
    }

    private void preTransfer(PostgresDB p_oldPgDb, final PostgresDB p_newPgDb) throws MigrationException {
    	//On windows, grant the current user full access to the install path.
        try {
			// Only the Windows provider is matched here; other platforms skip the rights change.
			if(OSUtils.getOSProvider() instanceof OSProvider) {//If windows
				String currentUserName = OSUtils.getCurrentUserName();
				File installPath = p_oldPgDb.getRootDirectory();
        		LoggerConstants.DEFAULT_LOGGER.info("Recursively adding access rights of " + installPath + " to " + currentUserName);
				// 2032127 is the full file access mask
				((OSProvider) OSUtils.getOSProvider()).insertUserRights(installPath, currentUserName, 2032127, OSProvider.TraverseType.RECURSIVE_FORWARD);
			}
		} catch (IOException | OSException e) {
			throw new MigrationException("Failed to change access rights of install path to the current running user.", e);
		}

    	try {
    		setCurrentStatus(2, formatString(getResourceString("changeOldDatabaseAuthMethod"), AuthMethod.TRUST.name()));
			// Both servers are switched to TRUST before the transfer. Each is started once to
			// prove it still starts with the change, then stopped.
			p_oldPgDb.changeLocalAuthMethod(AuthMethod.TRUST);

			setCurrentStatus(2, formatString(getResourceString("oldDatabaseSanityCheck")));
			p_oldPgDb.startupDBSystem();
			setCurrentStatus(2, formatString(getResourceString("oldDatabaseSanityCheckEnd")));
	    	p_oldPgDb.stopDBService();
    	} catch (SQLException | OSException | IOException e) {
			throw new MigrationException("Failed to set the old database service to TRUST.", e);
		}

    	try {
    		setCurrentStatus(2, formatString(getResourceString("changeNewDatabaseAuthMethod"), AuthMethod.TRUST.name()));
			p_newPgDb.changeLocalAuthMethod(AuthMethod.TRUST);

			setCurrentStatus(2, formatString(getResourceString("newDatabaseSanityCheck")));
			p_newPgDb.startupDBSystem();
			setCurrentStatus(2, formatString(getResourceString("newDatabaseSanityCheckEnd")));
	    	p_newPgDb.stopDBService();
    	} catch (SQLException | OSException | IOException e) {
			throw new MigrationException("Failed to set the new database service to TRUST.", e);
		}
    }

    private void qualify(PostgresDB p_postgresDb, PostgresDB p_newPgDb) throws MigrationException {
        try {
        	setCurrentStatus(2, formatString(getResourceString("startCheckCurrentVersion"), m_productName));

			String postgresVersion = p_postgresDb.getDBVersion();
			// This is a substring test against the full server version text, so a server already
			// on the target release aborts the migration.
			if(postgresVersion.contains(m_pgVersion)) {
				throw new MigrationException("Postgres is already running on " + m_pgVersion);
			}
			setCurrentStatus(2, formatString(getResourceString("finishCheckCurrentVersion"), m_productName));

			File dbDirectory = p_newPgDb.getRootDirectory();
        	if(dbDirectory.exists()) {//If the directory exists rather than failing we should try to delete the artifacts.
        		setCurrentStatus(2, formatString(getResourceString("cleanArtifacts"), m_productName));

				// Failures are ignored here; the goal is only that no process holds the directory
				// before it is deleted.
				try {
					p_newPgDb.shutdownDBSystem();
				} catch (Exception e) {//If SQL fails, ignore the error as we only want the OS process down
				}

            	IOTools.deleteDirectory(dbDirectory);
            }

        	setCurrentStatus(2, formatString(getResourceString("startQualify"), m_productName));

        	// The old server must be reachable, because the transfer reads from it.
        	if(!p_postgresDb.exists()){
        		throw new MigrationException("The database to be upgraded from is not online, database must exist");
        	}

        	setCurrentStatus(2, formatString(getResourceString("finishQualify"), m_productName));
		} catch (SQLException | IOException e) {
			throw new MigrationException("Error while qualifying the database", e);
		}
	}

    /**
     * Estimation of the migration time is not supported.
     * @param p_progress The progress between 0 and 1.
     * @param p_timeElapsed The time that the task has been running.
     * @return Always -1.
     */
    public static long getEstimatedMigrationTime(float p_progress, long p_timeElapsed) {
		return -1;
	}

	public static String parseDBVersion(final String p_dbVersion) {
    	if(p_dbVersion == null) {
    		throw new IllegalArgumentException("DB version cannot be null.");
    	}
    	// Each version component must be a single digit. For example, "PostgreSQL 9.4.1 on
    	// x86_64..." gives "PostgreSQL 9.4.1", while "PostgreSQL 10.1" does not match and is
    	// returned unchanged.
    	Pattern pgVersionPattern = Pattern.compile("(PostgreSQL [0-9]\\.[0-9]\\.[0-9]).*");
        Matcher pgVersionMatcher = pgVersionPattern.matcher(p_dbVersion);
        if (pgVersionMatcher.matches()) {
            return pgVersionMatcher.group(1);
        }
    	return p_dbVersion;
    }

    public static String getResourceString(String p_key) {
		return ms_resource.getString(p_key);
	}

    private void installTargetDB(File p_bin, PostgresDB p_oldPgDb, PostgresDB p_newPgDb)
            throws MigrationException {

		try {
			IOSProvider os = OSUtils.getOSProvider();
			// The prerequisite package is installed only on Windows when os.arch is not "amd64".
			// The /q switch runs it without a dialog.
			boolean isWin64 = System.getProperty("os.arch").equals("amd64");
			if (os instanceof OSProvider && !isWin64) {//Install windows prerequisites for 32 bit windows
				setCurrentStatus(2, formatString(getResourceString("startInstallWinPrerequisites"), m_productName));
				String winPrerequisites = new File(m_packages, "vcredist_x86").getAbsolutePath() + " /q" ;
				Process winPreProcess = null;
				try {
					winPreProcess = Runtime.getRuntime().exec(winPrerequisites);
					winPreProcess.waitFor();
					int exitValue = winPreProcess.exitValue();
					if (exitValue != 0) {
						throw new MigrationException("Error: Cannot install Postgres prerequisites for windows: " + exitValue);
					}
					setCurrentStatus(2, formatString(getResourceString("finishInstallWinPrerequisites"), m_productName));
				} catch (InterruptedException e) {
					// The installer process is destroyed on interrupt so it does not outlive the
					// migration.
					winPreProcess.destroy();
					LoggerConstants.DEFAULT_LOGGER.error("Cannot install Postgres prerequisites for windows: interrupted");
					throw new MigrationException("Error: Cannot install Postgres prerequisites for windows: " + e);
				}
		    }
        	setCurrentStatus(2, formatString(getResourceString("startInstallDB"), m_productName, m_pgVersion, p_newPgDb.getRootDirectory().getAbsolutePath(), p_bin.getAbsolutePath()));

			File daemonScriptDest = Paths.get(m_rootDir.getParentFile().getAbsolutePath(), "shared", "packages", "nxpgsql").toFile();
			// The script is copied only when the old database has one. The installer still
			// receives the destination path either way.
			if(p_oldPgDb.getDaemonScript() != null) {
				long bytesWritten = IOTools.copyFile(p_oldPgDb.getDaemonScript(), daemonScriptDest, true);
				if(bytesWritten <= 0) {
					throw new MigrationException("Failed to copy the daemon script to the shared packages directory.");
				}
			}

			PostgresInstaller installer = PostgresInstaller.createInstaller(p_newPgDb.getRootDirectory(), p_bin, daemonScriptDest, "nxpgsql", p_newPgDb.getConfig().getUserPassword(), null);
			// On Linux and macOS no new OS user is created and permissions are set. On Windows no
			// system service is installed for the temporary server.
			if (os instanceof com.belbeno.os.linux.OSProvider || os instanceof com.belbeno.os.macosx.OSProvider) {
				installer.setCreateUser(false);
				installer.setPerms(true);
		    }
			if (os instanceof OSProvider) {
				installer.setInstallSystemService(false);
		    }
		    installer.run();

			setCurrentStatus(2, formatString(getResourceString("finishInstallDB"), m_productName, m_pgVersion));
		} catch (OSException | IOException | InterruptedException e) {
			throw new MigrationException("Error while installing target database.", e);
		}

	}

	/**
	 * Sets up the temp DBConfig object for the new database
	 * @param p_postgresDb The old database.
	 * @return the compiled temporary config object.
	 */
	private DBConfig getNewDBConfig(PostgresDB p_postgresDb) {
		DBConfig currentConfig = p_postgresDb.getConfig();
		// The temporary server reuses the old properties and credentials but is addressed on
		// loopback at port 5432 until changePort moves it.
		DBConfig tempConfig = new DBConfig(NXPGSQL_TEMP_DBMS);
		tempConfig.setProperties(currentConfig.getProperties());
		tempConfig.setCredentials(currentConfig.getUser(), currentConfig.getUserPassword());

		return tempConfig;
	}

	/**
	 * Formats a given string with an arbitrary set of Object arguments.
	 * @param p_text The preformatted string to be modified.
	 * @param p_objects The set of object arguments to be inserted.
	 * @return The formatted string.
	 */
	@Deprecated
	private String formatString(String p_text, Object... p_objects) {
		// The default locale controls how numbers and dates in the arguments are rendered.
		MessageFormat format = new MessageFormat("");
		// Obtain a default Locale object
		Locale loc = Locale.getDefault();
		format.setLocale(loc);
		format.applyPattern(p_text);
		return format.format(p_objects);
	}
}
