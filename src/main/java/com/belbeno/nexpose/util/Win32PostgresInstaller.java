/*
 * Prepares, registers and wires up a Windows service for a bundled PostgreSQL server by overriding
 * the generic installer's hooks. preInstall stops and unregisters any service already using the
 * configured name. initDatabase sets rights and ownership on the install tree, then hands the path
 * of initdb.exe to the parent. installService registers pg_ctl as the service command, and
 * postInstall configures the port, adds a registry service dependency and registers the event log
 * message DLL. All of these steps read the service name and start type, so setServiceName must be
 * called before they run for its values to take effect.
 */
package com.belbeno.nexpose.util;

import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.system.db.PostgresDB;
import com.belbeno.os.OSException;
import com.belbeno.os.OSUtils;
import com.belbeno.os.win32.OSProvider;
import com.belbeno.util.StringUtils;
import com.belbeno.winreg.IRegistryKey;
import com.belbeno.winreg.IWindowsRegistryService;
import com.belbeno.winreg.RegistryException;
import com.belbeno.winreg.RegistryUtils;
import com.belbeno.winreg.RegistryValue;

import java.io.File;
import java.io.IOException;

public class Win32PostgresInstaller extends PostgresInstaller {
	public static final String WINDOWS_SERVICE_NAME = "nxpgsql";

	/**
	 * Name used to query, stop, delete, create and depend on the service; it starts as
	 * WINDOWS_SERVICE_NAME.
	 */
	private String m_serviceName = WINDOWS_SERVICE_NAME;
	/**
	 * Start type handed unchanged to createService; it stays 2 unless setServiceName replaces it.
	 */
	private int m_serviceStartup = 2;

	public Win32PostgresInstaller(final File installPath, final File dataDir, final String svcUser,
			final String svcUserPassword, final IPostgresInstallerListener listener) {
		super(installPath, dataDir, svcUser, svcUserPassword, listener);
		// Clears the inherited m_createUser flag for every installer built through this
		// constructor.
		m_createUser = false;
	}

	/**
	 * Only the name is checked; the start type is stored as given, with no range check, and
	 * reaches createService untouched.
	 */
	public void setServiceName(String name, int serviceStartType) {
		if((name == null) || name.isEmpty()) {
			throw new IllegalArgumentException("The servic name cannot be null or empty");
		}
		
		m_serviceName = name;
		m_serviceStartup = serviceStartType;
	}
	
	@Override
	protected void initDatabase() throws OSException, IOException, InterruptedException {

		// After this point a service password is always present: when none was supplied, a random
		// ASCII one is generated and kept in the inherited field.
		if (m_svcUserPassword == null) {
			m_svcUserPassword = StringUtils.randomASCIIPassword();
		}

		// Grant SYSTEM full access to the install tree
		LoggerConstants.DEFAULT_LOGGER.info("Recursively adding access rights of " + m_installPath + " to SYSTEM");
		OSProvider os = (OSProvider) OSUtils.getOSProvider();
		os.insertUserRights(m_installPath, "SYSTEM", 2032127,
				OSProvider.TraverseType.RECURSIVE_FORWARD);
		
		String processOwner = OSUtils.getCurrentUserName();
		// Outside Windows, osVersion stays 0.0 and canSupportServicePlatform stays false, which
		// forces the branch below. On Windows, os.version is parsed as a float, so "6.1" gives 6.1
		// and "10.0" gives 10.0.
		boolean canSupportServicePlatform = false;
		float osVersion = 0.0f;
		
		if (org.apache.commons.lang3.StringUtils.containsIgnoreCase(System.getProperty("os.name"), "Windows")) {
			osVersion = Float.parseFloat(System.getProperty("os.version"));
			canSupportServicePlatform = true;
		}

		// The backward grants, from the root down to the install path, run only off Windows or on
		// versions below 6.0: "5.1" enters this block and "6.1" skips it. The process owner gets
		// its own grant only when it is not SYSTEM, because SYSTEM is granted next in any case.
		if (!canSupportServicePlatform || osVersion < 6.0) {
			// Same thing but with the permissions on parent directories
			if (!"SYSTEM".equalsIgnoreCase(processOwner)) {
				LoggerConstants.DEFAULT_LOGGER.info(
						"Adding access rights from root to " + m_installPath+" to " + processOwner);
				os.insertUserRights(m_installPath, processOwner, 
						2032127, OSProvider.TraverseType.BACKWARDS);
			}
			LoggerConstants.DEFAULT_LOGGER.info("Adding access rights from root to " + m_installPath+" to SYSTEM");
			os.insertUserRights(m_installPath, "SYSTEM", 2032127,
					OSProvider.TraverseType.BACKWARDS);
		}

		// And the ownership of all those same files
		LoggerConstants.DEFAULT_LOGGER.info("Recursively changing ownership of " + m_installPath + " to " + processOwner);
		// Ownership changes after the rights are in place and before initdb runs, so initdb
		// receives a tree already granted and owned by the current user.
		OSUtils.changeOwner(m_installPath, processOwner, true);

		// The initdb.exe path is install/pgsql/bin/initdb.exe, canonicalized and quoted if it
		// contains a space; the second argument passed up is null.
		super.initDatabase(canonicalizePath(new File(new File(new File(m_installPath, "pgsql"), "bin"), "initdb.exe")), null);
	}

