package com.belbeno.nexpose.nsc;

import com.belbeno.editions.LicensedOption;
import com.belbeno.nex.system.db.DBConfig;
import com.belbeno.nex.system.db.connection.ConnectionPoolConfig;
import com.belbeno.nexpose.admin.GlobalDistribution;
import com.belbeno.nexpose.alert.IAlertSettings;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.engine.ScanEngineType;
import com.belbeno.nexpose.nsc.exposure.analytics.ExposureAnalyticsRegion;
import com.belbeno.nexpose.site.SiteService;
import com.belbeno.support.SupportProxyConfig;
import com.belbeno.updater.UpdateConfig;
import com.belbeno.usermanage.AuthConfig;
import com.belbeno.util.UniqueIDGenerator;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * The <code>NSCConfig</code> class provides simple accessors to the
 * NSC's configuration parameters.
 */
public class NSCConfig {
	/* NSC identification */
	private final String m_name;
	/**
	 * Not final, because setSerialNumber can replace it after construction.
	 */
	private String m_serialNo;
	private final long m_installDate;
	/**
	 * Changed only by setLatestRunDate, which never moves it backwards.
	 */
	private long m_latestRunDate;

	/* NSC metadata */
	private byte[] m_secBlob;

	/* Connectivity parameters */
	private DBConfig m_dbCfg;
	/**
	 * None of the web settings below are range-checked by their setters.
	 */
	private int m_webPort;
	private int m_sessionTimeout;
	private int m_webMinThreads;
	private int m_webMaxThreads;
	private int m_webLockout;
	private static final boolean DEFAULT_SELF_PROTECTION = true;

	private UpdateConfig m_updateCfg;
	/**
	 * Null until setSupportConfig is called.
	 */
	private SupportProxyConfig m_supportCfg;

	/* NSC global configuration settings */
	private final List<IAlertSettings> m_alertSettings;
	private final List<IAlertSettings> m_disabledAlertSettings;
	private final List<AuthConfig> m_authConfigs;
	/**
	 * Two-factor authentication is off by default.
	 */
	private boolean m_twoFactorAuthentication;

	private long m_idleTimeout;
	private int m_scanThreadsLimit;
	private boolean m_selfprotection;
	private boolean m_incrementalScan;

	// Scan status thread pool settings
	private long m_scanStatusThreadPoolKeepAliveTime;
	private int m_coreScanStatusThreadPoolSize;

	private ConnectionPoolConfig m_dbcpCfg;
	
	// Controls communication between the HTTP server to the scan engines. 
	private int m_connectionTimeout;
	private int m_readTimeout;
	
	/* HTTP-only cookie flag. */
	private boolean m_httpOnlyFlag;	
	
	/* Placeholder number used to defined the maximum number for some of the GlobalSettings
	 * limiters if the database version does not support pools.
	 * */
	private static final int POOLS_NOT_SUPPORTED = -1;
	
	private int m_engineListenerPort;

	//UberCloud Exposure Analytics Options
	private boolean m_exposureAnalyticsEnabled = false;
	//US East is the default region
	private ExposureAnalyticsRegion m_exposureAnalyticsRegion = ExposureAnalyticsRegion.US_EAST_1;
	
	/**
	 * False until setDashboardTourViewed(true) is called.
	 */
	private boolean m_dashboardTourViewed;
	
	// Console UUID system preference
	private UUID m_consoleUuid;

    /**
     * Null until setConsoleName is called. The constructor does not set it.
     */
    private String m_consoleName;

	// Global SMTP distribution
	private GlobalDistribution m_globalSMTPDistribution;

	// Indicates whether telemetry data can be sent
	private boolean m_analyticsEnabled = true;
		
	/**
	 * Creates a new configuration instance with a new name, a newly generated
	 * serial number, and the current time as install and latest run date.
	 * 
	 * @param name The name.
	 */
	public NSCConfig(String name) {
		// The two currentTimeMillis calls run separately, so the latest run date may be a
		// millisecond later than the install date.
		this(name, initSerialNumber(), System.currentTimeMillis(), System.currentTimeMillis(), null, null);
	}

