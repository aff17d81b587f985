/*
 * Installs a bundled PostgreSQL server. A static factory picks an OS-specific subclass, callers
 * switch optional steps through setters, and the final run method drives a fixed sequence: checks,
 * file extraction, service-user creation, ownership changes, database initialization and service
 * installation, with progress reported to an optional listener. Subclasses supply the pre-install,
 * initdb, service and post-install steps and read the shared state held here: paths, service user,
 * password and step flags. Database commands run either as the service user or as the current
 * process, depending on whether user creation or permission setting is enabled.
 */
package com.belbeno.nexpose.util;

import com.belbeno.io.IOTools;
import com.belbeno.io.NullOutputStream;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.system.db.DBConfig;
import com.belbeno.nex.system.db.PostgresDB;
import com.belbeno.os.IOSProvider;
import com.belbeno.os.OSException;
import com.belbeno.os.OSProcess;
import com.belbeno.os.OSUtils;
import com.belbeno.os.StdIOInfo;
import com.belbeno.os.win32.OSProvider;
import com.belbeno.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Subclasses implement the four abstract steps, but run is final, so the order in which those
 * steps are called stays fixed.
 */
public abstract class PostgresInstaller {


    public static final String DATABASE = "nexpose";
    public static final int DEFAULT_PORT = 5432;
    public static final String OWNER = "nxpgsql";
    public static final String PGVERSION = "PostgreSQL 9.4.1";
    public static final String PGBIN = "postgres.zip";
    protected File m_zipArchive;

    protected File m_installPath;
    protected File m_dataDir;
    protected String m_svcUser;

    private IPostgresInstallerListener m_lsnr;

    private static final Pattern m_dbPortPattern = Pattern.compile("(?://[^:]+:)([0-9]+)");

    /**
     * By default every step runs except the standalone permission pass, which createUser already
     * includes when it is enabled.
     */
    protected boolean m_setPerms = false;
    protected boolean m_installFiles = true;
    protected boolean m_createUser = true;
    protected boolean m_initDatabase = true;
    protected boolean m_installSystemService = true;
    protected String m_dbUrl;
    /**
     * Static, so all instances share it: each constructor call overwrites it, createUser may
     * replace a null value with a generated password, and getInstalledPassword reads whatever was
     * stored last.
     */
    protected static String m_svcUserPassword;
    
    /**
     * Chooses the subclass from the runtime OS provider; the Windows installer is not given
     * dataDir. An OSException from the provider lookup is rethrown unchecked.
     */
    public static PostgresInstaller createInstaller(File installPath, File zipArchive, File dataDir, String svcUser, String svcUserPassword, IPostgresInstallerListener updateListener)
    {
    	try
    	{
    		if(OSUtils.getOSProvider() instanceof com.belbeno.os.win32.OSProvider)	
    		{
    			return new Win32PostgresInstaller(installPath, zipArchive, svcUser, svcUserPassword, updateListener);
    		}
    		else if(OSUtils.getOSProvider() instanceof com.belbeno.os.macosx.OSProvider)
    		{
        		return new MacOSXPostgresInstaller(installPath, zipArchive, dataDir, svcUser, svcUserPassword, updateListener);
    		}
    		else
    		{
    			return new LinuxPostgresInstaller(installPath, zipArchive, dataDir, svcUser, svcUserPassword, updateListener);
    		}
    	}
    	catch (OSException e)
    	{
			throw new RuntimeException("Could not initialize OSUtils", e);
		} 
    }
    
    public PostgresInstaller(File installPath, File zipArchive, String svcUser, String svcUserPassword, IPostgresInstallerListener updateListener) {
    	// installPath and svcUser are required now; zipArchive is checked later in qualify, and
    	// only when files are to be installed.
    	if (installPath==null) {
			throw new IllegalArgumentException("installPath cannot be null");
		}
		if (svcUser==null) {
			throw new IllegalArgumentException("svcUser cannot be null");
		}

		m_installPath = installPath;
		m_zipArchive = zipArchive;
		m_svcUser = svcUser;
		m_svcUserPassword = svcUserPassword;
		m_lsnr = updateListener;


		// The base class always places the data directory at installPath/nxpdata and ignores any
		// dataDir from the factory.
		m_dataDir = new File(m_installPath, "nxpdata");
	}

	public void setInstallFiles(boolean installFiles) {
		m_installFiles = installFiles;
	}

	public void setCreateUser(boolean createUser) {
		m_createUser = createUser;
	}

