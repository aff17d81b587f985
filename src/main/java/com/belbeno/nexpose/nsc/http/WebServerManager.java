package com.belbeno.nexpose.nsc.http;

import com.belbeno.editions.IFeatureSet;
import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.io.IOTools;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.net.http.HTTPException;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.http.tags.BasicTagLibraryContainer;
import com.belbeno.nexpose.nsc.http.tags.ITagLibraryContainer;
import com.belbeno.nexpose.nsc.http.tags.TagException;
import com.belbeno.nexpose.nsc.legacy.MVCAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.tomcat.TomcatServer;
import com.belbeno.nexpose.oem.OEMConfig;
import com.belbeno.nexpose.usermanage.UserManagerFactory;
import com.belbeno.nexpose.util.HTTPDErrorStrings;
import com.belbeno.usermanage.IUserManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.catalina.LifecycleException;
import org.xml.sax.SAXException;

/**
 * A manager for a Tomcat web server.
 *
 */
public class WebServerManager implements IVirtualHost {
	/**
	 * The setter documents the socket timeout in milliseconds, so this default is 10 seconds.
	 */
	public final static int DEFAULT_PORT = 3780;
	public final static int DEFAULT_MIN_THREADS = 10;
	public final static int DEFAULT_MAX_THREADS = 100;
	public final static int DEFAULT_SOCKET_TIMEOUT = 10000;
	public final static int DEFAULT_SESSION_TIMEOUT = 600;
	public final static String UTF8 = "UTF-8";

	public final static String DEFAULT_SERVER_NAME = "Security Console";
	private final static String DEFAULT_HOST_NAME = "127.0.0.1";
	public final static String DEFAULT_START_PAGE = "/start.html";
	public final static String DEFAULT_HOME_PAGE = "/";
	public final static String DEFAULT_LOGIN_PAGE = "/index.html";
	public static final String DEFAULT_ERROR_PAGE = "/error.html";
	/**
	 * The jsp page that displays the maintenance server page.
	 */
	public static final String DEFAULT_MAINTENANCE_MODE_PAGE = "/admin/global/maintenance/index.html";
	/**
	 * The maintenance login page.  Identical to today's login page, except the form posts to the maintenance server instead
	 * of the real server.
	 */
	public static final String DEFAULT_MAINTENANCE_LOGIN_PAGE = "/maintenance-login.html";
	/**
	 * The jsp page that renders the maintenance page in the user's browser.  This page is only intended for access by
	 * the maintenance server.
	 */
	public static final String DEFAULT_MAINTENANCE_PAGE = "/admin/global/maintenance.jsp";
	public static final String RESET_PASSWORD_PAGE = "/reset-password.jsp";

	private String m_serverRoot = ""; // defaults to empty string so that it isn't null
	private File m_docRoot;
	private File m_webTempRoot;

	private int m_port = DEFAULT_PORT;
	private int m_socketTimeout = DEFAULT_SOCKET_TIMEOUT;
	private int m_minServerThreads = DEFAULT_MIN_THREADS;
	private int m_maxServerThreads = DEFAULT_MAX_THREADS;
	private String m_defaultStartPage = DEFAULT_START_PAGE;
	private String m_defaultHomePage = DEFAULT_HOME_PAGE;
	private String m_defaultLoginPage = DEFAULT_LOGIN_PAGE;
	private String m_defaultErrorPage = DEFAULT_ERROR_PAGE;
	private String m_maintenanceModePage = DEFAULT_MAINTENANCE_MODE_PAGE;
	private String m_resetPasswordPage = RESET_PASSWORD_PAGE;

	private String  m_serverName    = DEFAULT_SERVER_NAME;
	private String m_hostName = DEFAULT_HOST_NAME;

	private int m_badLoginLockout = 3;

	/**
	 * This is static, so every instance shares one user manager. Each configure pass through
	 * createUserManager replaces it.
	 */
	private static IUserManager ms_userManager = null;
	private ITagLibraryContainer m_tlContainer = null;
	private WebServerManagerXMLConfigurer m_xmlConfigurer = null;
	private boolean m_acceptLogins = false;

	public TomcatServer m_tomcatServer;
	/**
	 * This is set when shutDown runs and is never cleared in this class.
	 */
	private final AtomicBoolean m_shutdownCalled = new AtomicBoolean(false);