    /**
	 * Creates a new configuration instance with a new name, a newly generated
	 * serial number, and the current time as install and latest run date.
	 * 
	 * @param name The name.
	 * @param dbType The database type.
	 */
	public NSCConfig(String name, String dbType) {
		// The two timestamps are read separately and may differ by a millisecond.
		this(name, initSerialNumber(), System.currentTimeMillis(), System.currentTimeMillis(), dbType, null);
	}
	
	NSCConfig(String name, String serialNo, long installDate, long latestRunDate) {
	    this(name, serialNo, installDate, latestRunDate, null, null);
	}

	/**
	 * Creates a new configuration instance from the supplied application
	 * attributes.
	 * 
	 * @param name The new name.
	 * @param serialNo The new serial number.
	 * @param installDate The new installation date.
	 * @param latestRunDate The new latest run date.
	 * @param dbType The database type.
	 * @param dbName The database name, or <code>null</code> for the default.
	 */
	NSCConfig(String name, String serialNo, long installDate, long latestRunDate, String dbType, String dbName) {
		 // Set up identification and metadata
		m_name = name;
		m_serialNo = serialNo;
		m_installDate = installDate;
		m_latestRunDate = latestRunDate;

		// Set up standard connectivity parameters
		m_webPort = 3780;
		m_sessionTimeout = 600;
		m_webMinThreads = 10;
		m_webMaxThreads = 100;
		// Four failed logins is the default lockout limit.
		m_webLockout = 4;
		
		// Set default database parameters
	    if (dbType == null)
	        dbType = "postgresql";
		// A null database name falls back to "nexpose". Only the name is passed on to DBConfig.
		if (dbName == null)
		    dbName = "nexpose";
		m_dbCfg = new DBConfig(dbName);
		// The maintenance pool gets 20 threads by default.
		m_dbCfg.setMaintenanceThreadPoolSize(20);

		m_dbcpCfg = new ConnectionPoolConfig();
		// POOLS_NOT_SUPPORTED (-1) is stored as the limit for both admin and silo pools until a
		// real configuration replaces this one.
		m_dbcpCfg.setMaximumAdminDBConnectionPoolSize(POOLS_NOT_SUPPORTED);
		m_dbcpCfg.setMaximumSiloDBConnectionPoolSize(POOLS_NOT_SUPPORTED);
		// 256 is the default maximum for the prepared statement pool.
		m_dbcpCfg.setMaximumPreparedStatementPoolSize(256);

        m_updateCfg = new UpdateConfig();

		// Set up global settings collections
		m_alertSettings = new ArrayList<IAlertSettings>();
		m_disabledAlertSettings = new ArrayList<IAlertSettings>();
		m_authConfigs = new ArrayList<AuthConfig>();

		// Set up additional scan parameters
		m_idleTimeout = 180000L;
		// The keep-alive time copies the idle timeout only here. Later calls to setIdleTimeout do
		// not change it. Both start at 180000 ms (3 minutes), which is also the lowest value
		// either setter accepts.
		m_scanStatusThreadPoolKeepAliveTime = m_idleTimeout;
		// 3 is also the lowest size setCoreScanStatusThreadPoolSize accepts.
		m_coreScanStatusThreadPoolSize = 3;
		
		// 15000 ms (15 s) to connect and 900000 ms (15 minutes) to read. Both are above the
		// setters' minimums of 1000 and 60000 ms.
		m_connectionTimeout = 15000;
		m_readTimeout = 900000;

		// Incremental Scans default to off
		m_incrementalScan = false;
		
	    // Self protection defaults to on
		m_selfprotection = DEFAULT_SELF_PROTECTION;
		// -1 is the only value below 1 that setScanThreadsLimit accepts, so this default passes
		// that setter's checks.
		m_scanThreadsLimit = -1;

		m_twoFactorAuthentication = false;

		// 40815 is the default engine listener port. Its setter does not check the range.
		m_engineListenerPort = 40815;

		// Exposure Analytics Options
		m_exposureAnalyticsEnabled = false;
		m_exposureAnalyticsRegion = ExposureAnalyticsRegion.US_EAST_1;
	}