	public void setPerms(boolean setPerms) {
		m_setPerms = setPerms;
	}

	public void setInitDatabase(boolean initDatabase) {
		m_initDatabase = initDatabase;
	}

	public void setInstallSystemService(
			boolean installSystemService) {
		m_installSystemService = installSystemService;
		// Also switches user creation to the same value, so a later setCreateUser call is needed
		// to decouple them.
		setCreateUser(installSystemService);
	}



	public final void run() throws OSException, IOException, InterruptedException {
		// Resolves the path once so that status messages and every path derived later from
		// m_installPath use the same absolute form.
		m_installPath = m_installPath.getCanonicalFile();
		updateStatus(0, "Started installation of PostgreSQL to "+m_installPath);

		// Runs before preInstall or any file operation, so a failed check leaves nothing half
		// installed by this class.
		qualify();

		updateStatus(5, "Performing pre-installation configuration");
		preInstall();

		updateStatus(20, "Installing files into "+m_installPath);
		if (m_installFiles) {
			installFiles();
		}

		// Creating the user always implies the ownership pass; setPerms alone triggers it only
		// when user creation is off.
		if (m_createUser) {
			updateStatus(40, "Configuring PostgreSQL user "+m_svcUser);
			createUser();

			updateStatus(50, "Setting file and directory permissions on "+m_installPath);
			setPerms();
		} else if (m_setPerms) {
			updateStatus(50, "Setting file and directory permissions on "+m_installPath);
			setPerms();
		}

		if (m_initDatabase) {
			updateStatus(70, "Initializing PostgreSQL database");
			// The data directory is emptied and recreated first, since initdb refuses a non-empty
			// target directory.
			cleanDataDir();
			initDatabase();
			// create the PostgreSQL log file up front so it exists and is writable later
			LoggerConstants.DEFAULT_LOGGER.info("Creating nxpgsql.log");
			File nxpgsqlLog = new File(m_dataDir, "nxpgsql.log");
			// createNewFile returns false if the file already exists or cannot be made; that only
			// logs a warning and the install continues.
			if(nxpgsqlLog.createNewFile() == false){
				LoggerConstants.DEFAULT_LOGGER.warn("Failed to create nxpgsql.log. This can cause future instability.");
			}
			else{
				if(OSUtils.getOSProvider() instanceof com.belbeno.os.linux.OSProvider
						|| OSUtils.getOSProvider() instanceof com.belbeno.os.macosx.OSProvider)
				{
					//make sure the NX service user owns nxpgsql.log
					OSUtils.changeOwner(nxpgsqlLog, m_svcUser, false);
				} 
			}
		}

		if (m_installSystemService) {
			updateStatus(85, "Installing PostgreSQL system service");
			installService();
		}

		// Reuses progress 85, so a listener sees that value twice when the service step runs.
		updateStatus(85, "Performing post-installation configuration");
		postInstall(); 

		updateStatus(100, "Successfully installed PostgreSQL into "+m_installPath);
	}

	public void setDBUrl(String dbUrl) {
		m_dbUrl = dbUrl;
	}

	/**
	 * Returns true only when the URL names a port other than 5432 and the port change completed; a
	 * SQLException is rethrown as a RuntimeException carrying only its message.
	 */
	protected boolean configurePort() throws IOException, OSException
	{
		int dbPort = parseDBPort(m_dbUrl);
		if(dbPort!=DEFAULT_PORT){
			try {
				new PostgresDB(m_installPath, new DBConfig(m_dbUrl)).changePort(dbPort);
			} catch (SQLException e) {
				LoggerConstants.DEFAULT_LOGGER.error("Error initalizing PostgresqlDB, this could be caused by missing Postgress drivers. Please contact support.", e);
				throw new RuntimeException(e.getMessage());
			} 
			return true;
		}
		return false;
	}

	/**
	 * Parse the DB Port from the DB URL
	 * @param dbUrl
	 * @return db port
	 */
	private int parseDBPort(String dbUrl) 
	{
		// A null URL, a URL without the "//host:port" form, or a port too large for an int (such
		// as "99999999999") all yield 5432.
		if(dbUrl == null)
		{
			return DEFAULT_PORT;
		}
		Matcher dbPortMatcher = m_dbPortPattern.matcher(dbUrl);
		if(dbPortMatcher.find())
		{
			try
			{
				return Integer.parseInt(dbPortMatcher.group(1));
			}catch(NumberFormatException e)
			{
				LoggerConstants.DEFAULT_LOGGER.error("Unable to parse port number from db url", e);
				return DEFAULT_PORT;
			}

		}
		return DEFAULT_PORT;
	}