	/**
	 * Does nothing unless m_installSystemService is set. A failed status query is read as "no
	 * service" and recorded as -1. Any status other than -1 and 1 is treated as running, and the
	 * service is stopped with the current service user and password before it is deleted.
	 */
	@Override
	protected void preInstall() throws OSException, IOException, InterruptedException {
		if (m_installSystemService) {
			// Remove the old service
			OSProvider os = getOSProvider();

			int svcStat = -1;
			try {
				svcStat = os.getServiceStatus(m_serviceName);
			} catch (OSException e) {
				// Service is not present.
				svcStat = -1;
			}
	
			if (svcStat != -1 && svcStat != 1) {
				LoggerConstants.DEFAULT_LOGGER.info("The " + m_serviceName + " service is still running. Trying to stop it...");
				String prevSvcUser = m_svcUser;
				String pwd = m_svcUserPassword;
				PostgresDB.stopDBService(prevSvcUser, pwd, m_serviceName, m_installPath);
			}

			// Every existing service is deleted, whether or not it was running. deleteService must
			// return 1; any other code is thrown in an OSException that carries it and propagates
			// out of preInstall.
			if(svcStat != -1) {
				LoggerConstants.DEFAULT_LOGGER.info("Unregistering the " + m_serviceName + " service");
				int retcode = os.deleteService(m_serviceName);
				if (retcode != 1) {
					throw new OSException("Error unregistering the " + m_serviceName + " service", retcode);
				}
			} // if ( svcStat )
		} // if (m_installSystemService )
	}

	/**
	 * The command line runs pg_ctl in runservice mode for the configured name and data directory.
	 * The pg_ctl path is quoted only when it contains a space, while the name and data directory
	 * are always quoted. For example, with name nxpgsql the command is the pg_ctl.exe path
	 * followed by runservice -N "nxpgsql" -D "<data dir>".
	 */
	@Override
	protected void installService() throws OSException, IOException {
		LoggerConstants.DEFAULT_LOGGER.info("Setting Postgres to start automatically upon system boot");
		OSProvider os = getOSProvider();

		File pg_ctl = new File(new File(new File(m_installPath, "pgsql"), "bin"), "pg_ctl.exe");
		String cmd = canonicalizePath(pg_ctl) + " runservice -N \"" + m_serviceName + "\" -D \""
				+ m_dataDir.getCanonicalPath() + "\"";
		os.createService(m_serviceName, 
				"Security Console PostgreSQL Server", 
				16,
				m_serviceStartup, 
				0, 
				cmd, null, null);
	}