	/**
	 * Generates a new NSC serial number based on its server address.
	 * Note that the loopback address may be returned, yielding the same
	 * serial number on different hosts.
	 * @return The serial number.
	 */
	public static String initSerialNumber() {
		StringBuffer sb = new StringBuffer();
		sb.append("NSC @ ");
		// Any failure of the host lookup is caught, so generating a serial number never throws
		// here. The exception text becomes the seed instead, and hosts that fail the same way
		// produce the same input.
		try {
			// InetAddress.toString gives the "hostname/address" form, so both the name and the
			// address feed the seed.
			sb.append(InetAddress.getLocalHost().toString());
		} catch (Throwable x) {
			sb.append(x.toString());
		}
		return UniqueIDGenerator.getInstance().generateUniqueID(sb.toString());
	}

	/**
	 * Returns the NSC name.
	 * 
	 * @return The NSC name.
	 */
	public String getName() { return m_name; }
    
    /**
     * Returns the NSC serial number. The serial number is a 40-character
     * code that can uniquely identify installations of the NSC. 
     * Unless it has been edited by an administrator, it is generated 
     * from the local host address by {@link #initSerialNumber()}.
     * 
     * @return The serial number.
     */
    public String getSerialNumber() { return m_serialNo; }
    
    /**
     * Sets a new NSC serial number.
     * 
     * @param serialNumber The new serial number.
     */
    void setSerialNumber(String serialNumber) {
    	// A null serial number fails at length() with a NullPointerException, not the
    	// IllegalArgumentException below. Only this setter checks the length. The constructors
    	// store whatever serial number they are given.
    	if (serialNumber.length() != 40) {
    		throw new IllegalArgumentException("Invalid NSC serial number");
    	} else {
    		m_serialNo = serialNumber;
    	}
    }
   
    /**
     * Returns the date when the NSC was first started.
     *
     * @return The date when the NSC was first started.
     */
    public long getInstallDate() { return m_installDate; }
    
    /**
     * Returns the latest run date. The latest run date is updated on
     * every NSC launch. This is not necessarily the latest shutdown time;
     * consider a shutdown due to power failure as an edge case.
     *
     * @return The latest run date.
     * @see #setLatestRunDate
     */
    public long getLatestRunDate() { return m_latestRunDate; }
    
    /**
     * Sets the latest run date. If the run date that is supplied is not later
     * than the date that is already set, then the update is ignored.
     *
     * @param latestRunDate The new latest run date.
     * @see #getLatestRunDate
     */
    void setLatestRunDate(long latestRunDate) {
    	// Only a strictly later time is stored, so an equal or earlier value leaves the date
    	// unchanged and it never moves backwards through this setter.
    	if (latestRunDate > m_latestRunDate)
    		m_latestRunDate = latestRunDate;
    }

    /**
     * Returns the binary blob that was created with the NSC's security
     * framework.
     * 
     * @return The security blob.
     */
    byte[] getSecurityBlob() { return m_secBlob; }
    
    /**
     * Sets the binary blob that was created with the NSC's security
     * framework.
     * 
     * @param secBlob The security blob.
     */
    void setSecurityBlob(byte[] secBlob) { m_secBlob = secBlob; }
    
    /**
     * Returns the database configuration.
     *
     * @return The DBConfig.
     */
    public DBConfig getDBConfig() { return m_dbCfg; }
    
    /**
     * Sets the NSC database configuration.
     * 
     * @param dbCfg The new database configuration.
     */
    public void setDBConfig(DBConfig dbCfg) { m_dbCfg = dbCfg; }
    
	/**
	 * Returns the web server port.
	 * 
	 * @return The web server port.
	 */
	public int getWebServerPort() { return m_webPort; }
	
	/**
	 * Sets the web server port.
	 * 
	 * @param webPort The web server port.
	 */
	public void setWebServerPort(int webPort) { m_webPort = webPort; }

    /**
     * Returns the web server's session timeout.
     * 
     * @return The timeout.
     */
    public int getSessionTimeout() { return m_sessionTimeout; }
    
    /**
     * Sets the web server's session timeout.
     * 
     * @param timeout The new session timeout.
     */
    public void setSessionTimeout(int timeout) { m_sessionTimeout = timeout; }
    
    /**
     * Returns the web server's minimum number of threads. This value
     * represents the  minimum number of threads that the application
     * container will allocate at start-up.
     * 
     * @return The minimum number of threads.
     */
    public int getWebMinThreads() { return m_webMinThreads; }
    