    /**
	 * Constructor. Configures the web server from the supplied file and generates
	 * the client skin and feature set scripts.
	 *
	 * @param   configFile  the configuration file to load.
	 */
	public WebServerManager(File configFile, OEMConfig oemConfig, FeatureSet featureSet) throws ParserConfigurationException, SAXException, IOException, TagException {
		// This is the same singleton container that the XML configurer fills with tag libraries.
		// shutDown shuts it down.
		m_tlContainer = BasicTagLibraryContainer.getInstance();

		LoggerConstants.DEFAULT_LOGGER.info("Configuring web server.");
		m_xmlConfigurer = new WebServerManagerXMLConfigurer();
		// This must run before the skin and feature set are generated, because both build their
		// output paths from m_docRoot, which configure sets.
		this.configure(configFile);

    	LoggerConstants.DEFAULT_LOGGER.debug("Registering shutdown hook.");
		Thread shutdownHookThread = new Thread("Web Server Manager Shutdown") {
			@Override
			public void run() {
				shutDown();
			}
		};
		// The hook calls shutDown at JVM exit. If shutDown was already called explicitly, it runs
		// a second time.
		Runtime.getRuntime().addShutdownHook(shutdownHookThread);

        this.generateNeXposeSkin(oemConfig);
        this.generateFeatureSet(featureSet);
	}

	/**
	 * This method will configure the web server with all of
	 * the values read in from the server configuration.
	 *
	 * @param   configFile  the configuration file to load.
	 */
	public void configure(File configFile) throws ParserConfigurationException, SAXException, IOException, TagException {
		// These checks run before resetConfig, so a bad file leaves the current configuration
		// untouched.
		if (!configFile.exists()) {
			throw new IllegalArgumentException("Config file does not exist: " + configFile);
		}

		if (configFile.isDirectory()) {
			throw new IllegalArgumentException("Config file is a directory: " + configFile);
		}

		if (!configFile.canRead()) {
			throw new IllegalArgumentException("Config file cannot be read: " + configFile);
		}

		// Defaults are restored first so that values from an earlier configuration do not carry
		// over into this one.
		this.resetConfig();
		m_xmlConfigurer.configure(configFile, this);
	}

	public void acceptLogins() {
		m_acceptLogins = true;
		// ms_userManager is created while configure runs, so this must only be called after
		// configuration.
		ms_userManager.init();
	}

	/**
	 * Shutdown Tomcat and clear variables.
	 */
	public void shutDown() {
		LoggerConstants.DEFAULT_LOGGER.info("Shutting down web server...");

		m_shutdownCalled.set(true);
		// Tomcat is stopped before the tag library container is shut down and the settings are
		// reset. resetConfig also turns login acceptance back off.
		m_tomcatServer.shutdown();

		m_tlContainer.shutDown();
		this.resetConfig();
	}

	/**
	 * Reset the configuration to default values.
	 */
	private void resetConfig() {
		m_serverRoot = "";
		m_docRoot = null;
		m_webTempRoot = null;
		m_port = DEFAULT_PORT;
		m_minServerThreads = DEFAULT_MIN_THREADS;
		m_maxServerThreads = DEFAULT_MAX_THREADS;
		m_defaultStartPage = DEFAULT_START_PAGE;
		m_defaultHomePage = DEFAULT_HOME_PAGE;
		m_defaultLoginPage = DEFAULT_LOGIN_PAGE;
		m_defaultErrorPage = DEFAULT_ERROR_PAGE;
		m_maintenanceModePage = DEFAULT_MAINTENANCE_MODE_PAGE;
		m_socketTimeout = DEFAULT_SOCKET_TIMEOUT;

		m_serverName = DEFAULT_SERVER_NAME;
		m_hostName = DEFAULT_HOST_NAME;
		m_badLoginLockout = 3;
		m_acceptLogins = false;
	}

	public void deployWARs() {
		m_tomcatServer.doWARDeploy();
	}

	/**
	 * This method will restart the Tomcat server without reconfiguring.
	 *
	 * @throws  KeyStoreException   If the server is unable to access the keystore.
	 * @throws  NoSuchAlgorithmException    The requested algorithm for the key value is invalid.
	 * @throws  CertificateException    Unable to read the certificate file.
	 * @throws  LifecycleException  Can't stop the Tomcat server.
	 * @throws  IOException Can't open information from the server from a file.
	 */
	public synchronized void serverRestart() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, LifecycleException, IOException {
        // This restarts the same TomcatServer instance. The server XML is not re-read.
        m_tomcatServer.shutdown();
        m_tomcatServer.startServer();
	}

