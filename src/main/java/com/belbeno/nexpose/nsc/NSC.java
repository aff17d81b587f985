package com.belbeno.nexpose.nsc;

import static com.belbeno.log.LoggerConstants.DEFAULT_LOGGER;

import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.assessment.policy.PolicyFileSystem;
import com.belbeno.assessment.policy.plugin.CheckServiceUtils;
import com.belbeno.assessment.policy.service.PolicyCheckService;
import com.belbeno.assessment.policy.tenant.ResourceGroup;
import com.belbeno.auth.EncryptedCredentials;
import com.belbeno.auth.ICredentials;
import com.belbeno.content.service.ContentServiceRegistryFactory;
import com.belbeno.credential.FIPSMode;
import com.belbeno.extension.ExtensionManager;
import com.belbeno.credential.cert.KeyStoreManager;
import com.belbeno.crypt.SecretDecryptor;
import com.belbeno.crypt.SecretEncryptor;
import com.belbeno.db.postgres.Postgres;
import com.belbeno.db.postgres.SearchPath;
import com.belbeno.io.IOTools;
import com.belbeno.license.IProductActivator;
import com.belbeno.license.LicenseException;
import com.belbeno.logging.LogContext;
import com.belbeno.multitenant.locale.StaticLocaleProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.logging.handlers.ContextLogHandler;
import com.belbeno.nex.cmd.CommandExecutionException;
import com.belbeno.nex.cmd.ConsoleCommand;
import com.belbeno.nex.cmd.NoSuchCommandException;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;
import com.belbeno.nex.system.db.DBConfig;
import com.belbeno.nex.system.db.command.DBVersionedCommandRunner;
import com.belbeno.nex.system.db.schema.FileSystemSchemaLocator;
import com.belbeno.nex.system.db.schema.Schema;
import com.belbeno.nex.system.db.schema.SchemaCreator;
import com.belbeno.nex.system.db.schema.SchemaProvider;
import com.belbeno.nex.system.db.schema.SchemaType;
import com.belbeno.nex.system.db.schema.SiloSchema;
import com.belbeno.nex.system.silo.ISiloPostSaveHook;
import com.belbeno.nexpose.assetgroups.AssetGroupUpdateManager;
import com.belbeno.nexpose.console.GetPropertyCommand;
import com.belbeno.nexpose.content.service.ContentServiceRegistry;
import com.belbeno.nexpose.content.service.IContentServiceRegistry;
import com.belbeno.nexpose.datastore.DBManager;
import com.belbeno.nexpose.datastore.DataStoreLoginModule;
import com.belbeno.nexpose.datastore.DataStoreManager;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.assetgroups.DailyAssetGroupUpdateJob;
import com.belbeno.nexpose.assetgroups.DailyAssetGroupUpdateJobHandler;
import com.belbeno.nexpose.assets.AssetRetentionJob;
import com.belbeno.nexpose.assets.AssetRetentionJobHandler;
import com.belbeno.nexpose.engine.IEngineInfoService;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.legacy.SpringApplicationContextLocator;
import com.belbeno.nexpose.license.LicenseManager;
import com.belbeno.nexpose.license.NexposeLicenseManager;
import com.belbeno.nexpose.license.PolicyLicenseManager;
import com.belbeno.nexpose.license.ShowLicensesCommand;
import com.belbeno.nexpose.nsc.console.ImportAgentAssetsCommand;
import com.belbeno.nexpose.nsc.content.ConsoleContentLoadService;
import com.belbeno.nexpose.nsc.console.ImportOvalTestsCommand;
import com.belbeno.nexpose.nsc.console.ImportPolicyScanCommand;
import com.belbeno.nexpose.nsc.console.ImportScanCommand;
import com.belbeno.nexpose.nsc.console.ImportScansCommand;
import com.belbeno.nexpose.nsc.console.ResetPasswordCommand;
import com.belbeno.nexpose.nsc.console.ShowMVCMappingsCommand;
import com.belbeno.nexpose.nsc.console.ShowSessionsCommand;
import com.belbeno.nexpose.nsc.console.ShowWebCacheStatisticsCommand;
import com.belbeno.nexpose.nsc.console.RecordHistoryCommand;
import com.belbeno.nexpose.nsc.console.RemovePartiallyDeletedSitesCommand;
import com.belbeno.nexpose.nsc.console.ShowBlackoutCommand;
import com.belbeno.nexpose.nsc.console.ShowDatabaseActivityCommand;
import com.belbeno.nexpose.nsc.console.ShowDatabaseStatisticsCommand;
import com.belbeno.nexpose.nsc.console.ShowScheduleWithScansCommand;
import com.belbeno.nexpose.nsc.console.SyncPolicyBenchmarkCommand;
import com.belbeno.nexpose.nsc.console.TaskSummaryCommand;
import com.belbeno.nexpose.nsc.engine.EngineInfoService;
import com.belbeno.nexpose.nsc.http.WebServerManager;
import com.belbeno.nexpose.nsc.legacy.NSCAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.license.NSCLicenseManager;
import com.belbeno.nexpose.nsc.maintenance.MaintenanceManager;
import com.belbeno.nexpose.nsc.scan.ScanLifecycleService;
import com.belbeno.nexpose.nsc.scan.ScanService;
import com.belbeno.nexpose.nsc.scheduler.QueuedScheduleExecutor;
import com.belbeno.nexpose.nsc.scan.ScanRetentionJobHandler;
import com.belbeno.nexpose.nsc.scan.multiengine.ExecutiveScanManager;
import com.belbeno.nexpose.nsc.scan.pool.ScanPoolManager;
import com.belbeno.nexpose.nsc.scan.pool.ScanPoolMessageManager;
import com.belbeno.nexpose.nsc.tomcat.TomcatSSLServerInfo;
import com.belbeno.nexpose.nse.NSE;
import com.belbeno.nexpose.oem.OEMConfig;
import com.belbeno.nexpose.policy.service.IPolicyService;
import com.belbeno.nexpose.policy.importer.PolicyBenchmarkSynchronizer;
import com.belbeno.nexpose.report.NSCLocator;
import com.belbeno.nexpose.report.ReportDecryptor;
import com.belbeno.nexpose.report.ReportGenerationJobHandler;
import com.belbeno.nexpose.report.ReportRetentionJob;
import com.belbeno.nexpose.report.ReportRetentionJobHandler;
import com.belbeno.nexpose.report.service.ReportImageService;
import com.belbeno.nexpose.risk.RiskService;
import com.belbeno.nexpose.risk.RiskUpdateJob;
import com.belbeno.nexpose.risk.RiskUpdateJobHandler;
import com.belbeno.nexpose.risk.UpdateTemporalRiskScoresCommand;
import com.belbeno.nexpose.scan.IScanDataService;
import com.belbeno.nexpose.scan.IScanLifecycleService;
import com.belbeno.nexpose.scan.ScanDecryptor;
import com.belbeno.nexpose.scan.ScanRetentionJob;
import com.belbeno.nexpose.scan.SiloScanID;
import com.belbeno.nexpose.scan.service.ScanTemplateService;
import com.belbeno.nexpose.scheduler.PauseQueueCollection;
import com.belbeno.nexpose.scheduler.SchedulerService;
import com.belbeno.nexpose.scheduler.SchedulerSiloHooks;
import com.belbeno.nexpose.tenant.SiloService;
import com.belbeno.nexpose.usermanage.ShowLockedAccountsCommand;
import com.belbeno.nexpose.usermanage.UnlockAccountCommand;
import com.belbeno.nexpose.user.UserService;
import com.belbeno.nexpose.nsc.web.cache.WebCache;
import com.belbeno.nex.container.tomcat.session.TomcatSessionRegistry;
import com.belbeno.nex.nsc.silo.Silo;
import com.belbeno.nex.nsc.silo.SiloRepository;
import com.belbeno.usermanage.IUserManager;
import com.belbeno.nexpose.util.ConsoleVersionCommand;
import com.belbeno.nexpose.util.CustomEnvironmentLoader;
import com.belbeno.nexpose.util.DescriptorRetriever;
import com.belbeno.nexpose.util.ProductID;
import com.belbeno.nexpose.util.UpdateType;
import com.belbeno.nexpose.util.VersionInfoUtil;
import com.belbeno.scheduler.IJob;
import com.belbeno.scheduler.Scheduler;
import com.belbeno.updater.UpdateConfig;
import com.belbeno.updater.UpdateDescriptor;
import com.belbeno.updater.UpdateException;
import com.belbeno.updater.UpdatePackageProcessor;
import com.belbeno.updater.UpdateTable;
import com.belbeno.updater.UpdateTableEntry;
import com.google.common.eventbus.EventBus;
import com.belbeno.usermanage.AuthConfig;
import com.belbeno.usermanage.ConfigDependencyException;
import com.belbeno.usermanage.SourceInitializationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadMXBean;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;