    /**
     * Sets the web server's minimum number of threads.
     * 
     * @param min The new minimum number of threads.
     */
    public void setWebMinThreads(int min) { m_webMinThreads = min; }
    
    /**
     * Returns the web server's maximum number of threads. This value
     * represents the maximum number of concurrent connections that the
     * application container will allow beyond the minimum number.
     * 
     * @return The maximum number of threads.
     */
    public int getWebMaxThreads() { return m_webMaxThreads; }
    
    /**
     * Sets the web server's maximum number of threads.
     * 
     * @param max The new maximum number of threads.
     */
    public void setWebMaxThreads(int max) { m_webMaxThreads = max; }
    
    /**
     * Returns the core thread pool size for scan status threads.
     * 
     * @return Thread pool size.
     */
    public int getCoreScanStatusThreadPoolSize() { return m_coreScanStatusThreadPoolSize; }
    
    /**
     * Sets the core thread pool size for scan status threads. The minimum is 3.
     * 
     * @param size New core pool size.
     */
    public void setCoreScanStatusThreadPoolSize(int size) {
    	// Sizes below 3 are rejected, and the current size is kept.
    	if (size < 3)
    		throw new IllegalArgumentException("Core thread pool size is invalid (Minimum: 3).");
    	else
    		m_coreScanStatusThreadPoolSize = size;
    }
    
    /**
     * Returns the scan status thread pool keep-alive time in milliseconds.
     * 
     * @return Keep alive time, in milliseconds.
     */
    public long getScanStatusKeepAliveTime() { return m_scanStatusThreadPoolKeepAliveTime; }
    
    /**
     * Sets the scan status thread pool keep-alive time. The minimum is
     * 180000 milliseconds.
     * 
     * @param timeout Keep alive time, in milliseconds.
     */
    public void setScanStatusKeepAliveTime(long timeout) {
    	// 180000 ms is the same minimum the idle timeout enforces.
    	if (timeout < 180000L) {
    		throw new IllegalArgumentException("ScanStatus keep alive time is invalid (Miniumum: 180000 milliseconds).");
    	} else {
    		m_scanStatusThreadPoolKeepAliveTime = timeout;
    	}
    }

    /**
     * Returns whether the NSC process should take additional
     * measures to maintain its own low priority.
     *
     * @return Whether the NSC process should take
     * additional measures to maintain its own low priority. 
     */
    public boolean getSelfProtection() { return m_selfprotection; } 
    
    /**
     * Sets whether the NSC process should attempt to preserve its current
     * run-time priority by launching child processes with the absolute lowest
     * priority.
     * 
     * @param selfprotection Whether the NSC process should attempt to
     * preserve its current run-time priority by launching child processes with
     * the absolute lowest priority.
     */
    public void setSelfProtection(boolean selfprotection) { this.m_selfprotection = selfprotection; }
    
    /**
     * Returns the idle connection timeout in milliseconds. The minimum setting
     * is 180000 milliseconds, which is also the default.
     * 
     * @return The idle connection timeout.
     */
    public long getIdleTimeout() { return m_idleTimeout; }
    
    /**
     * Sets the idle connection timeout in milliseconds. The minimum setting
     * is 180000 milliseconds.
     * 
     * @param timeout The idle connection timeout.
     */
    public void setIdleTimeout(long timeout) { 
    	// Values below 3 minutes are rejected. The keep-alive time is not updated to match.
    	if (timeout < 180000L) {
    		throw new IllegalArgumentException("Connection timeout value invalid (Minimum: 180000 milliseconds).");
    	} else
    		m_idleTimeout = timeout; 
    }
    
    /**
     * Returns the connection timeout. The minimum setting is 
     * 1000 milliseconds.
     * 
     * @return The connection timeout in milliseconds.
     */
    public int getConnectionTimeout() {return m_connectionTimeout; }
    
    /**
     * The number of milliseconds to wait when trying to establish a connection 
     * to a scan engine. The minimum setting is 1000 milliseconds.
     * 
     * @param connectionTimeout the value to set in milliseconds
     */
    public void setConnectionTimeout(int connectionTimeout) {
    	// Below 1000 ms is rejected, and the previous value is kept.
    	if (connectionTimeout < 1000) {
    		throw new IllegalArgumentException("Connection timeout value invalid (Minimum: 1000 milliseconds).");
    	} else
    		m_connectionTimeout = connectionTimeout;
    }
    