	/**
	 * This method will reconfigure the web server using the supplied
	 * configuration file.
	 *
	 * @param   configFile  the configuration file to load.
	 */
	public synchronized void configRestart(File configFile) throws ParserConfigurationException, SAXException, IOException, TagException {
		// A null file is ignored without any message.
		if (configFile != null) {
			LoggerConstants.DEFAULT_LOGGER.info("Reconfiguring web server.");
			this.configure(configFile);
		}
	}

	public synchronized void startWebServer() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, LifecycleException, IOException {
        // A new TomcatServer is built on every call, taking its settings from NSC's global state.
        m_tomcatServer = new TomcatServer(NSC.getRootDir(), NSC.getConfig(), NSC.getSSLServerInfo(), NSC.getFeatureSet());
        m_tomcatServer.startServer();
	}

	/**
	 * This method will reset the Tomcat server without changing its configuration.
	 *
	 * @throws  KeyStoreException   If the server is unable to access the keystore.
	 * @throws  NoSuchAlgorithmException    The requested algorithm for the key value is invalid.
	 * @throws  CertificateException    Unable to read the certificate file.
	 * @throws  IOException Can't open information from the server from a file.
	 */
	public void resetServerConfig() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, LifecycleException {
		m_tomcatServer.resetConfig();
	}

	/**
	 * This method will set the default home page.
	 * @param defHomePage   The default home page for users who log in.
	 */
	public void setDefaultHomePage(String defHomePage) {
		m_defaultHomePage = defHomePage;
	}

	/**
	 * This method will set the port number for the Tomcat server.
	 *
	 * @param   portNumber  The web server's port number.
	 *
	 */
	public void setWebServerPort(int portNumber) {
		// Only ports 1 to 65535 are accepted. Anything else throws instead of falling back to the
		// default.
		if (portNumber >= 1 && portNumber <= 65535) {
			m_port = portNumber;
		}
		else {
			throw new IllegalArgumentException("The port number specified was invalid.");
		}
	}

	/*
	 * Sets the number of bad logins allowed before a user's account
	 * is locked.
	 *
	 * @param   numberOfTries   the number of tries before a user is locked out.
	 */
	public void setBadLoginLockout(int numberOfTries) {
		m_badLoginLockout = numberOfTries;
	}

	public int getMinServerThreads() {
		return m_minServerThreads;
	}

	public void setMinServerThreads(int threads) {
		// A negative count falls back to the default instead of throwing.
		if (threads < 0) {
			threads = DEFAULT_MIN_THREADS;
		}

		m_minServerThreads = threads;
	}

	public int getMaxServerThreads() {
		return m_maxServerThreads;
	}

	public void setMaxServerThreads(int threads) {
		if (threads < 0) {
			threads = DEFAULT_MAX_THREADS;
		}
		// The result is kept at or above the current minimum. For example, with a minimum of 20
		// and a requested 15, the maximum becomes 30. The minimum therefore has to be set before
		// this is called.
		if (threads < m_minServerThreads) {
			threads = m_minServerThreads + 10;
		}

		m_maxServerThreads = threads;
	}

	/**
	 * This method will set the socket timeout for client sockets.
	 *
	 * @param   timeInMilliSeconds  the socket timeout time in milliseconds.
	 */
	public void setSocketTimeout(int timeInMilliSeconds) {
		m_socketTimeout = timeInMilliSeconds;
	}

	/**
	 * This method will return the NSC IO timeout to the web server
	 *
	 * @return timeInMilliSeconds the socket timeout time in milliseconds.
	 */
	public int getSocketTimeout() {
		return m_socketTimeout;
	}

	/**
	 * This method will reset the session timeout.
	 *
	 * @param   timeInSeconds   The time in seconds before sessions expire.
	 */
	public void resetTimeoutOfActiveSessions(int timeInSeconds) {
		// The session registry returns a raw collection, hence the double cast. Only sessions that
		// exist now are changed.
		for (HttpSession session : (Collection<HttpSession>) (Collection) MVCAvoidUsingMeBeanProvider.getSessionRegistry().getHttpSessions()) {
			session.setMaxInactiveInterval(timeInSeconds);
		}
	}