import javax.crypto.Cipher;
import javax.net.ssl.SSLContext;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import org.springframework.context.ApplicationContext;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * The security console. {@link #main(String[])} brings the console up from its root directory
 * (the console directory that the first-time configuration filled: conf/nsc.xml, keystores/nsc.ks,
 * conf/httpd.xml, webapps/console), and the static members hand the objects that it created to
 * the rest of the console.
 */
public final class NSC
{
    /** The exit code that asks the start script to start the console again. */
    public static final int RESTART_EXIT_CODE = 3;

    /**
     * The first-time configuration makes nsc.ks with this password (FirstTimeConfigurator), so
     * they must stay the same.
     */
    private static final char[] KEYSTORE_PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray();

    /** The web server's own keystore, nscweb.ks, when it has one (NSCCertificateManager). */
    private static final String WEB_KEYSTORE_ALIAS = "nscweb";

    /** The product resource bundle: version string and product, content and JRE IDs. */
    private static final ResourceBundle ms_productBundle = ResourceBundle.getBundle(NSC.class.getName());

    private static File                     ms_rootDir;
    private static File                     ms_configFile;
    private static NSCConfig                ms_config;
    private static OEMConfig                ms_oemConfig;
    private static FeatureSet               ms_featureSet;

    private static KeyStoreManager          ms_keyStoreManager;
    private static String                   ms_keyStoreAlias;
    private static KeyStoreManager          ms_publicKeyStore;
    private static X509Certificate          ms_serverCert;
    private static RSAPrivateKey            ms_privateKey;
    private static SecretDecryptor          ms_secretDecryptor;
    private static SecretEncryptor          ms_secretEncryptor;
    private static ScanDecryptor            ms_scanDecryptor;
    private static ReportDecryptor          ms_reportDecryptor;
    private static SSLContext               ms_webSSLContext;

    private static NSCLicenseManager        ms_licenseManager;
    private static IProductActivator        ms_activator;
    private static MaintenanceManager       ms_maintenanceManager;
    private static UpdatePackageProcessor   ms_updater;
    private static AutoUpdateJob            ms_autoUpdateJob;
    private static UpdateContentJob         ms_updateContentJob;
    private static ConsoleProductInfo       ms_productInfo;
    private static DescriptorRetriever      ms_descriptorRetriever;
    private static Scheduler                ms_scheduler;
    private static SchedulerService         ms_schedulerService;
    private static NSEManager               ms_scanManager;
    private static ScanPoolManager          ms_scanPoolManager;
    private static ScanLifecycleService     ms_scanLifecycleService;
    private static IEngineInfoService       ms_engineInfoService;
    private static ReportImageService       ms_reportImageService;
    private static ContentServiceRegistry   ms_contentServiceRegistry;
    private static final EventBus           ms_eventBus = new EventBus();
    private static WebServerManager         ms_webManager;
    private static TomcatSSLServerInfo      ms_sslServerInfo;

    private static final List<ConsoleCommand> ms_commands = new ArrayList<>();
    private static final Set<String>        ms_unresolvedAuthServices = new CopyOnWriteArraySet<>();
    private static final CountDownLatch     ms_restartRequested = new CountDownLatch(1);
    private static boolean                  ms_stoppedAll = false;
    private static volatile int             ms_initProgress = 0;
    private static volatile String          ms_initMessage = "Starting";

    private NSC ()
    {
    }

    /**
     * Starts the console.
     *
     * @param args the console root directory; the working directory when absent
     */
    public static void main (String[] args)
    {
        int exitCode = 0;

        // A stop of the JVM (Ctrl-C, SIGTERM) stops the console first.
        Runtime.getRuntime().addShutdownHook(new Thread("NSC Shutdown") {
            @Override
            public void run ()
            {
                // NSC's own stop, not the thread's.
                NSC.stop();
            }
        });

        try {
            start(new File(args.length > 0 ? args[0] : ".").getCanonicalFile());
            // The console runs until restartServer releases the latch.
            ms_restartRequested.await();
            exitCode = RESTART_EXIT_CODE;
        } catch (Throwable t) {
            DEFAULT_LOGGER.error("The security console failed to start.", t);
            exitCode = 1;
        }

        System.exit(exitCode);
    }

    /**
     * Brings the console up from its root directory.
     */
    static void start (File rootDir)
            throws Exception
    {
        ms_rootDir = rootDir;
        ms_configFile = new File(new File(rootDir, "conf"), "nsc.xml");
        CustomEnvironmentLoader.getInstance().initialize(rootDir);
        CustomEnvironmentLoader.getInstance().loadCustomEnvironment();

        updateInitProgress(5, "Loading the console keys and configuration");
        loadKeys();
        loadConfig();

        updateInitProgress(10, "Checking the licenses");
        ms_licenseManager = new NSCLicenseManager(new LicenseManager(ms_config.getSerialNumber(), new File(rootDir, "licenses")));
        ms_featureSet = FeatureSet.getFeatureSet(ms_licenseManager);
        // The edition names the OEM branding: FeatureSet.INSIGHT_VM, FeatureSet.UNLICENSED, or the default.
        ms_oemConfig = new OEMConfig(ms_featureSet.getEdition());
        PolicyLicenseManager.init(ms_licenseManager);
        ms_activator = new IProductActivator() {
            @Override
            public void activate (String productKey)
                    throws LicenseException
            {
                try {
                    activateFile(ms_updater.activateLicense(ms_config.getUpdateConfig(), productKey.toUpperCase(), ms_licenseManager.getTempDir()));
                } catch (UpdateException e) {
                    throw new LicenseException(e.getMessage(), e);
                }
            }

            @Override
            public void activateFile (File licFile)
                    throws LicenseException
            {
                try {
                    ms_config.setSerialNumber(ms_licenseManager.activate(licFile));
                    computeConfigSecurityBlob(ms_config, ms_serverCert.getPublicKey());
                    saveConfig(ms_config, ms_configFile);
                    ms_featureSet = FeatureSet.getFeatureSet(ms_licenseManager);
                    ms_oemConfig = new OEMConfig(ms_featureSet.getEdition());
                } catch (IOException | GeneralSecurityException e) {
                    throw new LicenseException(e.getMessage(), e);
                }
            }
        };

        updateInitProgress(15, "Opening the database");
        File sqlDir = new File(new File(rootDir.getParentFile(), "shared"), "sql");

        DataStoreManager.setQueryDir(sqlDir);
        DBManager.initialize(new File(rootDir, "nxpgsql"), ms_config.getDBConfig(), ms_config.getDBConnectionPoolConfig(), ms_secretDecryptor);
        createMissingTables(new File(sqlDir, "postgresql"));

        updateInitProgress(18, "Configuring the authentication sources");
        try (Connection conn = DBManager.getAdminConnection()) {
            storeAuthSources(conn, ms_config.getAuthConfigs());
        }
        DataStoreLoginModule.init();
        installLoginConfiguration();

        updateInitProgress(20, "Starting the maintenance manager");
        ms_maintenanceManager = new MaintenanceManager(new File(new File(rootDir, "conf"), "maintenance.xml"), rootDir,
                (observable, bootMode) -> DEFAULT_LOGGER.info("Boot mode is now {}.", bootMode));
        ms_maintenanceManager.initialize();

        updateInitProgress(25, "Starting the updater");
        long[] productIDs = ProductID.getProductIDs(System.getProperties(), ms_productBundle, rootDir, ProductID.DEFAULT_SOURCE);
        ms_updater = new UpdatePackageProcessor(ms_keyStoreManager, ms_publicKeyStore, productIDs, System.getProperty("java.vm.version"),
                ms_config.getSerialNumber(), null, ms_serverCert, null, null, rootDir.getParentFile(), null, (byte) 2,
                new ContextLogHandler(new LogContext[] { new LogContext("Updater", "Console") }));
        ms_productInfo = new ConsoleProductInfo(rootDir, ms_productBundle, System.getProperties(), new VersionInfoUtil());
        ms_descriptorRetriever = new DescriptorRetriever(ms_productBundle, rootDir, System.getProperties(), ms_updater.getUpdateTableFile());
        ms_productInfo.setDescriptorRetriever(ms_descriptorRetriever);
        ms_productInfo.setConfig(ms_config);
        ms_productInfo.setOEMConfig(ms_oemConfig);

        // The scan manager is made before the web application, whose beans ask NSC for it; its
        // heavy-weight parts need those beans and start after the web application.
        ms_scanManager = new NSEManager(ms_config.getName(), ms_keyStoreManager, rootDir, ms_config.getIncrementalScan());
        ms_productInfo.setNSEManager(ms_scanManager);
        ms_scanPoolManager = new ScanPoolManager(rootDir, new ScanPoolMessageManager());
        ms_scanPoolManager.setNseManager(ms_scanManager);
        Map<SiloScanID, ExecutiveScanManager> executiveScanManagers = new ConcurrentHashMap<>();
        ms_scanLifecycleService = new ScanLifecycleService(ms_scanManager, executiveScanManagers);
        ms_engineInfoService = new EngineInfoService(ms_scanManager, executiveScanManagers);
        ms_reportImageService = new ReportImageService(new File(new File(rootDir.getParentFile(), "shared"), "reportImages"));

        ms_autoUpdateJob = new AutoUpdateJob(ms_config.getSerialNumber(), ms_config.getUpdateConfig());
        ms_scheduler = new Scheduler(AutoUpdateJobHandler.getInstance(), new IntegrateEAAgentAssetJobHandler(), new RiskUpdateJobHandler(),
                new ReportGenerationJobHandler(), new ReportRetentionJobHandler(), new AssetRetentionJobHandler(),
                new DailyAssetGroupUpdateJobHandler(), new ScanRetentionJobHandler());

        // The content services (vulnerabilities, checks, fingerprints, solutions) of the plug-ins
        // directory: the web application's beans use them, and they load once it runs.
        ms_contentServiceRegistry = new ContentServiceRegistry(new ConsoleContentLoadService(getExtensionDir(), new StaticLocaleProvider(Locale.US),
                new ExtensionManager(getExtensionDir()), ms_eventBus));
        ContentServiceRegistryFactory.register(IContentServiceRegistry.class, ms_contentServiceRegistry);

        updateInitProgress(30, "Starting the web server");
        ms_sslServerInfo = NSCCertificateManager.getWebKeyStoreFile().exists()
                ? new TomcatSSLServerInfo(getWebSSLContext(), NSCCertificateManager.getWebKeyStoreFile(), new String(NSCCertificateManager.NSC_WEB_KEYSTORE_PASSWORD), WEB_KEYSTORE_ALIAS)
                : new TomcatSSLServerInfo(getWebSSLContext(), new File(new File(rootDir, "keystores"), "nsc.ks"), new String(KEYSTORE_PASSWORD), ms_keyStoreAlias);
        ms_webManager = new WebServerManager(new File(new File(rootDir, "conf"), "httpd.xml"), ms_oemConfig, ms_featureSet);
        ms_webManager.startWebServer();

        // A queued maintenance task (backup, restore, database maintenance) runs now; one that
        // boots into maintenance mode has the console run only its web server until it restarts.
        if (ms_maintenanceManager.getCurrentTask() != null) {
            new Thread(() -> ms_maintenanceManager.executeCurrentTask(false), "Maintenance Task").start();
        }

        if (ms_maintenanceManager.getBootMode() != 2) {
            updateInitProgress(35, "Loading the content");
            ms_contentServiceRegistry.loadContent();

            // The scan and report templates of shared/scanTemplates and shared/reportTemplates; the
            // built-in ones go into the database, where the template services read them.
            File sharedDir = new File(rootDir.getParentFile(), "shared");
            ScanTemplateService.init(new File(sharedDir, "scanTemplates"), ms_licenseManager);
            ScanTemplateService.getInstance().syncRepositories();
            com.belbeno.nexpose.report.service.ReportTemplateService.init(new File(sharedDir, "reportTemplates"), ms_licenseManager);
            com.belbeno.nexpose.report.service.ReportTemplateService.getInstance().syncRepositories();

            updateInitProgress(75, "Starting the scan engines");
            ms_scanManager.setIdleTimeout(ms_config.getIdleTimeout());
            ms_scanManager.setConnectionTimeout(ms_config.getConnectionTimeout());
            ms_scanManager.setReadTimeout(ms_config.getReadTimeout());
            ms_scanManager.initHeavyWeightDependencies(rootDir);
            try {
                ms_scanManager.refresh();
            } catch (Throwable t) {
                DEFAULT_LOGGER.error("Could not load the scan engines.", t);
            }
            ms_scanPoolManager.start();
            NSCRestartInProgressScanHandler.handle(ms_scanLifecycleService);

            updateInitProgress(80, "Starting the scheduler");
            initSiloSchedulers();
            try {
                SpringApplicationContextLocator.getApplicationContext().getBean("assetGroupUpdateManager", AssetGroupUpdateManager.class).initialize();
            } catch (Throwable t) {
                DEFAULT_LOGGER.error("Could not start the asset group updates.", t);
            }
            try {
                SpringApplicationContextLocator.getApplicationContext().getBean("riskService", RiskService.class).initialize();
            } catch (Exception e) {
                DEFAULT_LOGGER.error("Could not load the risk models.", e);
            }
            initSiloFeatureSets();
            ms_scheduler.add(ms_autoUpdateJob);
            ms_scheduler.start();
            if (ms_config.isExposureAnalyticsEnabled()) {
                initEAAssetIntegrationJobs();
            }
        }

        registerCommands();

        ms_config.setLatestRunDate(System.currentTimeMillis());
        saveConfig(ms_config, ms_configFile);

        ms_webManager.deployWARs();
        ms_webManager.acceptLogins();
        updateInitProgress(100, "Running");
        DEFAULT_LOGGER.info("Security console started on port {}.", ms_config.getWebServerPort());
    }

    /**
     * Stops what start started, in the reverse order, once.
     */
    static synchronized void stop ()
    {
        if (ms_stoppedAll) {
            return;
        }

        ms_stoppedAll = true;
        DEFAULT_LOGGER.info("Stopping the security console.");
        updateInitProgress(0, "Stopping");

        if (ms_scheduler != null) {
            ms_scheduler.shutdown();
        }

        // The maintenance tasks queued while the console ran (a backup, a restore, a database
        // maintenance) run when it starts again; a task that this run executed is not queued again.
        if (ms_maintenanceManager != null && !ms_maintenanceManager.isThereAnActiveTask()) {
            try {
                ms_maintenanceManager.saveConfig();
            } catch (IOException e) {
                DEFAULT_LOGGER.warn("Problem saving the queued maintenance tasks.", e);
            }
        }

        if (ms_schedulerService != null) {
            try {
                ms_schedulerService.shutdownAllSchedulers();
            } catch (Exception e) {
                DEFAULT_LOGGER.warn("Problem shutting down the silo schedulers.", e);
            }
        }

        if (ms_webManager != null) {
            ms_webManager.shutDown();
        }

        if (ms_scanPoolManager != null) {
            ms_scanPoolManager.stop();
        }

        if (ms_scanManager != null) {
            ms_scanManager.shutdown();
        }

        try {
            DBManager.shutdownDBSystem();
        } catch (Exception e) {
            DEFAULT_LOGGER.warn("Problem shutting down the database.", e);
        }
    }

    /**
     * Opens nsc.ks and makes the console's encryptors and decryptors from its first private key.
     */
    private static void loadKeys ()
            throws Exception
    {
        File ksDir = new File(ms_rootDir, "keystores");

        ms_keyStoreManager = KeyStoreManager.getInstance(false, new File(ksDir, "nsc.ks"), KEYSTORE_PASSWORD);

        Iterator<?> aliases = ms_keyStoreManager.getPrivateKeyAliases();

        if (!aliases.hasNext()) {
            throw new IOException("No console key in " + new File(ksDir, "nsc.ks") + "; run the first-time configuration first.");
        }

        String alias = (String) aliases.next();

        ms_keyStoreAlias = alias;

        ms_privateKey = (RSAPrivateKey) ms_keyStoreManager.getPrivateKey(alias);
        ms_serverCert = (X509Certificate) ms_keyStoreManager.getCertificate(alias);
        ms_secretDecryptor = new SecretDecryptor(ms_serverCert, ms_privateKey);
        ms_secretEncryptor = new SecretEncryptor(new Certificate[] { ms_serverCert }, FIPSMode.getCryptoMode());
        ms_scanDecryptor = new ScanDecryptor(ms_secretDecryptor);
        ms_reportDecryptor = new ReportDecryptor(ms_serverCert, ms_privateKey);

        // The public keystore, in the shared keystores, holds the keys that updates and licences
        // are checked with; without it none passes.
        File pubFile = new File(new File(new File(ms_rootDir.getParentFile(), "shared"), "keystores"), "pub.ks");

        ms_publicKeyStore = pubFile.exists() ? KeyStoreManager.getInstance(false, pubFile, KEYSTORE_PASSWORD) : null;
    }

    /**
     * Loads conf/nsc.xml and refuses a configuration whose security blob does not match it.
     */
    private static void loadConfig ()
            throws Exception
    {
        try (InputStream in = new FileInputStream(ms_configFile)) {
            ms_config = importConfig(in);
        }

        if (!Arrays.equals(computeConfigDigest(ms_config), decryptBlob(ms_config.getSecurityBlob()))) {
            throw new GeneralSecurityException("The console configuration " + ms_configFile + " has been altered.");
        }
    }

    /**
     * Reads a console configuration and copies its stored database credentials into the
     * connection properties.
     */
    public static NSCConfig importConfig (InputStream in)
            throws IOException, org.xml.sax.SAXException
    {
        NSCConfigImporter importer = new NSCConfigImporter(ms_serverCert, ms_scanDecryptor);

        importer.parse(in);

        NSCConfig config = importer.getConfig();
        DBConfig dbCfg = config.getDBConfig();

        if (dbCfg != null && dbCfg.getUser() != null) {
            dbCfg.setProperty("user", dbCfg.getUser());

            if (dbCfg.getUserPassword() != null) {
                dbCfg.setProperty("password", dbCfg.getUserPassword());
            }
        }

        return config;
    }

    /**
     * Makes a configuration the console's own: it keeps the serial number of the running one, is
     * secured and saved. The web server, which holds the configuration it started with, takes a
     * new port when the console restarts.
     */
    public static void applyConfig (NSCConfig config)
            throws Exception
    {
        int oldPort = ms_config.getWebServerPort();

        config.setSerialNumber(ms_config.getSerialNumber());
        config.setLatestRunDate(ms_config.getLatestRunDate());
        computeConfigSecurityBlob(config, ms_serverCert.getPublicKey());

        ms_config = config;
        saveConfig(config, ms_configFile);

        if (oldPort != config.getWebServerPort()) {
            restartServer();
        }
    }

    /**
     * Writes a configuration to a file.
     */
    public static void saveConfig (NSCConfig config, File file)
            throws IOException
    {
        String xml = "<?xml version='1.0' encoding='utf-8'?>" + "<!-- The NeXpose Security Console configuration file -->"
                + new NSCConfigExporter(ms_scanDecryptor, ms_serverCert).export(config, true);

        file.getParentFile().mkdirs();

        FileOutputStream fos = new FileOutputStream(file);

        try {
            fos.write(xml.getBytes(StandardCharsets.UTF_8));
        } finally {
            IOTools.quietClose(fos);
        }
    }

    /**
     * Secures a configuration: its security blob is the digest of its identity (name, serial
     * number and install date), encrypted with the console's public key, so that only this
     * console can read it back.
     */
    public static void computeConfigSecurityBlob (NSCConfig config, PublicKey key)
            throws GeneralSecurityException
    {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

        cipher.init(Cipher.ENCRYPT_MODE, key);
        config.setSecurityBlob(cipher.doFinal(computeConfigDigest(config)));
    }

    private static byte[] computeConfigDigest (NSCConfig config)
            throws GeneralSecurityException
    {
        String identity = config.getName() + '\n' + config.getSerialNumber() + '\n' + config.getInstallDate();

        return MessageDigest.getInstance("SHA-256").digest(identity.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] decryptBlob (byte[] blob)
            throws GeneralSecurityException
    {
        if (blob == null) {
            return null;
        }

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

        cipher.init(Cipher.DECRYPT_MODE, ms_privateKey);

        return cipher.doFinal(blob);
    }

    /**
     * Creates what is missing of the console's schemas: runs the scripts that the first-time
     * configuration builds them with, each in its own schema, then the console's own script
     * (console.sql). Their statements each create what is missing and leave what is there.
     */
    private static void createMissingTables (File sqlDir)
            throws IOException, SQLException
    {
        SchemaProvider sp = new SchemaProvider(new FileSystemSchemaLocator(sqlDir));
        String sql = new String(Files.readAllBytes(new File(sqlDir, "console.sql").toPath()), StandardCharsets.UTF_8);

        try (Connection conn = DBManager.getAdminConnection(); Statement stmt = conn.createStatement()) {
            SearchPath searchPath = Postgres.getSearchPath(conn);

            try {
                runSchemaScripts(sp, SchemaType.ADMIN, true, stmt, Schema.ADMIN_SCHEMA);
                runSchemaScripts(sp, SchemaType.GLOBAL, true, stmt, Schema.GLOBAL_SCHEMA, Schema.ADMIN_SCHEMA);
                runSchemaScripts(sp, SchemaType.SILO, false, stmt, new SiloSchema(SiloID.DEFAULT_SILO_ID), Schema.GLOBAL_SCHEMA,
                        Schema.ADMIN_SCHEMA);
            } finally {
                Postgres.setSearchPath(conn, searchPath);
            }

            for (String statement : sql.replaceAll("(?m)^--.*$", "").split(";")) {
                if (!statement.trim().isEmpty()) {
                    stmt.execute(statement);
                }
            }
        }
    }

    /**
     * Stores the authentication sources of a configuration that auth_sources lacks, in their order,
     * so that they number from 1 as the configuration lists them.
     */
    static void storeAuthSources (Connection conn, Iterable<AuthConfig> authConfigs)
            throws SQLException
    {
        try (PreparedStatement stmt = conn.prepareStatement("INSERT INTO auth_sources (auth_type, auth_name) VALUES (?, ?)"
                + " ON CONFLICT (auth_name) DO NOTHING")) {
            for (AuthConfig authConfig : authConfigs) {
                stmt.setString(1, authConfig.getAuthType());
                stmt.setString(2, authConfig.getAuthName());
                stmt.executeUpdate();
            }
        }
    }

    /**
     * Runs the DDL script of a kind of schema, and its data script where asked, in the first schema
     * of a search path, as the first-time configuration does.
     */
    private static void runSchemaScripts (SchemaProvider sp, SchemaType type, boolean init, Statement stmt, Schema... searchPath)
            throws IOException, SQLException
    {
        stmt.executeUpdate("CREATE SCHEMA IF NOT EXISTS " + searchPath[0]);
        Postgres.setSearchPath(stmt.getConnection(), searchPath);

        try (Reader reader = sp.getSchemaDDL(type)) {
            new SchemaCreator(searchPath[0], reader, stmt, true, true, true, null).runCommands();
        }

        if (init) {
            try (Reader reader = sp.getSchemaInit(type)) {
                new DBVersionedCommandRunner(searchPath[0], reader, stmt).runCommands();
            }
        }
    }

    /**
     * Installs the login configuration "nexpose" that the user manager logs in with: the login
     * modules of the enabled authentication sources of the configuration, each prepared in the
     * console directory. A source that cannot be prepared is left out and marked for resolution.
     */
    private static void installLoginConfiguration ()
            throws IOException
    {
        List<AppConfigurationEntry> entries = new ArrayList<>();

        for (AuthConfig authConfig : ms_config.getAuthConfigs()) {
            if (authConfig.isEnabled()) {
                Map<String, String> options = authConfig.getOptions(new HashMap<>());

                try {
                    authConfig.resolveDependencies(ms_config.getAuthConfigs());
                    authConfig.initializeSource(ms_rootDir, options);
                    entries.add(authConfig.getAppConfigEntry(ms_rootDir, options));
                } catch (ConfigDependencyException | SourceInitializationException e) {
                    DEFAULT_LOGGER.error("The authentication source {} is not available.", authConfig.getAuthName(), e);
                    setAuthServiceResolution(authConfig.getAuthName());
                }
            }
        }

        AppConfigurationEntry[] loginModules = entries.toArray(new AppConfigurationEntry[0]);

        Configuration.setConfiguration(new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry (String name)
            {
                return "nexpose".equals(name) ? loginModules.clone() : null;
            }
        });
    }

    // //////////////////////////////////////////////////////////////////////////
    // Console commands
    // //////////////////////////////////////////////////////////////////////////

    /**
     * Gives each silo its scan scheduler: the scheduler hooks run whenever a silo is saved or
     * deleted, and now for each silo that is there.
     */
    private static void initSiloSchedulers ()
    {
        ApplicationContext context = SpringApplicationContextLocator.getApplicationContext();

        ms_schedulerService = context.getBean("schedulerService", SchedulerService.class);

        SchedulerSiloHooks hooks = new SchedulerSiloHooks(context.getBean("scanService", ScanService.class), PauseQueueCollection.getInstance(),
                ms_schedulerService, new QueuedScheduleExecutor(ms_schedulerService));

        ISiloPostSaveHook addSiloJobs = id -> Arrays.stream(getSiloJobs(id)).forEach(ms_scheduler::add);

        SiloService.addSiloPostSaveHook(hooks);
        SiloService.addSiloPostDeleteHook(hooks);
        SiloService.addSiloPostSaveHook(addSiloJobs);
        SiloService.addSiloPostDeleteHook(id -> Arrays.stream(getSiloJobs(id)).forEach(ms_scheduler::remove));

        for (Silo silo : context.getBean("siloRepository", SiloRepository.class).getSilos()) {
            hooks.siloSaved(silo.getID());
            addSiloJobs.siloSaved(silo.getID());
        }
    }

    /**
     * The jobs that the console's scheduler runs for each silo: the retention of assets, reports
     * and scans, the daily asset group update and the temporal risk update.
     */
    private static IJob[] getSiloJobs (SiloID siloID)
    {
        return new IJob[] { new AssetRetentionJob(siloID), new ReportRetentionJob(siloID), new ScanRetentionJob(siloID),
                new DailyAssetGroupUpdateJob(siloID), new RiskUpdateJob(siloID) };
    }

    /**
     * Gives the licence manager the silos and writes each silo's feature set file
     * (nexpose-features.js), as its licences allow, for the web pages.
     */
    private static void initSiloFeatureSets ()
    {
        ms_licenseManager.setSiloRepository(SpringApplicationContextLocator.getApplicationContext().getBean("siloRepository", SiloRepository.class));
        try {
            ms_licenseManager.refreshSiloFeatureSets(ms_webManager);
        } catch (Throwable t) {
            DEFAULT_LOGGER.error("Could not write the silos' feature sets.", t);
        }
    }

    private static void registerCommands ()
    {
        ApplicationContext context = SpringApplicationContextLocator.getApplicationContext();
        UpdateTemporalRiskScoresCommand updateTemporalRiskScoresCommand = new UpdateTemporalRiskScoresCommand();

        updateTemporalRiskScoresCommand.setRiskService(context.getBean("riskService", RiskService.class));

        ms_commands.add(new GetPropertyCommand());
        ms_commands.add(new ShowLicensesCommand(ms_licenseManager));
        ms_commands.add(new ConsoleVersionCommand(ms_productInfo));
        ms_commands.add(new ShowDiagnosticsCommand());
        ms_commands.add(new SetCustomPropertyCommand());
        ms_commands.add(new DeleteCustomPropertyCommand());
        ms_commands.add(updateTemporalRiskScoresCommand);
        ms_commands.add(new ShowScheduleWithScansCommand(ms_scheduler));
        ms_commands.add(new ShowBlackoutCommand());
        ms_commands.add(new ShowDatabaseActivityCommand());
        ms_commands.add(new ShowDatabaseStatisticsCommand());
        ms_commands.add(new ImportAgentAssetsCommand());
        ms_commands.add(new ImportOvalTestsCommand());
        ms_commands.add(new ImportPolicyScanCommand());
        ms_commands.add(new ImportScanCommand());
        ms_commands.add(new ImportScansCommand());
        ms_commands.add(new RecordHistoryCommand());
        ms_commands.add(new RemovePartiallyDeletedSitesCommand());
        ms_commands.add(new SyncPolicyBenchmarkCommand());
        ms_commands.add(new ResetPasswordCommand(context.getBean("userService", UserService.class)));
        ms_commands.add(new UnlockAccountCommand(context.getBean("userManager", IUserManager.class), context.getBean("userService", UserService.class)));
        ms_commands.add(new ShowLockedAccountsCommand(context.getBean("userManager", IUserManager.class)));
        ms_commands.add(new ShowSessionsCommand(context.getBean("sessionRegistry", TomcatSessionRegistry.class)));
        ms_commands.add(new ShowMVCMappingsCommand(context.getBean("requestMappingHandlerMapping", RequestMappingHandlerMapping.class)));
        ms_commands.add(new ShowWebCacheStatisticsCommand(context.getBean("webCache", WebCache.class)));
        ms_commands.add(new SendSupportCommand(ms_rootDir, ms_oemConfig, ms_config.getSupportConfig()));
        ms_commands.add(new TaskSummaryCommand(NexsharedAvoidUsingMeBeanProvider.getTaskExecutor(), NexsharedAvoidUsingMeBeanProvider.getCriticalTaskExecutor()));
        if (ms_scanManager.getLocalScanEngine() != null) {
            ms_commands.add(new CollectorCommand(ms_scanManager.getLocalScanEngine(), NSCAvoidUsingMeBeanProvider.getExposureAnalyticsUrlManager()));
        }
        ms_commands.add(new HelpCommand(ms_commands));
        ms_commands.add(new RestartCommand() {
            @Override
            public String execute (Map<String, String> params)
            {
                restartServer();

                return "Restarting the security console.";
            }
        });
    }

    /**
     * Runs the console command that the line names.
     *
     * @return the command's output
     * @throws NoSuchCommandException when no command matches the line
     */
    public static String executeConsoleCommand (String line)
            throws CommandExecutionException, NoSuchCommandException
    {
        for (ConsoleCommand command : ms_commands) {
            Map<String, String> params = command.match(line.trim());

            if (params != null) {
                DEFAULT_LOGGER.info("Executing console command: {}", command.isSensitive() ? command.getUsage() : line);

                return command.execute(params);
            }
        }

        throw new NoSuchCommandException(line);
    }

    // //////////////////////////////////////////////////////////////////////////
    // Start-up progress, restart
    // //////////////////////////////////////////////////////////////////////////

    public static void updateInitProgress (int percent)
    {
        ms_initProgress = percent;
    }

    private static void updateInitProgress (int percent, String message)
    {
        ms_initMessage = message;
        updateInitProgress(percent);
        DEFAULT_LOGGER.info("{}% : {}", percent, message);
    }

    public static int getStartupMessageProgress ()
    {
        return ms_initProgress;
    }

    public static String getInitMessage ()
    {
        return ms_initMessage;
    }

    /**
     * Stops the console and has the start script start it again.
     */
    public static void restartServer ()
    {
        DEFAULT_LOGGER.info("Restarting the security console.");
        ms_restartRequested.countDown();
    }

    // //////////////////////////////////////////////////////////////////////////
    // What the console created
    // //////////////////////////////////////////////////////////////////////////

    public static File getRootDir ()
    {
        return ms_rootDir;
    }

    public static NSCConfig getConfig ()
    {
        return ms_config;
    }

    public static OEMConfig getOEMConfig ()
    {
        return ms_oemConfig;
    }

    public static FeatureSet getFeatureSet ()
    {
        return ms_featureSet;
    }

    public static String getSerialNumber ()
    {
        return ms_config.getSerialNumber();
    }

    public static String getVersionString ()
    {
        return ms_productBundle.getString("Version");
    }

    public static NSEManager getScanManager ()
    {
        return ms_scanManager;
    }

    public static ScanPoolManager getScanPoolManager ()
    {
        return ms_scanPoolManager;
    }

    public static IScanDataService getScanDataService ()
    {
        return ms_scanManager.getConsoleScanDataService();
    }

    public static IScanLifecycleService getScanLifecycleService ()
    {
        return ms_scanLifecycleService;
    }

    public static IEngineInfoService getEngineInfoService ()
    {
        return ms_engineInfoService;
    }

    /**
     * The bus of the console's events, which the content load and the web application's beans
     * share.
     */
    public static EventBus getEventBus ()
    {
        return ms_eventBus;
    }

    public static IContentServiceRegistry getContentServiceRegistry ()
    {
        return ms_contentServiceRegistry;
    }

    public static ReportImageService getReportImageService ()
    {
        return ms_reportImageService;
    }

    public static MaintenanceManager getMaintenanceManager ()
    {
        return ms_maintenanceManager;
    }

    public static NexposeLicenseManager getLicenseManager ()
    {
        return ms_licenseManager;
    }

    public static IProductActivator getNSCActivator ()
    {
        return ms_activator;
    }

    public static Scheduler getScheduler ()
    {
        return ms_scheduler;
    }

    public static String printSchedule ()
    {
        String schedule = ms_scheduler.printSchedule();

        DEFAULT_LOGGER.info(schedule);

        return schedule;
    }

    public static WebServerManager getWebManager ()
    {
        return ms_webManager;
    }

    public static TomcatSSLServerInfo getSSLServerInfo ()
    {
        return ms_sslServerInfo;
    }

    /**
     * The SSL context of the web server: the key of nscweb.ks when there is one, else the
     * console's own key.
     */
    public static synchronized SSLContext getWebSSLContext ()
    {
        if (ms_webSSLContext == null) {
            try {
                File webKS = NSCCertificateManager.getWebKeyStoreFile();

                ms_webSSLContext = webKS.exists() ? NSCCertificateManager.getWebKeyStoreMgr().getSSLContext(WEB_KEYSTORE_ALIAS, false)
                        : ms_keyStoreManager.getSSLContext(ms_keyStoreAlias, false);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot make the web server's SSL context.", e);
            }
        }

        return ms_webSSLContext;
    }

    public static NSCLocator getNSCLocator ()
    {
        return new NSCLocator(ms_config.getSerialNumber(), ms_config.getName(), ms_webManager.getHostName(), ms_config.getWebServerPort(), ms_rootDir);
    }

    /**
     * The directory of the console's extensions (content plug-ins and port lists), beside the
     * shared folder.
     */
    public static File getExtensionDir ()
    {
        return new File(ms_rootDir.getParentFile(), "plugins");
    }

    /**
     * The path prefix of the static files (scripts, style sheets, fonts): the console's version,
     * which the web application serves them under (MVCConfig.versionResourceResolver) so that a
     * new version is never served from a browser's cache.
     */
    public static String getStaticFileLocationPath ()
    {
        return "/" + getVersionString();
    }

    public static boolean areDiagnosticsEnabled ()
    {
        return DEFAULT_LOGGER.isDebugEnabled();
    }

    public static Map<String, String> getNSCSystemStatistics (File rootDir)
    {
        Map<String, String> stats = new TreeMap<>();
        Runtime rt = Runtime.getRuntime();
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();

        stats.put("system.cpu.count", Integer.toString(rt.availableProcessors()));
        stats.put("system.disk.install", Long.toString(rootDir.getUsableSpace()));
        stats.put("system.disk.tmp", Long.toString(new File(System.getProperty("java.io.tmpdir")).getUsableSpace()));
        stats.put("system.os", System.getProperty("os.name") + ' ' + System.getProperty("os.version"));
        stats.put("system.uptime", Long.toString(ManagementFactory.getRuntimeMXBean().getUptime()));
        stats.put("system.java.vm.name", System.getProperty("java.vm.name"));
        stats.put("system.java.heap.max", Long.toString(heap.getMax()));
        stats.put("system.java.heap.committed", Long.toString(heap.getCommitted()));
        stats.put("system.java.heap.free", Long.toString(heap.getCommitted() - heap.getUsed()));
        stats.put("system.java.heap.used", Long.toString(heap.getUsed()));
        stats.put("system.jre.version", System.getProperty("java.version"));
        stats.put("system.java.daemon.threads.count", Integer.toString(threads.getDaemonThreadCount()));
        stats.put("system.java.total.threads.count", Integer.toString(threads.getThreadCount()));
        stats.put("system.java.peak.threads.count", Integer.toString(threads.getPeakThreadCount()));
        stats.put("system.java.started.threads.count", Long.toString(threads.getTotalStartedThreadCount()));
        stats.put("nexpose.nsc.name", ms_config.getName());
        stats.put("nexpose.nsc.version", getVersionString());

        return stats;
    }

    // //////////////////////////////////////////////////////////////////////////
    // Keys and credentials
    // //////////////////////////////////////////////////////////////////////////

    public static X509Certificate getServerCertificate ()
    {
        return ms_serverCert;
    }

    public static KeyStoreManager getPublicKeyStore ()
    {
        return ms_publicKeyStore;
    }

    public static SecretDecryptor getSecretDecryptor ()
    {
        return ms_secretDecryptor;
    }

    public static SecretEncryptor getSecretEncryptor ()
    {
        return ms_secretEncryptor;
    }

    public static ReportDecryptor getReportDecryptor ()
    {
        return ms_reportDecryptor;
    }

    public static ICredentials decrypt (EncryptedCredentials<? extends ICredentials> credentials)
            throws GeneralSecurityException
    {
        return ms_scanDecryptor.decrypt(credentials);
    }

    // //////////////////////////////////////////////////////////////////////////
    // Authentication services
    // //////////////////////////////////////////////////////////////////////////

    /**
     * Records that an authentication service could not be reached and needs resolving.
     */
    public static void setAuthServiceResolution (String authService)
    {
        ms_unresolvedAuthServices.add(authService);
    }

    public static void unsetAuthServiceResolution (String authService)
    {
        ms_unresolvedAuthServices.remove(authService);
    }

    public static boolean authServiceResolutionRequired ()
    {
        return !ms_unresolvedAuthServices.isEmpty();
    }

    // //////////////////////////////////////////////////////////////////////////
    // Updates
    // //////////////////////////////////////////////////////////////////////////

    public static UpdatePackageProcessor getUpdater ()
    {
        return ms_updater;
    }

    public static UpdateConfig getUpdateConfig ()
    {
        return ms_config.getUpdateConfig();
    }

    public static AutoUpdateJob getAutoUpdateJob ()
    {
        return ms_autoUpdateJob;
    }

    /**
     * The content update that runs apart from the auto-update job; null while none runs.
     */
    public static UpdateContentJob getUpdateContentJob ()
    {
        return ms_updateContentJob;
    }

    public static UpdateTable getUpdateTable ()
            throws IOException, UpdateException
    {
        return UpdateTable.getUpdateTable(ms_updater.getUpdateTableFile());
    }

    /**
     * The product ID of an update type on this host; before the console starts (the first-time
     * configuration saves a configuration), the root directory is the working directory.
     */
    public static long getProductID (UpdateType type)
    {
        return ProductID.getProductID(System.getProperties(), ms_productBundle, ms_rootDir != null ? ms_rootDir : new File("."), type);
    }

    public static UpdateType getUpdateType (long versionID)
    {
        return UpdateType.getType(ms_productBundle, versionID);
    }

    public static void reloadDescriptorRetriever ()
    {
        ms_productInfo.refreshDescriptorRetriever();
    }

    public static UpdateDescriptor getLastUpdateDescriptor ()
            throws UpdateException
    {
        return ms_descriptorRetriever.getLastUpdateDescriptor();
    }

    public static long getLastUpdateID ()
            throws UpdateException
    {
        return ms_descriptorRetriever.getLastUpdateID();
    }

    public static String getLastProductUpdateID ()
    {
        return ms_productInfo.getProductUpdateID();
    }

    public static String getLastProductUpdateID (DateFormat df)
    {
        return ms_productInfo.getProductUpdateID(df);
    }

    public static String getLastProductUpdateDate (DateFormat df)
    {
        return ms_productInfo.getLastProductUpdateDate(df);
    }

    public static String getLastContentUpdateID ()
    {
        return ms_productInfo.getFullContentUpdateID();
    }

    public static String getLastContentUpdateID (DateFormat df)
    {
        return ms_productInfo.getFullContentUpdateID(df);
    }

    public static String getLastDynamicContentUpdateID ()
    {
        return ms_productInfo.getDynamicContentUpdateID();
    }

    public static String getLastDynamicContentUpdateID (DateFormat df)
    {
        return ms_productInfo.getDynamicContentUpdateID(df);
    }

    public static String getLastUnappliedProductUpdateID ()
    {
        return ms_productInfo.getUnappliedProductUpdateID();
    }

    public static String getLastUnappliedProductUpdateID (DateFormat df)
    {
        return ms_productInfo.getUnappliedProductUpdateID(df);
    }

    public static Set<UpdateTableEntry> getProductUpdateEntries ()
    {
        return ms_productInfo.getProductUpdateTableEntries();
    }

    public static long getTimestampForUpdateID (long updateID)
    {
        return ms_descriptorRetriever.getTimestampForUpdateID(updateID);
    }

    // //////////////////////////////////////////////////////////////////////////
    // Local engine, exposure analytics, policies
    // //////////////////////////////////////////////////////////////////////////

    /**
     * Makes the local scan engine, in the nse directory beside the console directory; it is updated
     * with the console, so its updates are those of the console's update table.
     */
    public static NSE createLocalNSE ()
            throws IOException
    {
        NSE nse = new NSE(new File(ms_rootDir.getParentFile(), "nse"));
        nse.setDescriptorRetriever(ms_descriptorRetriever);
        return nse;
    }

    /**
     * Throws when the local engine has no agent key, which exposure analytics needs.
     */
    public static void verifyAgentKeyExists ()
            throws IOException
    {
        NSE nse = ms_scanManager.getLocalScanEngine();

        if (nse == null || nse.getAgentKey() == null || nse.getAgentKey().isEmpty()) {
            throw new IOException("The local scan engine has no agent key.");
        }
    }

    /**
     * Starts, or with restart stops and starts, the local engine's platform for exposure
     * analytics.
     */
    public static void refreshPlatform (boolean restart)
            throws IOException
    {
        NSE nse = ms_scanManager.getLocalScanEngine();

        if (nse == null) {
            return;
        }

        if (restart) {
            nse.shutdownPlatform(false);
        }

        if (ms_config.isExposureAnalyticsEnabled()) {
            nse.initPlatform(NSCAvoidUsingMeBeanProvider.getExposureAnalyticsUrlManager().getCollectorUrl());
        }
    }

    /**
     * Schedules the job that integrates exposure analytics agent assets, unless it is scheduled.
     */
    public static void initEAAssetIntegrationJobs ()
    {
        IntegrateEAAgentAssetRepeatJob job = new IntegrateEAAgentAssetRepeatJob(Instant.now());

        ms_scheduler.remove(job);
        ms_scheduler.add(job);
    }

    /**
     * Persists the built-in policy benchmarks of the file system that differ from the stored ones.
     */
    public static void syncPolicyBenchmarks (PolicyFileSystem fileSystem)
            throws IOException
    {
        int frameworkVersion = CheckServiceUtils.getFrameworkVersion(IPolicyService.class, PolicyCheckService.class.getSimpleName(), "FRAMEWORK_VERSION");
        Map<PolicyBenchmarkID, PolicyBenchmark> stored = new HashMap<>();

        for (PolicyBenchmark benchmark : NexsharedAvoidUsingMeBeanProvider.getPolicyService().getPolicyBenchmarks()) {
            stored.put(benchmark.getTypedID(), benchmark);
        }

        new PolicyBenchmarkSynchronizer(fileSystem, frameworkVersion).synchronizePolicyBenchmarks(ResourceGroup.BUILTIN, stored);
    }
}