    /**
     * Returns the connection read timeout. The minimum setting is 
     * 60000 milliseconds.
     * 
     * @return The connection read timeout.
     */
    public int getReadTimeout() { return m_readTimeout; }
    
    /**
     * The number of milliseconds to wait when trying to read information 
     * from a scan engine. The minimum setting is 60000 milliseconds.
     * 
     * @param readTimeout the value to set in milliseconds
     */
    public void setReadTimeout(int readTimeout) {
    	// Below 60000 ms (one minute) is rejected, and the previous value is kept.
    	if (readTimeout < 60000) {
    		throw new IllegalArgumentException("Read timeout value invalid (Minimum: 60000 milliseconds).");
    	} else
    		m_readTimeout = readTimeout; 
    } 
    
    /**
     * Set whether incremental scans are enabled on the Console
     * 
     * @param incrementalScan the boolean flag to enabled or disabled incremental scans on the Console
     */
	public void setIncrementalScan(boolean incrementalScan) { 
		m_incrementalScan = incrementalScan; 
	} 
	
	/**
	 * Determines if incremental scans options are enabled on the Console.
	 * 
	 * @return True if incremental scans are enabled.
	 */
	public boolean getIncrementalScan() { return m_incrementalScan; }

	public int getScanThreadsLimit() {
		return m_scanThreadsLimit;
	}

	// Accepts -1 or a value from 1 to 999.
	public void setScanThreadsLimit(int scanThreadsLimit) {
		// This check runs first and rejects 0 and every negative value except -1. Values above 999
		// reach the second check. For example, 0 yields "cannot be 0" and 1000 yields the "greater
		// than 999" message.
		if (!(scanThreadsLimit >= 1 || scanThreadsLimit == -1)) {
			throw new IllegalArgumentException("Scan thread limit specified for scan templates cannot be " + scanThreadsLimit);
		} else if (!(scanThreadsLimit <= 999)) {
			throw new IllegalArgumentException("Scan thread limit specified for scan templates cannot be greater than 999");
		} else {
			m_scanThreadsLimit = scanThreadsLimit;
		}
	}

	/**
	 * Returns the maximum number of times a Console user may fail to login.
	 * 
	 * @return The maximum number of times a Console user may fail to login.
	 */
	public int getLoginLogoutLimit() { 
		return m_webLockout; 
	} 
	
	/**
	 * Sets the maximum number of times a Console user may fail to login.
	 * 
	 * @param webLockout The maximum number of times a Console user may fail to login.
	 */
	public void setLoginLockoutLimit(int webLockout) { 
		// No range check is made, so zero or negative limits are stored as given.
		m_webLockout = webLockout; 
	}
	
	/**
	 * Returns the NSC update configuration settings.
	 * 
	 * @return The NSC update configuration settings.
	 */
	public UpdateConfig getUpdateConfig() { return m_updateCfg; }
	
	/**
	 * Sets the NSC update configuration settings.
	 * 
	 * @param updateCfg The new NSC update configuration settings.
	 */
	void setUpdateConfig(UpdateConfig updateCfg) { m_updateCfg = updateCfg; }
	
	/*
	 * Alert settings
	 */
	
	/**
	 * Adds the supplied settings to the global configuration.
	 * 
	 * @param settings The alert settings to be added.
	 */
	public void addAlertSettings(IAlertSettings settings) {
		// Rejecting null keeps the enabled list free of nulls for anyone iterating it. Duplicates
		// are still accepted.
		if (settings == null) {
			throw new IllegalArgumentException("alertSettings cannot be null");
		} else {
			m_alertSettings.add(settings);
		}
	}

	/**
	 * Adds the supplied settings to the global disabled alert configuration list.
	 *
	 * @param settings The disabled alert settings to be added.
	 */
	public void addDisabledAlertSettings(IAlertSettings settings) {
		// The disabled list is checked separately. The same settings object may be added to both
		// lists.
		if (settings == null) {
			throw new IllegalArgumentException("alertSettings cannot be null");
		} else {
			m_disabledAlertSettings.add(settings);
		}
	}