	protected abstract void preInstall() throws OSException, IOException, InterruptedException;

	protected void qualify() throws OSException, IOException {
		if (m_installFiles) {
			if (m_zipArchive==null) {
				throw new IllegalArgumentException("m_zipArchive cannot be null");
			}
			if (!m_zipArchive.isFile()) {
				throw new IllegalArgumentException(m_zipArchive+" must be a valid file");
			}
		}

		// Superuser rights are required only for installing the service or creating the user.
		if ((m_installSystemService || m_createUser) && !OSUtils.isSuperUser()) {
			throw new RuntimeException("Must be superuser to complete install");
		}

		//get to an existing directory for checking free space
		File f = m_installPath; 
		// Walks up to the nearest existing ancestor, because the install directory may not exist
		// yet and free space can only be measured on an existing path.
		while (f!=null) {
			if (f.exists()) {
				break;
			} else {
				f = f.getParentFile();
			}
		}
		// Only evaluated when assertions are enabled; otherwise a null here fails at canWrite.
		assert f!=null; //should always be a real parent
		LoggerConstants.DEFAULT_LOGGER.info("Verifying permissions on "+f);
		if (!f.canWrite()) {
			throw new RuntimeException("Cannot write to the "+f+" directory.");
		}
		LoggerConstants.DEFAULT_LOGGER.info("Verifying disk space on "+f);

		long bytesFree = OSUtils.getBytesFree(f);
		// The threshold is 150 MiB, 150 × 1024 × 1024 = 157,286,400 bytes.
		if (bytesFree < 150l*1024l*1024l) {
			throw new RuntimeException("The "+f+" directory has only "+bytesFree+
					" bytes free. At least 150mb free is required");
		}
	}

	protected void installFiles() throws IOException, OSException {
		// Removes the whole existing install tree, including any old data directory inside it.
		if (m_installPath.exists()) {
			LoggerConstants.DEFAULT_LOGGER.info("Deleting existing directory "+m_installPath);
			if (!IOTools.rmdir(m_installPath)) {
				throw new IOException("Could not delete the existing postgres data dir: "+m_installPath);
			}
		}
		LoggerConstants.DEFAULT_LOGGER.info("Creating installation directory "+m_installPath);
		if (!m_installPath.mkdirs()) {
			throw new IOException("Could not create installation directory "+m_installPath);
		}
		LoggerConstants.DEFAULT_LOGGER.info("Installing Postgres files into "+m_installPath+" from "+m_zipArchive);		
		long bytes = IOTools.unzip(m_zipArchive, m_installPath);
		LoggerConstants.DEFAULT_LOGGER.info("Unzipped "+bytes+" bytes into "+m_installPath);
		LoggerConstants.DEFAULT_LOGGER.info("Creating data directory in "+m_dataDir);
		if (!m_dataDir.mkdirs()) {
			throw new IOException("Could not create data directory "+m_dataDir);
		}
	}

	protected void createUser() throws OSException, IOException {
		LoggerConstants.DEFAULT_LOGGER.info("Adding service user "+m_svcUser);


		// With no supplied password, up to five attempts are made, each with a fresh random
		// password.
		if (m_svcUserPassword==null) {
			// using random password for user:

			String password = StringUtils.randomASCIIPassword();
			int attempts = 0;
			final int MAX_ATTEMPTS = 5;
			while (attempts < MAX_ATTEMPTS) {
				try {
					OSUtils.addLocalUser(m_svcUser, password, "NeXpose PostgreSQL User", m_installPath);
					// The generated password is stored only after the user was added, so later
					// steps use the one the OS accepted.
					m_svcUserPassword = password;
					break;
				} catch (Throwable e) {
					LoggerConstants.DEFAULT_LOGGER.error("Error while creating local nxpgsql user", e);
					// attempts counts from 0, so the throw happens on the fifth failure (attempts
					// == 4).
					if (attempts == MAX_ATTEMPTS-1) {
						throw new RuntimeException("Failed to create local nxpgsql user: " + e.getMessage(),
								e);
					}
					password = StringUtils.randomASCIIPassword();
					attempts++;
				}
			}

		} else {
			// A supplied password gets a single attempt, and its exceptions propagate unchanged.
			OSUtils.addLocalUser(m_svcUser, m_svcUserPassword, "NeXpose PostgreSQL User", m_installPath);
		}
		LoggerConstants.DEFAULT_LOGGER.info("Added service user.");
	}