	/**
	 * Export the application server's feature set to disk for use by the client
	 * application.
	 *
	 * @param featureSet The application server's feature set.
	 * @throws IOException Thrown if write to <code>nexpose-features.js</code> fails.
	 */
	public void generateFeatureSet(FeatureSet featureSet) throws IOException {
		// The file is written to docRoot/scripts. If no doc root has been set, the path is
		// relative to the working directory.
		File exportFile = new File(new File(m_docRoot, "scripts"), "nexpose-features.js");

		LoggerConstants.DEFAULT_LOGGER.info("Generating feature set: {}", exportFile.getAbsolutePath());

		BufferedFormattedWriter writer = null;
		ByteArrayOutputStream baos = null;
		ByteArrayInputStream bais = null;

		try {
			// Build the features file as a byte array first
			baos = new ByteArrayOutputStream(8192);
			writer = new BufferedFormattedWriter(baos);
			FeatureSetExporter exporter = new FeatureSetExporter();
			exporter.export(writer, (IFeatureSet) featureSet);
			writer.flush();

			// The writer is closed and nulled here so that the finally block does not flush it a
			// second time.
			writer.close();
			writer = null;

			bais = new ByteArrayInputStream(baos.toByteArray());

			// Try up to five times to write the file.
			boolean success = false;
			// There are at most 5 attempts, with a 500 ms pause after each failure, adding up to
			// about 2.5 seconds of waiting.
			for (int tries = 0; tries < 5; tries++) {
				try {
					bais.reset();
					IOTools.pipeStream(bais, exportFile);
					success = true;
					break;
				} catch (IOException e) {
					LoggerConstants.DEFAULT_LOGGER.warn("Unable to update feature set.");
				}

				try {
					// An interrupt only cuts this pause short. The exception is swallowed, so the
					// thread's interrupted status stays cleared.
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
			}

			// This is reached only when all 5 attempts have failed.
			if (!success) {
				throw new IOException("Cannot write feature set file.");
			}
		} finally {
			if (writer != null) {
				try {
					writer.flush();
					writer.close();
				} catch (IOException e) {
				}
				writer = null;
			}

			if (bais != null) {
				try {
					bais.close();
				} catch (IOException e) {
				}

				bais = null;
			}

			if (baos != null) {
				try {
					baos.close();
				} catch (IOException e) {
				}
				baos = null;
			}
		}
	}

	@Override
	public boolean isAcceptingLogins() {
		return m_acceptLogins;
	}

	/**
	 * This method will build the tenant root.
	 *
	 * @param   tenant  The tenant for the tenant root.
	 *
	 * @return  Root directory for this tenant.
	 * @throws IOException
	 */
	@Override
	public File getTenantRoot(SiloID tenant) throws IOException  {
		if (tenant == null) {
			throw new IllegalArgumentException("Silo ID must be specified.");
		}

		// The tenant's directory is docRoot/silos/ followed by the tenant ID.
		File tenantRoot = new File(new File(m_docRoot, "silos"), (String)tenant.getID());
		if (!tenantRoot.exists()) {
			// The result of mkdirs is not checked. The isDirectory test below catches both a
			// failed create and an existing plain file with this name.
			tenantRoot.mkdirs();
		}

		if (!tenantRoot.isDirectory()) {
			throw new IOException(tenantRoot.toString() + " is not a valid directory.");
		}

		// The canonical path is returned, so symlinks and ".." segments are already resolved.
		return tenantRoot.getCanonicalFile();
	}

	@Override
	public int getWebServerPort() {
		return m_port;
	}

	@Override
	public IUserManager getUserManager() {
		return ms_userManager;
	}

	@Override
	public String getHostName() {
		return m_hostName;
	}

	@Override
	public void setHostName(String hostname) {
        m_hostName = hostname;
	}

	@Override
	public File getDocumentRoot() {
		return m_docRoot;
	}

	@Override
	public File getWebTempRoot() {
		return m_webTempRoot;
	}

    @Override
    public String getVirtualPath(File file) throws IOException {
        // The path is canonicalized first so that ".." segments and symlinks cannot place a file
        // outside the doc root once the check has passed.
        file = file.getCanonicalFile();
        // A negative result from IOTools.under is treated as lying outside the doc root.
        if (IOTools.under(m_docRoot, file) < 0) {
            throw new HTTPException(HttpServletResponse.SC_NOT_FOUND);
        }

        String filePath = file.getPath();
        String docRootPath = m_docRoot.getPath();
        if (!filePath.startsWith(docRootPath)) {
            throw new HTTPException(HttpServletResponse.SC_NOT_FOUND);
        }

        String virtualPath;
        if (filePath.length() == docRootPath.length()) {
            virtualPath = "/";
        } else {
            // The "+ 1" skips the separator after the doc root. For example, doc root /opt/web and
            // file /opt/web/scripts/a.js give "scripts/a.js", which becomes "/scripts/a.js". On
            // Windows, backslashes are then turned into forward slashes.
            virtualPath = filePath.substring(docRootPath.length() + 1);
            if (!virtualPath.startsWith("/")) {
                virtualPath = "/" + virtualPath;
            }
            virtualPath = virtualPath.replace(File.separatorChar, '/');
        }

        return virtualPath;
    }

	@Override
	public String getServerRoot() {
		return m_serverRoot;
	}

	@Override
	public String getServerName() {
		return m_serverName;
	}

	@Override
	public String getDefaultStartPage() {
		return m_defaultStartPage;
	}

	@Override
	public String getDefaultHomePage() {
		return m_defaultHomePage;
	}

	@Override
	public String getDefaultLoginPage() {
		return m_defaultLoginPage;
	}

	@Override
	public String getDefaultErrorPage() {
		return m_defaultErrorPage;
	}

	@Override
	public String getMaintenanceModePage() {
		return m_maintenanceModePage;
	}

	@Override
	public int getLoginLockoutLimit() {
		return m_badLoginLockout;
	}

	@Override
	public String getResetPasswordPage() {
		return m_resetPasswordPage;
	}

	////////////////////////////////////////////////////////////////////////////
	// Package-private configuration methods used by WebServerManagerXMLConfigurer
	////////////////////////////////////////////////////////////////////////////
	void createUserManager(Properties properties) {
		// The lockout limit is copied into the properties when the user manager is created. A
		// later setBadLoginLockout does not reach the existing user manager.
		properties.setProperty("com.belbeno.nexpose.keystore.limit", Integer.toString(m_badLoginLockout));

		UserManagerFactory.getInstance();
		ms_userManager = UserManagerFactory.produce(properties);
	}

	/**
	 * This method sets the server root for the server.
	 *
	 * @param   serverRoot  The directory that contains the server root.
	 *
	 * @throws IOException When setting the web temp root fails.
	 */
	void setServerRoot(String serverRoot) throws IOException {
        m_serverRoot = serverRoot;
        // The temp directory is always "temp" under the server root, stored in canonical form and
        // created if it is missing.
        m_webTempRoot = new File(serverRoot, "temp").getCanonicalFile();
		if (!m_webTempRoot.exists()) {
			m_webTempRoot.mkdirs();
		}
	}

	/**
	 * Reads the default HTTP errors information from a configuration file and builds
	 * up the error response information.
	 *
	 * @param httpdErrorStringsFile The configuration file to read.
	 */
	void setErrorStringsFile(String httpdErrorStringsFile) {
		Properties serverConfig = new Properties();
		FileInputStream fis = null;
		try {
			// If the file is missing or unreadable, a warning is logged and HTTPDErrorStrings is
			// left unconfigured.
			fis = new FileInputStream(httpdErrorStringsFile);
			serverConfig.load(fis);
			HTTPDErrorStrings.configure(serverConfig);
		} catch (IOException ignored) {
            LoggerConstants.DEFAULT_LOGGER.warn("Can't locate or load err strings file, proceeding with none");
		} finally {
			try {
				if (fis != null) fis.close();
			} catch (IOException ignored) {}
		}
	}

	void setDefaultStartPage(String defStartPage) {
		m_defaultStartPage = defStartPage;
	}

	void setDefaultLoginPage(String defLoginPage) {
		m_defaultLoginPage = defLoginPage;
	}

	void setDefaultErrorPage(String defErrorPage) {
		m_defaultErrorPage = defErrorPage;
	}

	void setMaintenanceModePage(String maintenanceModePage) {
		this.m_maintenanceModePage = maintenanceModePage;
	}

	void setServerName(String serverName) {
		m_serverName = serverName;
	}

	void setDocRoot(File docRoot) throws IOException {
		// The doc root is stored in canonical form, which getVirtualPath relies on for its prefix
		// comparison.
		m_docRoot = docRoot.getCanonicalFile();
	}

    private void generateNeXposeSkin(OEMConfig oemConfig) throws IOException {
        File exportFile = new File(new File(m_docRoot, "scripts"), "nexpose-skin.js");

        LoggerConstants.DEFAULT_LOGGER.info("Generating skin: {}", exportFile.getAbsolutePath());

        // This writes straight to the target file, unlike generateFeatureSet. An exception during
        // export therefore leaves an empty or partial skin file.
        if (exportFile.exists()) {
            exportFile.delete();
        }
        exportFile.createNewFile();

        BufferedFormattedWriter writer = null;
		try {
            writer = new BufferedFormattedWriter(new FileOutputStream(exportFile));
            SkinExporter exporter = new SkinExporter();
            exporter.export(writer, oemConfig);
        } finally {
			if (writer != null) {
				try {
					writer.flush();
					writer.close();
				} catch (IOException e) {
				}
				writer = null;
			}
		}
    }
}
