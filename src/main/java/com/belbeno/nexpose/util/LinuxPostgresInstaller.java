package com.belbeno.nexpose.util;

import com.belbeno.io.IOTools;
import com.belbeno.log.LoggerConstants;
import com.belbeno.os.OSException;
import com.belbeno.os.OSUtils;
import com.belbeno.os.linux.LinuxDaemon;
import com.belbeno.os.linux.OSProvider;

import java.io.File;
import java.io.IOException;

/**
 * Linux Postgres installer
 */
public class LinuxPostgresInstaller extends PostgresInstaller
{
	/** the daemon name */
	public static final String LINUX_DAEMON_NAME = "nxpgsql";
	/** the daemon init.d script file name */
	public static final String LINUX_DAEMON_FILE = "nxpgsql";

	/** the path to the init.d script */
	private File m_initFile;

	/**
	 * Constructor.
	 *
	 * @param installPath	the path to install to
	 * @param dataDir		the path of the data directory
	 * @param initFile		the daemon file
	 * @param listener		the install listener
	 */
	public LinuxPostgresInstaller(File installPath, File dataDir, File initFile, String dbUser, String dbPassword, IPostgresInstallerListener listener)
	{
		super(installPath, dataDir, dbUser, dbPassword, listener);
		m_initFile = initFile;
	}

	/**
	 * @see com.belbeno.nexpose.util.PostgresInstaller#preInstall()
	 */
	@Override
	protected void preInstall() throws OSException, IOException, InterruptedException
	{
		// Fetched outside the try below, so an OSException from getOSProvider aborts preInstall
		// instead of being logged as a warning.
		OSProvider osProvider = getOSProvider();

		// if we're installing the service then stop it
		if (m_installSystemService)
		{
			boolean stillRunning = false;
			try
			{
				// The daemon is built from the source init script given to the constructor, not
				// from the copy that installFiles later puts under pgsql.
				LinuxDaemon daemon = new LinuxDaemon(osProvider, m_initFile.getCanonicalPath(), LINUX_DAEMON_NAME, "NeXpose postgres service");
				// status 1 means the daemon is running
				if (daemon.getCurrentStatus() == 1)
				{
					LoggerConstants.DEFAULT_LOGGER.info("The " + LINUX_DAEMON_NAME + " daemon is still running. Trying to stop it...");
					daemon.stop();

					// give it a while to stop...
					int state = daemon.getCurrentStatus();
					// Polls at most 60 times, one second apart, so a daemon that keeps reporting 1
					// is waited on for about 60 seconds before the final check.
					for (int i = 0; (state == 1) && (i < 60); i++)
					{
						Thread.sleep(1000);
						state = daemon.getCurrentStatus();
					}

					// still running after waiting
					if (daemon.getCurrentStatus() == 1)
					{
						stillRunning = true;
					}
				}
			}
			catch (Throwable e)
			{
				// we cannot determine the daemon's status so just warn and move on...
				LoggerConstants.DEFAULT_LOGGER.warn("Could not determine " + LINUX_DAEMON_NAME + " daemon status. Continuing installation...");
			}

			if (stillRunning)
			{
				throw new OSException("Could not stop the " + LINUX_DAEMON_NAME + " service");
			}
		}
	}