	protected void setPerms() throws OSException, IOException {
		LoggerConstants.DEFAULT_LOGGER.info("Recursively changing ownership of "+m_installPath+" to "+m_svcUser);
		// Recursive, so every unpacked file and the data directory go to the service user.
		OSUtils.changeOwner(m_installPath, m_svcUser, true);
	}

	protected abstract void installService() throws OSException, IOException, InterruptedException;

	protected abstract void initDatabase() throws OSException, IOException, InterruptedException;

	/**
	 * Shared helper for subclasses: writes the password to a temporary file for initdb, runs
	 * initdb and always removes the file afterwards.
	 */
	protected void initDatabase(String initdbPath, String[] env)
			throws OSException, IOException, InterruptedException {
		LoggerConstants.DEFAULT_LOGGER.info("Initializing PostgreSQL database");

		File dbPasswordFile = new File(m_installPath, "db_password");
		// Any leftover password file is removed so the write below starts from an empty file.
		if (dbPasswordFile.exists()) {
			dbPasswordFile.delete();
		}
		try {
			FileWriter out = new FileWriter(dbPasswordFile);
			// m_svcUserPassword must be non-null here; Writer.write with a null String throws
			// NullPointerException.
			out.write(m_svcUserPassword);
			out.close();
			try {
				IOSProvider osProvider = OSUtils.getOSProvider();
				// On Linux and macOS the file gets mode 700 and the service user as owner, so
				// initdb running as that user can read it; on Windows only ownership is set, to
				// the current user.
				if (osProvider instanceof com.belbeno.os.linux.OSProvider) {
					// restrict the password file to its owner (700)
					com.belbeno.os.linux.OSProvider
							.setPerms(dbPasswordFile.getCanonicalPath(),
									"700", false);
					//don't change group ownership for Linux
					OSUtils.changeOwner(dbPasswordFile, m_svcUser, false);
				} 
				else if (osProvider instanceof OSProvider)
				{
					// on Windows the current user owns the password file
					String username = OSUtils.getCurrentUserName();
					OSUtils.changeOwner(dbPasswordFile, username, false);
				}
				else if (osProvider instanceof com.belbeno.os.macosx.OSProvider)
				{
					// restrict the password file to its owner (700)
					com.belbeno.os.macosx.OSProvider
							.setPerms(dbPasswordFile.getCanonicalPath(),
									"700", false);
					//don't change group ownership for OSX
					OSUtils.changeOwner(dbPasswordFile, m_svcUser, false);
				}
			} catch (OSException e) {
				// The OSException is turned into an IOException that keeps only its message.
				throw new IOException("Failed to change file permissions of "
						+ dbPasswordFile.getCanonicalPath() + ": "
						+ e.getMessage());
			}

			// Creates the cluster with UTF8 encoding, the C locale, the service user as superuser,
			// md5 local authentication, and the password taken from the file.
			String [] arguments = { initdbPath,
					"-E", "UTF8", // set the default encoding for the template databases
					"--locale", "C", 
					"-U", // superuser name
					m_svcUser,
					"-A", // authentication method for local users
					"md5",
					"--pwfile", // read password from a file
					dbPasswordFile.getCanonicalPath(),
					"-D", // specify where the database cluster resides
					m_dataDir.getCanonicalPath(),
					"-d" // debug mode
			};	
			// The log goes to a logs directory beside the install directory, and any previous log
			// is removed first.
			File initdbLog = new File(m_installPath,"../logs/initdb.log");

			if(initdbLog.exists()){
				initdbLog.delete();
			}

			// Runs as the service user when user creation or permission setting is on, otherwise
			// as the current process.
			int initRetVal = execDBCommand(arguments, env, initdbLog);

			if(initRetVal != 0){
				throw new RuntimeException("initdb exited with error code "+initRetVal);
			}
			else{
				LoggerConstants.DEFAULT_LOGGER.info("initdb was successful");
			}
		} finally {
			if (dbPasswordFile.exists()) {
				dbPasswordFile.delete();
			}
		}

	}

	protected abstract void postInstall() throws OSException, IOException, InterruptedException;

