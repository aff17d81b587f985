/*
 * Builds the Quartz properties for one silo. They name a JDBC job store with the PostgreSQL
 * delegate, two silo-specific data sources backed by silo connection provider classes, and thread
 * pool settings. getProperties fills the fixed keys first, then readConfig adds three thread
 * settings from an XML properties file, or fixed defaults when that file is absent.
 * PooledScheduler.create hands the result to StdSchedulerFactory.
 */
package com.belbeno.nexpose.scheduler;

import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Objects;
import java.util.Properties;

import org.quartz.impl.jdbcjobstore.JobStoreCMT;
import org.quartz.impl.jdbcjobstore.PostgreSQLDelegate;

public class QuartzConfigurationParser {
    private File m_quartzConfig;
    public QuartzConfigurationParser(File confDir) {
        // The file is resolved as <confDir>/conf/quartz_config.xml and is read only when
        // getProperties runs, so it may appear or change after construction.
        m_quartzConfig = new File(confDir, "conf/quartz_config.xml");
    }

    protected Properties getProperties(SiloID siloID)
            throws IOException {
        Objects.requireNonNull(m_quartzConfig, "Quartz configuration file must be set");
        Properties properties = new Properties();

        // Set the properties to use the JDBC jobstore.
        properties.put("org.quartz.scheduler.instanceName", siloID.getID());
        properties.put("org.quartz.scheduler.skipUpdateCheck","true");//skip version check against external service
        properties.put("org.quartz.scheduler.rmi.export", "false");
        properties.put("org.quartz.scheduler.rmi.proxy", "false");

        // Uses the SiloID's string form rather than getID(), so thread names follow whatever
        // toString returns.
        properties.put("org.quartz.threadPool.threadNamePrefix", "quartz-" + siloID);
        properties.put("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");

        properties.put("org.quartz.jobStore.useProperties", "false");
        properties.put("org.quartz.jobStore.tablePrefix", "qrtz_");

        properties.put("org.quartz.jobStore.class", JobStoreCMT.class.getName());
        properties.put("org.quartz.jobStore.driverDelegateClass", PostgreSQLDelegate.class.getName());

        // Data source names derive from the silo ID. For an ID of acme this gives
        // acme_nonManagedTxDS and acme_TxDS, with their settings under keys such as
        // org.quartz.dataSource.acme_TxDS.siloID.
        String nonManagedTxDSName = siloID.getID() + "_nonManagedTxDS";
        String nonManagedTxDSPrefix = "org.quartz.dataSource." + nonManagedTxDSName;

        String txDSName = siloID.getID() + "_TxDS";
        String txDSPrefix = "org.quartz.dataSource." + txDSName;

        // JobStoreCMT reads both names: the managed source for ordinary work and the non-managed
        // one for transactions it runs itself.
        properties.put("org.quartz.jobStore.nonManagedTXDataSource", nonManagedTxDSName);
        properties.put("org.quartz.jobStore.dataSource", txDSName);

        properties.put(nonManagedTxDSPrefix + ".connectionProvider.class", SiloTransactionConnectionProvider.class.getName());
        // Quartz hands extra keys under a data source prefix to that source's connection provider,
        // so each provider receives the silo ID.
        properties.put(nonManagedTxDSPrefix + ".siloID", siloID.getID());

        properties.put(txDSPrefix + ".connectionProvider.class", SiloConnectionProvider.class.getName());
        properties.put(txDSPrefix + ".siloID", siloID.getID());

        readConfig(properties);
        return properties;
    }

    private void readConfig(Properties properties) throws IOException {
        Properties config = new Properties();
        try {
            // Only FileNotFoundException falls back to defaults; a malformed file or any other
            // read error propagates as IOException through getProperties to its caller.
            config.loadFromXML(new FileInputStream(m_quartzConfig));
            properties.put("org.quartz.threadPool.threadCount", config.getProperty("org.quartz.threadPool.threadCount"));
            properties.put("org.quartz.threadPriority.threadCount", config.getProperty("org.quartz.threadPriority.threadCount"));
            properties.put("org.quartz.threadPool.threadsInheritContextClassLoaderOfInitializingThread", config.getProperty("org.quartz.threadPool.threadsInheritContextClassLoaderOfInitializingThread"));
        } catch (FileNotFoundException fnf) {
            LoggerConstants.DEFAULT_LOGGER.warn("Quartz configuration file not found. Loading default values");
            // Defaults used when the file is missing: ten pool threads, and threads that inherit
            // the initializing thread's context class loader.
            properties.put("org.quartz.threadPool.threadCount", "10");
            properties.put("org.quartz.threadPriority.threadCount", "5");
            properties.put("org.quartz.threadPool.threadsInheritContextClassLoaderOfInitializingThread", "true");
        }
    }
}