	/**
	 * @see com.belbeno.nexpose.util.PostgresInstaller#setPerms()
	 */
	@Override
	protected void setPerms() throws OSException, IOException
	{
		// set basic postgres perms
		super.setPerms();

		LoggerConstants.DEFAULT_LOGGER.info("Setting file permissions");

		OSProvider osProvider = getOSProvider();

		// set the permissions on the parents of the install path
		File f = m_installPath;
		// Walks from the install path up to the root, e.g. /opt/a/pg marks /opt/a/pg, /opt/a, /opt
		// and /, so other accounts can traverse down to the files. Each call is non-recursive.
		while (f != null)
		{
			LoggerConstants.DEFAULT_LOGGER.info("Changing permissions of directory '" + f.getCanonicalPath() + "' to go+x");
			OSProvider.setPerms(f.getCanonicalPath(), "go+x", false);
			f = f.getParentFile();
		}

		// set the permissions of the install path to r/w/x for the owner.
		OSProvider.setPerms(m_installPath.getCanonicalPath(), "700", true);

		// nxpgsql daemon file should be chowned to user
		OSUtils.changeOwner(getDaemonFile(), osProvider.getCurrentUserName(), false);

		LoggerConstants.DEFAULT_LOGGER.info("Successfully set file permissions");

		// make the db directory traversable by group and others
		File dbDir = new File(m_installPath.getParentFile(), "db");
		// The db directory is a sibling of the install path, not inside it, so the recursive 700
		// above does not reach it.
		if (!dbDir.exists())
		{
			dbDir.mkdirs();
		}
		LoggerConstants.DEFAULT_LOGGER.info("Changing permissions of directory '" + dbDir.getCanonicalPath() + "' to go+x");
		OSProvider.setPerms(dbDir.getCanonicalPath(), "go+x", false);
	}

	/**
	 * @see com.belbeno.nexpose.util.PostgresInstaller#initDatabase()
	 */
	@Override
	protected void initDatabase() throws OSException, IOException, InterruptedException
	{
		// determine the path to the initdb command
		File initDbFile = new File(m_installPath, "pgsql/bin/initdb");

		// the environment passed to the initdb command
		String[] env =
				{
					"LD_LIBRARY_PATH=" + new File(m_installPath, "pgsql/lib").getCanonicalPath()
				};

		// The provider is only checked here; a null result stops the install before initdb is run.
		OSProvider osProvider = getOSProvider();

		if (osProvider == null)
		{
			throw new OSException("Could not retrieve OS provider.");
		}

		// call initdb
		super.initDatabase(initDbFile.getCanonicalPath(), env);
	}

	/**
	 * @see com.belbeno.nexpose.util.PostgresInstaller#installService()
	 */
	@Override
	protected void installService() throws OSException, IOException
	{
		// No service is registered here; this override only logs.
		LoggerConstants.DEFAULT_LOGGER.info("Setting Postgres to start automatically upon system boot");
	}

	/**
	 * @see com.belbeno.nexpose.util.PostgresInstaller#postInstall()
	 */
	@Override
	protected void postInstall() throws OSException, IOException
	{
		// The data directory is handed to the daemon account only when configurePort succeeds;
		// otherwise ownership is left unchanged.
		if (configurePort())
		{
			// recursively chown the data directory to the daemon account
			OSUtils.changeOwner(m_dataDir, LinuxPostgresInstaller.LINUX_DAEMON_NAME, true);
		}
	}

	/**
	 * @see com.belbeno.nexpose.util.PostgresInstaller#installFiles()
	 */
	@Override
	protected void installFiles() throws IOException, OSException
	{
		// install normal files
		super.installFiles();

		// determine where to copy the init file
		File daemonFile = getDaemonFile();

		// now copy the file
		IOTools.copyFile(m_initFile, daemonFile, true);

		// set the execute bit
		OSProvider.setPerms(daemonFile.getCanonicalPath(), "755", false);
	}

	/**
	 * Retrieves the install location of the init.d file.
	 *
	 * @return the init.d script location
	 *
	 * @throws IOException
	 */
	protected File getDaemonFile() throws IOException
	{
		// Always <installPath>/pgsql/nxpgsql; installFiles copies the init script here and
		// setPerms changes its owner, so both depend on this path.
		return new File(new File(m_installPath, "pgsql"), LINUX_DAEMON_FILE);
	}

	/**
	 * Returns the OS provider.
	 * @throws OSException
	 */
	protected OSProvider getOSProvider() throws OSException
	{
		// The cast throws ClassCastException if the platform provider is not the Linux OSProvider.
		return (OSProvider)OSUtils.getOSProvider();
	}
}