	/**
	 * Returns the global alert settings.
	 * 
	 * @return The global alert settings.
	 */
	public Iterator<IAlertSettings> getAlertSettings() {
		// The iterator runs over the internal list, so calling its remove() changes this
		// configuration.
		return m_alertSettings.iterator();
	}
	
	/**
	 * Returns the global disabled alert settings.
	 * 
	 * @return The global disable alert settings.
	 */
	public Iterator<IAlertSettings> getDisabledAlertSettings() {
		// As with getAlertSettings, remove() on this iterator changes the stored list.
		return m_disabledAlertSettings.iterator();
	}
	
	/*
	 * AuthConfigs
	 */
	
	/**
	 * Adds a global authentication configuration.
	 * 
	 * @param authCfg The global authentication configuration to be added.
	 */
	public void addAuthConfig(AuthConfig authCfg) {
		if (authCfg == null) {
			throw new IllegalArgumentException(
					"Authentication config cannot be null");
		} else {
			// Names are not checked, so duplicates by name or by instance are both kept.
			m_authConfigs.add(authCfg);
		}
	}

	/**
	 * Removes the global authentication configuration with the given
	 * name.
	 * 
	 * @param name The name of the global authentication configuration
	 * to be removed.
	 */
	public void removeAuthConfig(String name) {
		// Only the first configuration with the given name is removed. Any others with that name
		// stay. A null name matches nothing under the equals contract.
		Iterator it = m_authConfigs.iterator();
		while (it.hasNext()) {
			AuthConfig curConfig = (AuthConfig) it.next();
			if (curConfig.getAuthName().equals(name)) {
				it.remove();
				break;
			}
		}
	}
	
	/**
	 * Removes the global authentication configuration.
	 * 
	 * @param authConfig The global authentication configuration to be removed.
	 */
	public void removeAuthConfig(AuthConfig authConfig) {
		// List.remove removes only the first element equal to the argument. Nothing happens if
		// there is no match.
		m_authConfigs.remove(authConfig);
	}
	
	/**
	 * Returns the global authentication configuration with the given name or
	 * <code>null</code> if none exists.
	 * 
	 * @param name The name of the authentication configuration.
	 * @return The global authentication configuration with the given name or
	 * <code>null</code> if none exists.
	 */
	public AuthConfig getAuthConfig(String name) {
	    // The first configuration with a matching name wins. addAuthConfig does not stop two
	    // configurations from sharing a name.
	    for (AuthConfig config : getAuthConfigs()) {
	        if (config.getAuthName().equals(name)) return config;
	    }
	    
	    return null;
	}

	/**
	 * Returns the global authentication configurations.
	 * 
	 * @return The global authentication configurations.
	 */
	public Iterable<AuthConfig> getAuthConfigs() {
		// This returns the internal list itself, so iteration sees later adds and removes.
		// Changing the list during iteration can throw ConcurrentModificationException.
		return m_authConfigs;
	}
	
	/**
	 * Returns the number of AuthConfigs.
	 * 
	 * @return The number of AuthConfigs.
	 */
	public int getNumberOfAuthConfigs(){
	    return m_authConfigs.size();
	}
	
	/**
	 * Determines if two-factor authentication is required.
	 * 
	 * @return <code>true</code> if two-factor authentication is required.
	 */
	public boolean getTwoFactorAuthentication() {
		return m_twoFactorAuthentication;
	}
	
	/**
	 * Sets if two-factor authentication is required.
	 * 
	 * @param blocked <code>true</code> if two-factor authentication is required.
	 */
	public void setTwoFactorAuthentication(boolean blocked) {
		m_twoFactorAuthentication = blocked;
	}