	protected void cleanDataDir() throws OSException, IOException {
		if (m_dataDir.exists()) {
			LoggerConstants.DEFAULT_LOGGER.info("Postgres data directory already exists. Cleaning up. "+m_dataDir);

			if (!IOTools.rmdir(m_dataDir)) {
				throw new IOException("Could not delete the existing postgres data dir: "+m_dataDir);
			}
		}		
		LoggerConstants.DEFAULT_LOGGER.info("Creating data directory in "+m_dataDir);
		if (!m_dataDir.mkdirs()) {
			throw new IOException("Could not create data directory "+m_dataDir);
		}
		// Ownership goes to the service user only when one is used; otherwise the directory keeps
		// the current process's owner.
		if (m_createUser || m_setPerms)
		{
			LoggerConstants.DEFAULT_LOGGER.info("Setting permissions on data directory "+m_dataDir);
			OSUtils.changeOwner(m_dataDir, m_svcUser, false);
		}
	}

	/**
	 * Runs a command and returns its exit code, sending its merged stdout and stderr to dataFile.
	 */
	protected int execDBCommand(String[] command, String[] envp, File dataFile) throws OSException, IOException, InterruptedException
	{
		int exitcode = 0;
		if (m_createUser || m_setPerms) {

			StdIOInfo stdIOInfo = new StdIOInfo();
			stdIOInfo.setOutputToFile(dataFile);

			// redirect both output and error stream to one log file:
			stdIOInfo.setErrorToFile(dataFile);

			// Both streams go to the same file and the process runs in the install directory under
			// the service user's credentials.
			OSProcess process = OSUtils.execAsUser(m_svcUser,
					m_svcUserPassword, command, envp, m_installPath, stdIOInfo);

			if (process == null) {
				throw new OSException("OSUtils.execAsUser returned null");
			}
			process.waitFor();
			exitcode = process.exitValue();

		} else {
			ProcessBuilder pb = new ProcessBuilder(command);
			pb.directory(m_installPath);
			if (envp != null) {
				for (String var : envp) {
					// Entries are "KEY=VALUE" split at the first '='; "PGDATA=/a=b" sets PGDATA to
					// "/a=b", while entries without '=' or starting with '=' are skipped. They are
					// added to the inherited environment.
					int eq = var.indexOf('=');
					if (eq > 0) {
						pb.environment().put(var.substring(0, eq), var.substring(eq + 1));
					}
				}
			}
			// Merges stderr into stdout so that a single stream has to be drained.
			pb.redirectErrorStream(true);
			Process p = pb.start();
			OutputStream outStream = null;
			if(dataFile != null){
				try {
					outStream = new FileOutputStream(dataFile);
				} catch (IOException e) {
					LoggerConstants.DEFAULT_LOGGER.error(
							"Could not open file \""+dataFile+"\" for writing", e);
				}
			}
			// Falls back to a discarding stream when there is no file or it could not be opened,
			// so the output is still consumed.
			if(outStream == null){
				outStream = NullOutputStream.getInstance();
			}

			try {
				// pipe the merged output to the log file
				IOTools.pipeStream(p.getInputStream(), outStream);
			} catch (IOException e) {
				LoggerConstants.DEFAULT_LOGGER.error("Error recording "+dataFile, e);
			} finally {
				// make sure that outStream gets closed.
				outStream.close();
			}

			p.waitFor();
			exitcode =  p.exitValue();
		}
		return exitcode;
	}

	public static String getInstalledPassword() {
		return m_svcUserPassword;
	}

    /**
     * With no listener attached, progress updates are silently dropped.
     */
    private void updateStatus(int progress, String status) {
    	if (m_lsnr!=null) {
    		m_lsnr.pgInstallStatus(progress, status);
    	}
    }
	
	/**
	 * Arguments are install path, zip archive, data directory, service user and password; fewer
	 * than five ends in exit code 1 through the catch below.
	 */
	public static void main(String[] args) {
		try {
			
			PostgresInstaller i = PostgresInstaller.createInstaller(new File(args[0]), 
					new File(args[1]), new File(args[2]), args[3], args[4], null);
			
			// Flags from the sixth argument on are matched exactly; unknown ones are ignored.
			for (int x=5; x<args.length; x++)
			{
				if (args[x].equals("-noInstallFiles"))
				{
					i.setInstallFiles(false);
				}
				else if (args[x].equals("-noCreateUser"))
				{
					i.setCreateUser(false);
				}
				else if (args[x].equals("-noInitDatabase"))
				{
					i.setInitDatabase(false);
				}
				else if (args[x].equals("-noInstallSystemService"))
				{
					// This also turns off user creation, as in setInstallSystemService.
					i.setInstallSystemService(false);
				}
			}
			i.run();

		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(1);
		}
	}

}