	/**
	 * The port is configured first, whether or not a service is installed; the registry step and
	 * the EventLog step then follow independently of each other.
	 */
	@Override
	protected void postInstall() throws OSException, IOException, InterruptedException {
		configurePort();
		
		// Make the console service dependent on the postgres service
		if (m_installSystemService) {
			OSProvider os = getOSProvider();
			
			// Make the console dependent on the db service
			IWindowsRegistryService regsvc = null;
			try {
				regsvc = os.openRegistry();
				IRegistryKey consoleService = RegistryUtils.parseRegistryKey("HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\NexposeConsole");
				// The dependency is written only when the console service key already exists. It
				// is stored under DependOnService as a one-element string array holding
				// m_serviceName.
				if (regsvc.doesKeyExist(consoleService)) {
					LoggerConstants.DEFAULT_LOGGER.info("Making the NexposeConsole service dependent on the new " + m_serviceName + " service");
					RegistryValue val = new RegistryValue(7, new String[] { m_serviceName });
					regsvc.setValue(consoleService, "DependOnService", val);
				} else {
					LoggerConstants.DEFAULT_LOGGER.info("The NexposeConsole service is not installed, no dependencies added");
				}
			} catch (RegistryException e) {
				throw new RuntimeException("Error marking service dependencies", e);
			} finally {
				if (regsvc != null) {
					try {
						regsvc.close();
					} catch (RegistryException ignore) {
					}
				}
			}
		} // if installing a system service

		// Register the PostgreSQL EventLog message source
		try {
			LoggerConstants.DEFAULT_LOGGER.info("Registering the PostgreSQL EventLog source");

			String[] cmd = new String[] { "regsvr32.exe", "/s", "pgsql\\lib\\pgevent.dll" };

			// Running in m_installPath lets the relative pgsql\lib\pgevent.dll path resolve, and
			// /s suppresses regsvr32's dialogs. A non-zero exit is only logged, and any Throwable
			// is printed and swallowed, so postInstall never fails on this step.
			Process proc = Runtime.getRuntime().exec(cmd, null, m_installPath);
			int r = proc.waitFor();
			if (r != 0) {
				LoggerConstants.DEFAULT_LOGGER.error("Error registering EventLog source: " + r);
			} else {
				LoggerConstants.DEFAULT_LOGGER.info("EventLog source successfully registered");
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	/**
	 * Deletes the service user first, so super.createUser always starts with no existing account
	 * of that name; a missing user is logged rather than treated as an error.
	 */
	@Override
	protected void createUser() throws OSException, IOException {
		OSProvider os = getOSProvider();
		// Recreate the user!
		if (os.deleteLocalUser(m_svcUser)) {
			LoggerConstants.DEFAULT_LOGGER.info("Deleted local user " + m_svcUser);
		} else {
			LoggerConstants.DEFAULT_LOGGER.info("Did not delete local user " + m_svcUser + ": user does not exist");
		}

		super.createUser();
	}

	/**
	 * Casts to the Win32 OSProvider, so a provider of any other type fails here with
	 * ClassCastException.
	 */
	protected OSProvider getOSProvider() throws OSException {
		return (OSProvider) OSUtils.getOSProvider();
	}

	/**
	 * Returns the canonical path of the given file, wrapped in double quotes if it contains a space.
	 * 
	 * @param initdb the file whose path is returned
	 * @return the canonical path, quoted if it contains a space
	 * @throws IOException if the canonical path cannot be determined
	 */
	protected String canonicalizePath(File initdb) throws IOException {
		String cmd = initdb.getCanonicalPath();
		// Example: C:\pg\bin\initdb.exe is returned unchanged, while C:\Program
		// Files\pg\bin\initdb.exe comes back wrapped in double quotes.
		if (cmd.indexOf(' ') != -1) {
			return "\"" + cmd + "\"";
		}

		return cmd;
	}
}