    /**
     * Get the maximum number of round robin pools.
     * - This value is only fetched if engine pools are supported by the feature set,
     *   next generation engine pools are not supported, and interleaving pools are not enabled.
     * If engine pools are not supported, the value is POOLS_NOT_SUPPORTED.
     * Otherwise the value returned is 0.
     *
     * @return the currently configured maximum number of round robin pools.
     */
	public int getCountRoundRobinPools(FeatureSet fs, SiteService ss) {
        // Only the feature set is checked for null. The site service is used only in the branch
        // that counts sites, so a null service passes unless that branch is taken.
        Objects.requireNonNull(fs, "FeatureSet cannot be null.");

        // The three pool counters split the supported case between them. If interleaving is
        // enabled, only getCountInterleavingPools returns the site count. Otherwise the next
        // generation flag picks either this method or getCountNextGenerationEnginePools. The other
        // two return 0. When pools are unsupported, all three return POOLS_NOT_SUPPORTED.
        if (!fs.isEnginePoolSupported()) return POOLS_NOT_SUPPORTED;
        else if (!fs.isNextGenerationEnginePoolSupported() && !fs.isInterleavingPoolEnabled()) {
	        return ss.getSiteCount(ScanEngineType.POOL);
        } else return 0;
    }

    /**
     * Get the maximum number of next generation engine pools.
     * - This value is only fetched if engine pools are supported by the feature set,
     *   next generation engine pools are supported, and interleaving pools are not enabled.
     * If engine pools are not supported, the value is POOLS_NOT_SUPPORTED.
     * Otherwise the value returned is 0.
     *
     * @return the currently configured maximum number of next generation engine pools.
     */
	public int getCountNextGenerationEnginePools(FeatureSet fs, SiteService ss) {
        // As with the round robin count, a null site service is reached only when next generation
        // pools are supported and interleaving is off.
        Objects.requireNonNull(fs, "FeatureSet cannot be null.");

        if (!fs.isEnginePoolSupported()) return POOLS_NOT_SUPPORTED;
        else if (fs.isNextGenerationEnginePoolSupported() && !fs.isInterleavingPoolEnabled()) return ss.getSiteCount(ScanEngineType.POOL);
        else return 0;
	}

    /**
     * Get the maximum number of interleaved engine pools.
     * - This value is only fetched if engine pools are supported by the feature set
     *   and interleaving pools are enabled.
     * If engine pools are not supported, the value is POOLS_NOT_SUPPORTED.
     * If engine pools are supported but interleaving pools are not enabled, then the count returned is 0.
     *
     * @return the currently configured maximum number of interleaving pools.
     */
	public int getCountInterleavingPools(FeatureSet fs, SiteService ss) {
        // A null site service is reached only when interleaving pools are enabled.
        Objects.requireNonNull(fs, "FeatureSet cannot be null.");

        if (!fs.isEnginePoolSupported()) return POOLS_NOT_SUPPORTED;
        else if (!fs.isInterleavingPoolEnabled()) return 0;
        else return ss.getSiteCount(ScanEngineType.POOL);
	}

	/**
	 * Returns the global authentication configurations of the given type.
	 * 
	 * @return The global authentication configurations of the given type.
	 */
	public Iterable<AuthConfig> getAuthConfigs(String type) {
		List<AuthConfig> list = new ArrayList<AuthConfig>();
		for (AuthConfig config : m_authConfigs) {
			// A null type throws NullPointerException here. The result is a new list, so changing
			// it does not affect the stored configurations.
			if (type.equals(config.getAuthType())) {
				list.add(config);
			}
		}
		return list;
	}
	
    /**
     * Returns the DBConnection pool configuration.
     * 
     * @return The DBConnection pool configuration.
     */
    public ConnectionPoolConfig getDBConnectionPoolConfig() { return m_dbcpCfg; }
    
    /**
     * Sets the DBConnection pool configuration. A <code>null</code> value is ignored.
     * 
     * @param dbcpCfg The new DBConnection pool configuration.
     */
    public void setDBConnectionPoolConfig(ConnectionPoolConfig dbcpCfg) {
    	// A null is ignored, and the constructor always sets a pool configuration, so
    	// getDBConnectionPoolConfig never returns null.
    	if (dbcpCfg != null) {
    		m_dbcpCfg = dbcpCfg;
    	}
    }

    /**
     * Returns the httpOnlyFlag
     * 
     * @return The HTTP-only cookie flag. 
     */
    public boolean getHttpOnlyFlag() { return m_httpOnlyFlag; }
    
    /**
     * Sets the httpOnlyFlag
     * 
     * @param httpOnlyFlag The HTTP-only cookie flag. 
     */
    public void setHttpOnlyFlag(boolean httpOnlyFlag) { m_httpOnlyFlag = httpOnlyFlag; }
    
    /**
	 * Returns the properties of the support proxy.
	 * 
	 * @return The support proxy configuration.
	 * @see SupportProxyConfig
	 */
    public SupportProxyConfig getSupportConfig()  {
    	// No support configuration is set in the constructor, so this is null until
    	// setSupportConfig is called.
    	return m_supportCfg;
    }
    
    /**
	 * Sets the properties of the support proxy.
	 * 
	 * @param supportCfg The new support proxy configuration.
	 * @see SupportProxyConfig
	 */
    public void setSupportConfig(SupportProxyConfig supportCfg) {
    	m_supportCfg = supportCfg;
    }

	public int getEngineListenerPort() {
		return m_engineListenerPort;
	}

	public void setEngineListenerPort(int m_engineListenerPort) {
		// The parameter has the field's name, so the this. qualifier is what makes the assignment
		// reach the field.
		this.m_engineListenerPort = m_engineListenerPort;
	}

	public boolean isExposureAnalyticsEnabled() {

		// The stored flag alone is not enough. This returns false while no license manager is set,
		// or when neither the exposure analytics nor the InsightVM option is licensed, even after
		// setExposureAnalyticsEnabled(true).
		return m_exposureAnalyticsEnabled && NSC.getLicenseManager() != null
				&& (NSC.getLicenseManager().isLicensedOption(LicensedOption.EXPOSURE_ANALYTICS.toString())
				    || NSC.getLicenseManager().isLicensedOption(LicensedOption.INSIGHT_VM.toString()));
	}

	public void setExposureAnalyticsEnabled(boolean m_exposureAnalyticsEnabled) {
		// The parameter shadows the field, so this. is required.
		this.m_exposureAnalyticsEnabled = m_exposureAnalyticsEnabled;
	}

	public ExposureAnalyticsRegion getExposureAnalyticsRegion() {
		return m_exposureAnalyticsRegion;
	}

	public void setExposureAnalyticsRegion(ExposureAnalyticsRegion m_exposureAnalyticsRegion) {
		// The region is stored without a null check.
		this.m_exposureAnalyticsRegion = m_exposureAnalyticsRegion;
	}

	/**
	 * Gets user-defined Insight Admin console name.
	 * @return The console name.
	 */
	public String getConsoleName() {
		return m_consoleName;
	}

	/**
	 * Sets user-defined Insight Admin console name.
	 * @param m_consoleName The console name.
	 */
	public void setConsoleName(String m_consoleName) {
		// The parameter shadows the field, so this. is required. The name is null until set.
		this.m_consoleName = m_consoleName;
	}
	
	/**
	 * Returns whether the dashboard has been viewed by a user yet.
	 *
	 * @return Whether the dashboard has been viewed by a user yet.
	 */
	public boolean hasDashboardTourViewed() {
		return m_dashboardTourViewed;
	}
	
	/**
	 * Sets whether the dashboard has been viewed by a user yet.
	 *
	 * @param dashboardTourViewed Whether the dashboard has been viewed by a user yet.
	 */
	public void setDashboardTourViewed(boolean dashboardTourViewed) {
		m_dashboardTourViewed = dashboardTourViewed;
	}

    /**
     * Sets the console UUID.
     * @param uuid the unique console identifier.
     */
    public void setConsoleUUID(UUID uuid) {
        m_consoleUuid = uuid;
    }

    /**
     * Returns the console UUID.
     * @return the UUID, or <code>null</code> if none is set.
     */
	public String getConsoleUuid() {
	    // The setter takes a UUID but this returns its string form, or null before any UUID is
	    // set.
	    return m_consoleUuid != null ? m_consoleUuid.toString() : null;
	}

	public GlobalDistribution getGlobalSMTPDistribution() {
		return m_globalSMTPDistribution;
	}

    public void setGlobalSMTPDistribution(GlobalDistribution globalSMTPDistribution) {
		m_globalSMTPDistribution = globalSMTPDistribution;
    }

	/**
	 * @return True if sending telemetry data is enabled, false otherwise
     */
	public boolean isAnalyticsEnabled() {
		// Defaults to true through the field initializer. The constructor does not change it.
		return m_analyticsEnabled;
	}

    public void setAnalyticsEnabled(boolean analyticsEnabled) {
		this.m_analyticsEnabled = analyticsEnabled;
	}
}
