/*
 * Imports a directory of raw scan logs as a new scan of import type, then stores, copies and
 * integrates the results like those of a normal scan. The caller builds it with the source
 * directory, a site name, an optional site ID and a policy flag, then chains the setters to supply
 * services. createScanContext resolves or creates the site, creates the scan record and leaves the
 * scan context, scannable config and event database handler in fields. importScanFromLog calls it
 * first if needed, so either order works. It then feeds every log through the integrator, copies
 * the logs, stores ARF files and integrates, marking the scan failed through the handler on any
 * error.
 */
package com.belbeno.nexpose.nsc.scan.log;

import com.belbeno.assessment.policy.Policy;
import com.belbeno.contracts.Contracts;
import com.belbeno.lang.Properties;
import com.belbeno.log.LoggerConstants;
import com.belbeno.logging.LogMessageBuilder;
import com.belbeno.logging.handlers.ContextLogHandler;
import com.belbeno.model.asset.assessment.policy.PolicyNaturalID;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.model.asset.context.AssetCollectorContext;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.net.DNSName;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.net.NetUtils;
import com.belbeno.nex.domain.node.NodeScanRepository;
import com.belbeno.nex.domain.node.NodeScanRepositoryFactory;
import com.belbeno.nex.domain.policy.arf.ARFRepository;
import com.belbeno.nex.domain.policy.arf.ARFResultManager;
import com.belbeno.nex.nsc.asset.manager.mapper.AssetModelMapper;
import com.belbeno.nex.nsc.asset.manager.policy.PolicyRuleTitles;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nex.nsc.differ.asset.AssetAssessmentCollectorContext;
import com.belbeno.nex.nsc.integrator.assessment.AssetAssessmentAndNodeIntegratorFactory;
import com.belbeno.nex.nsc.integrator.assessment.IResumableAssetAssessmentIntegrator;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.nsc.site.SiteRepository;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.rbac.privilege.PrivilegeException;
import com.belbeno.nexpose.assets.AssetService;
import com.belbeno.nexpose.content.service.IContentServiceRegistry;
import com.belbeno.nexpose.datastore.DBManager;
import com.belbeno.nexpose.engine.ScanEngine;
import com.belbeno.nexpose.engine.ScanEngineService;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.scan.AssetAssessmentCollectorContextFactory;
import com.belbeno.nexpose.nsc.scan.AssetModelMapperFactory;
import com.belbeno.nexpose.nsc.scan.AssetModelMapperSettings;
import com.belbeno.nexpose.nsc.scan.NSCScanHookFactory;
import com.belbeno.nexpose.nsc.scan.ScanResultsImportException;
import com.belbeno.nexpose.nsc.scan.ScanService;
import com.belbeno.nexpose.policy.PolicyService;
import com.belbeno.nexpose.scan.ISiloScanContext;
import com.belbeno.nexpose.scan.ISiloScanHook;
import com.belbeno.nexpose.scan.ScanConfig;
import com.belbeno.nexpose.scan.ScanIntegrationException;
import com.belbeno.nexpose.scan.ScanStatus;
import com.belbeno.nexpose.scan.ScanStatusHandler;
import com.belbeno.nexpose.scan.ScanTemplateService;
import com.belbeno.nexpose.scan.ScanType;
import com.belbeno.nexpose.scan.ScannableScanConfig;
import com.belbeno.nexpose.scan.SiloScanID;
import com.belbeno.nexpose.scan.UnlicensedScanTemplateException;
import com.belbeno.nexpose.scan.log.ScanDirectoryService;
import com.belbeno.nexpose.site.Site;
import com.belbeno.nexpose.site.SiteConfig;
import com.belbeno.nexpose.site.SiteService;
import com.belbeno.nexpose.site.service.SiteServiceException;
import com.belbeno.nexpose.vuln.VulnerabilityService;
import com.belbeno.scan.config.BaseScanTemplate;
import com.belbeno.scan.ingestor.ScanEventIngestorHandler;
import com.belbeno.scan.ingestor.ScanLogIngestor;
import com.belbeno.scan.ingestor.normalizer.ScanEventAssetNormalizer;
import com.belbeno.scan.log.ScanLog;
import com.belbeno.scan.log.ScanLogReader;
import com.belbeno.scan.log.handler.ScanEventHandlingException;
import com.belbeno.scan.log.id.ScanNodeIDType;
import com.belbeno.scan.log.xlog.source.TransactionLogFileInputSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * This class is used to handle creating import scans to import raw scan results from the scan log format.
 */
public class ScanLogImporter
{
    /** Scan log directory to import */
    private File m_importScanDir;

    /** Name of the imported logs, used to find or create the site */
    private String m_importLogName;

    /** The site under which the scan logs are imported */
    private SiteID m_siteID;

    /** Enable policy checks during import */
    private boolean m_policyScan;
    
    /** The scan context for the import */
    private ISiloScanContext m_scanContext;
    
    /** The database handler used to handle scan events */
    private ScanEventDatabaseHandler m_scanEventDatabaseHandler;
    
    /** The scannable scan config used to construct the scan event handler */
    private ScannableScanConfig m_scannableScanConfig;
    
    /** The ARF Repository */
    private ARFRepository m_arfRepository; 

    /** The asset service */
    private AssetService m_assetService;

    /** The scan integrator factory */
    private AssetAssessmentAndNodeIntegratorFactory m_integratorFactory;

    /** The node scan repository factory */
    private NodeScanRepositoryFactory m_nodeScanRepositoryFactory;
   
    /** The policy service */
    private PolicyService m_policyService;
    
    /** The factory responsible for creating a scan event handler. */
    private ScanEventDatabaseHandlerFactory m_scanEventDatabaseHandlerFactory;

    /** The directory where scan files are stored */
    private File m_scansDirectory;

    /** The Scan Service implementation */
    private ScanService m_scanService;

    /** The site repository */
    private SiteRepository m_siteRepository;

    /** The site service */
    private SiteService m_siteService;

    /** The scan template service */
    private ScanTemplateService m_scanTemplateService;

    /** The scan engine service */
    private ScanEngineService m_scanEngineService;

    /** The Vulnerability service */
    private VulnerabilityService m_vulnerabilityService;

    /**
     * Supplied through setContentServiceRegistry and handed to the collector context that is built
     * for the integrator in importScanFromLog.
     */
    private IContentServiceRegistry m_contentServiceRegistry;

    /**
     * Each setter stores one collaborator and returns this so the calls can be chained. Each
     * service must be set before the path that uses it runs. The policy service is only reached
     * when policy scanning is on, and the template and engine services only when a site has to be
     * created.
     */
    public ScanLogImporter setArfRepository(ARFRepository arfRepository)
    {
        m_arfRepository = arfRepository;
        return this;
    }

    public ScanLogImporter setAssetService(AssetService assetService)
    {
        m_assetService = assetService;
        return this;
    }

    public ScanLogImporter setIntegratorFactory(AssetAssessmentAndNodeIntegratorFactory integratorFactory)
    {
        m_integratorFactory = integratorFactory;
        return this;
    }

    public ScanLogImporter setNodeScanRepositoryFactory(NodeScanRepositoryFactory nodeScanRepositoryFactory)
    {
        m_nodeScanRepositoryFactory = nodeScanRepositoryFactory;
        return this;
    }

    public ScanLogImporter setPolicyService(PolicyService policyService)
    {
        m_policyService = policyService;
        return this;
    }

    public ScanLogImporter setHandlerFactory(ScanEventDatabaseHandlerFactory handlerFactory)
    {
        m_scanEventDatabaseHandlerFactory = handlerFactory;
        return this;
    }

    public ScanLogImporter setScansDirectory(File scansDirectory)
    {
        m_scansDirectory = scansDirectory;
        return this;
    }

    public ScanLogImporter setScanService(ScanService scanService) {
        m_scanService = scanService;
        return this;
    }

    public ScanLogImporter setSiteRepository(SiteRepository siteRepository)
    {
        m_siteRepository = siteRepository;
        return this;
    }

    public ScanLogImporter setSiteService(SiteService siteService) {
        m_siteService = siteService;
        return this;
    }

    public ScanLogImporter setScanTemplateService(ScanTemplateService scanTemplateService) {
        m_scanTemplateService = scanTemplateService;
        return this;
    }

    public ScanLogImporter setScanEngineService(ScanEngineService scanEngineService) {
        m_scanEngineService = scanEngineService;
        return this;
    }

    public ScanLogImporter setVulnerabilityService(VulnerabilityService vulnerabilityService) {
        m_vulnerabilityService = vulnerabilityService;
        return this;
    }

    public ScanLogImporter setContentServiceRegistry(IContentServiceRegistry contentServiceRegistry)
    {
        // Unlike the other setters, this one passes the argument through Contracts.nonNullValue
        // with a label before storing it. The cast gives the stored value back its registry type.
        m_contentServiceRegistry = (IContentServiceRegistry) Contracts.nonNullValue(contentServiceRegistry, "content service registry");
        return this;
    }

    /**
     * Constructor to create an import scan sourcing data from the specified
     * scan log directory.
     * @param scanDir The directory holding the scan logs to import.
     * @param logName The name used to find or create the site to import into.
     * @param siteID The site to import into, or null to look it up by name.
     * @param policyScan Whether policy checks are enabled during the import.
     */
    public ScanLogImporter(File scanDir, String logName, SiteID siteID, boolean policyScan)
    {
        // The site ID may be null here; createScanContext then fills it in by name lookup or by
        // creating a site, and later steps read the field.
        m_importScanDir = scanDir;
        m_importLogName = logName;
        m_siteID = siteID;
        m_policyScan = policyScan;
    }

    /**
     * Creates the scan context based on the specified scan configuration. This will
     * create the scan and kick-off the scan handlers for the scan start.
     * @return scan context for the import scan
     */
    public ScanID createScanContext() throws ScanResultsImportException {
        SiloID siloID;
        try {
            // With no site ID given, every site is compared by name, ignoring case, so a log name
            // of "Imports" matches a site named "imports". The loop does not stop at a match, so
            // when several sites match, the last one in iteration order is kept.
            if (m_siteID == null) {
                final Collection<Site> sites = m_siteService.getSites();
                for (Site site : sites) {
                    if (site.getName().equalsIgnoreCase(m_importLogName)) {
                        m_siteID = site.getID();
                    }
                }
            }
            // No site carries the name, so one is created under the log name and its new ID is
            // kept in the field for the rest of the import.
            if (m_siteID == null) {
                LoggerConstants.DEFAULT_LOGGER.info("Creating new site to import logs {}.", m_importLogName);
                m_siteID = createNewSite(m_importLogName);
                LoggerConstants.DEFAULT_LOGGER.info(LogMessageBuilder.log("Site {} created.").with(SiteID.siteIDContext(m_siteID)), m_importLogName);
            }
            // A PrivilegeException thrown from here or earlier is caught below and reported as a
            // missing site with the current ID.
            final Site site = m_siteService.getSite(m_siteID);
            LoggerConstants.DEFAULT_LOGGER.info(LogMessageBuilder.log("Importing the scan log at path {} into site {}.").with(SiteID.siteIDContext(m_siteID)), m_importScanDir.getAbsolutePath(), site.getName());
            // Only the site's first scan config is used. For a site made by createNewSite, that is
            // the single config added there.
            final ScanConfig scanConfig = site.getScanConfigs().get(0);
            BaseScanTemplate scanTemplate = scanConfig.getScanTemplate();
            // With policy checks on, every policy the policy service returns is enabled on the
            // template and ARF result persistence is switched on. This happens before the
            // scannable config and the scan are built from this config.
            if (m_policyScan) {
                final Collection<Policy> policies = m_policyService.getPolicies();
                for (Policy policy : policies) {
                    scanTemplate.enablePolicy(policy.getTypedID());
                }
                scanTemplate.setARFResultsPersistence(true);
            }
            // The silo comes from the scan config's ID and is reused for the site config, the scan
            // ID and the handler.
            siloID = scanConfig.getID().getSiloID();
            SiteConfig runnableScanConfig = new SiteConfig(site, siloID);
            m_scannableScanConfig = new ScannableScanConfig(runnableScanConfig, ScanType.SCAN_TYPE_IMPORT);
            // newScan creates the scan record. Its ID is paired with the silo so later calls
            // address the scan within that silo.
            SiloScanID scanID = new SiloScanID(siloID, m_scanService.newScan(m_scannableScanConfig, scanConfig).getID());
            m_scanContext = new ScanLogImporterScanContext(siloID, scanID, scanConfig, m_scannableScanConfig);
            // The handler is kept in a field. importScanFromLog takes the policy scan state
            // structures from it, routes read events into it and marks the scan complete or failed
            // through it.
            m_scanEventDatabaseHandler = m_scanEventDatabaseHandlerFactory.newHandler(m_scannableScanConfig, scanConfig, scanID, -1, -1, false, true);
            final String builder = LogMessageBuilder.log("Scan created and set to running.")
                    .with(SiteID.siteIDContext(m_siteID), ScanID.scanIDContext(scanID));
            LoggerConstants.DEFAULT_LOGGER.debug(builder);
            return scanID;
        } catch (final PrivilegeException pe) {
            // The message uses the site ID as it stood when the exception was thrown, which may
            // still be null if the name lookup failed first.
            throw new ScanResultsImportException("The site with ID " + m_siteID + " does not exist.");
        } catch (final Exception e) {
            // The handler is null when the failure came before it was created; then there is no
            // scan state to mark. A failure to mark the scan is only logged, and the original
            // exception is still wrapped and thrown.
            if (null != m_scanEventDatabaseHandler) {
                try {
                    m_scanEventDatabaseHandler.scanFail("Scan import failed.");
                } catch (final ScanEventHandlingException see) {
                    LoggerConstants.DEFAULT_LOGGER.warn("Could not mark scan import as failed.", see);
                }
            }
            throw new ScanResultsImportException(e);
        }
    }

    /**
     * Imports the scan log directory into the database
     */
    @SuppressWarnings("unchecked")
    public ScanID importScanFromLog() throws ScanResultsImportException
    {
        // Start of the whole import. It is used for the duration in both the "Finished importing
        // scan results." and the final "Finished importing scan logs." messages.
        long startTime = System.currentTimeMillis();

        ScanID scanID;
        try {
            // Creating the scan lazily lets a caller run createScanContext first to learn the scan
            // ID without a second scan being created here. The ID is then read back from the
            // context rather than from the return value.
            if (m_scanContext == null) {
                // Create the scan if it has not yet been created
                createScanContext();
            }

			// Every hook hears of the start before any log is read. The same context object is
			// passed to scanCompleted at the end, and only on success.
			for (final ISiloScanHook scanHook : NSCScanHookFactory.INSTANCE.getScanHooks()) {
				scanHook.scanStarted(m_scanContext);
			}

            final ScanConfig scanConfig = m_scanContext.getScanConfig();
            final SiloID siloID = m_scanContext.getSiloID();
            scanID = m_scanContext.getScanID();
            LoggerConstants.DEFAULT_LOGGER.info(LogMessageBuilder.log("Importing the contents of {}.")
                    .with(SiteID.siteIDContext(m_siteID), ScanID.scanIDContext(scanID)), m_importScanDir.toPath());

            ScanLog scanLog = new ScanLog(m_importScanDir.toPath());
            // An empty list means nothing importable was found. The exception thrown here goes
            // through the generic catch below, so the new scan is marked failed.
            List<TransactionLogFileInputSource> inputFileSources = scanLog.getOrderedInputFileSources(true);
            if (inputFileSources.isEmpty()) {
                throw new ScanResultsImportException("Unable to find any scan logs under " + m_importScanDir);
            }
            // The node scan repository shares the handler's policy scan state structures and wraps
            // the ARF repository in a new result manager.
            final NodeScanRepository nodeScanRepository = m_nodeScanRepositoryFactory.newInstance(siloID, scanID, m_scanEventDatabaseHandler.getPolicyScanStateStructures(), new ARFResultManager(m_arfRepository));

            final PolicyRuleTitles policyRuleTitles = new PolicyRuleTitles();
            // Rule titles come from a benchmark file under the shared builtin policy directory,
            // resolved relative to the NSC root. If that directory is missing, the titles stay
            // empty and the import goes on.
            final File policyDir = new File(NSC.getRootDir(), "../shared/policy/builtin");
            final File benchmarkDir = new File(policyDir, "CONTROLS-1.0.0");
            if (benchmarkDir.isDirectory()) {
                policyRuleTitles.loadPolicyRuleNames(new File(benchmarkDir, "Server_Controls-xccdf.xml"));
            }

            AssetModelMapper assetModelMapper = null;

			final Map<String, Collection<String>> defaultAccountVulns;
			try {
				// The "Default Account" vulnerabilities are looked up inside an admin task for the
				// scan's silo and wait for it to finish. Any Throwable, including errors, is
				// wrapped as an import exception.
				AdminSiloTask<Map<String, Collection<String>>> defaultAccountVulnsTask = new AdminSiloTask<>("deault-acccount-vulns", siloID, () -> m_vulnerabilityService.getVulnerabilitiesForCategory("Default Account"));
				defaultAccountVulns = defaultAccountVulnsTask.runSynchronously();
			} catch (Throwable t) {
				throw new ScanResultsImportException(t);
			}
            // Building the mapper is best effort. Any failure is logged only at debug level, and
            // the mapper stays null while that null is still passed to the integrator.
            try {

                final AssetModelMapperSettings assetModelMapperSettings = new AssetModelMapperSettings()
                        .setScanID(scanID)
                        .setScannableScanConfig(m_scannableScanConfig)
                        .setSiteID(m_siteID)
                        .setPolicyRuleTitles(policyRuleTitles)
                        .setDefaultAccountVulnerabilities(defaultAccountVulns)
                        .setControlPolicies(m_scanEventDatabaseHandler.getPolicyScanStateStructures().getControlPolicies())
                        .setPooledSiloDataSource(DBManager.getSiloDataSource(m_scannableScanConfig.getSiloID()));

                assetModelMapper = new AssetModelMapperFactory().newAssetModelMapper(assetModelMapperSettings);
            } catch (Throwable ex) {
                LoggerConstants.DEFAULT_LOGGER.debug("Unable to create the asset model mapper.", ex);
            }

            // The status handler stays open across reading, copying, ARF storage and integration.
            // Its duration, when not null, is recorded on the scan before integration.
            try (ScanStatusHandler statusHandler = new ScanStatusHandler()) {
                // The integrator is closed as soon as all logs are read, before the logs are
                // copied and the scan is integrated. It gets the dynamic-site asset IDs and the
                // template's correlateChecks setting.
                try (final IResumableAssetAssessmentIntegrator assetAssessmentIntegrator = m_integratorFactory.createIntegrator(
                        scanID,
                        m_siteID,
                        siloID,
                        nodeScanRepository,
                        new ScanLogImporterCollectorContext(m_contentServiceRegistry),
                        assetModelMapper,
                        scanConfig.getScanTemplate().correlateChecks(),
                        m_siteRepository.getDynamicSiteAssetUniqueIDs(m_siteID));
                ) {

                    // The data origin factory is keyed by the numeric scan ID, cast to Long, and
                    // by the source directory.
                    final ScanLogImportDataOriginFactory scanLogImportDataOriginFactory = new ScanLogImportDataOriginFactory((Long) scanID.getID(), m_importScanDir.toPath());
                    // A system property picks between the indexed ingestor path and the default
                    // path of a normalizer plus a log reader.
                    if(Properties.isPropertyEnabled("com.belbeno.nsc.scan.import.indexed")) {
                        // The directory is created only to reserve a unique name under the temp
                        // area and is deleted at once. Each ingestor therefore starts with nothing
                        // at that path.
                        Path tempPath = Files.createTempDirectory("scan-index-" + m_importScanDir.getName());
                        LoggerConstants.DEFAULT_LOGGER.info("Using indexed scan log reader, index path: {}.", tempPath);
                        com.belbeno.io.files.Files.recursiveDelete(tempPath);
                        // In this path an exception from any one log is not caught here. It stops
                        // the loop and fails the whole import, whereas the default path below logs
                        // IOExceptions and moves on.
                        for (TransactionLogFileInputSource scanLogInputSource : inputFileSources) {
                            try {
                                try (ScanLogIngestor ingestor = new ScanLogIngestor(scanLogImportDataOriginFactory, scanLogInputSource, m_scanEventDatabaseHandler, assetAssessmentIntegrator, tempPath)) {
                                    ingestor.setLogHandler(new ContextLogHandler(
                                            SiteID.siteIDContext(m_siteID),
                                            ScanID.scanIDContext(scanID)
                                    ));
                                    ingestor.ingest();
                                }
                            }
                            finally {
                                // The index path is removed after every input source, even when
                                // ingestion throws, so index data never carries over from one log
                                // to the next.
                                com.belbeno.io.files.Files.recursiveDelete(tempPath);
                            }
                        }
                    } else {

                        final ScanEventAssetNormalizer normalizer = new ScanEventAssetNormalizer(new ScanLogImportDataOriginFactory((Long) scanID.getID(), m_importScanDir.toPath()), assetAssessmentIntegrator);
                        normalizer.setLogHandler(new ContextLogHandler(
                                SiteID.siteIDContext(m_siteID),
                                ScanID.scanIDContext(scanID)
                        ));

                        // One ingestor handler serves all logs in order, so state it keeps spans
                        // log boundaries. It is closed only after the last log has been read.
                        try (ScanEventIngestorHandler ingestorHandler = new ScanEventIngestorHandler(normalizer, m_scanEventDatabaseHandler)) {

                            LoggerConstants.DEFAULT_LOGGER.debug(LogMessageBuilder.log("Number of input sources for scan log import: {}").with(SiteID.siteIDContext(m_siteID), ScanID.scanIDContext(scanID)), inputFileSources.size());

                            // A 1-based counter for the progress messages. With five sources the
                            // messages read "1 of 5" up to "5 of 5".
                            int scanLogNum = 1;
                            for (TransactionLogFileInputSource scanLogInputSource : inputFileSources) {
                                long scanLogTime = System.currentTimeMillis();
                                LoggerConstants.DEFAULT_LOGGER.debug(LogMessageBuilder.log("Reading scan log {} of {}.").with(SiteID.siteIDContext(m_siteID), ScanID.scanIDContext(scanID)), scanLogNum, inputFileSources.size());
                                // Read in the scan logs
                                try (ScanLogReader reader = new ScanLogReader(scanLogInputSource, ingestorHandler)) {
                                    reader.setLogHandler(new ContextLogHandler(
                                            SiteID.siteIDContext(m_siteID),
                                            ScanID.scanIDContext(scanID)
                                    ));
                                    reader.readAll();
                                } catch (IOException e) {
                                    LoggerConstants.DEFAULT_LOGGER.error(LogMessageBuilder.log("Error importing the contents of scan log {} of {}.").with(SiteID.siteIDContext(m_siteID), ScanID.scanIDContext(scanID)), scanLogNum, inputFileSources.size(), e);
                                }
                                LoggerConstants.DEFAULT_LOGGER.debug(LogMessageBuilder.log("Finished reading scan log {} of {}.").withDuration(scanLogTime).with(SiteID.siteIDContext(m_siteID), ScanID.scanIDContext(scanID)), scanLogNum, inputFileSources.size());
                                scanLogNum++;
                            }
                        }
                    }
                }
                LoggerConstants.DEFAULT_LOGGER.info(LogMessageBuilder.log("Finished importing scan results.").withDuration(startTime).with(SiteID.siteIDContext(m_siteID), ScanID.scanIDContext(scanID)));

                long indexScanFiles = System.currentTimeMillis();
                LoggerConstants.DEFAULT_LOGGER.info(LogMessageBuilder.log("Starting copy of scan logs to scan directory.").with(SiteID.siteIDContext(m_siteID), ScanID.scanIDContext(scanID)));
                // The whole source directory is copied into this scan's results directory. ARF
                // files are then read from the copy, not from the source.
                File toScanDir = copyScanFiles(m_importScanDir.toPath(), scanID, siloID);
                LoggerConstants.DEFAULT_LOGGER.info(LogMessageBuilder.log("Completed copy of scan logs to scan directory.").withDuration(indexScanFiles).with(SiteID.siteIDContext(m_siteID), ScanID.scanIDContext(scanID)));

                long indexARFStart = System.currentTimeMillis();
                LoggerConstants.DEFAULT_LOGGER.info(LogMessageBuilder.log("Storing node ARF results").with(SiteID.siteIDContext(m_siteID), ScanID.scanIDContext(scanID)));
                // storeARFResults logs its own failures instead of throwing, so missing or bad ARF
                // data never fails the import.
                storeARFResults(toScanDir, scanID, siloID);
                LoggerConstants.DEFAULT_LOGGER.info(LogMessageBuilder.log("Completed storing node ARF results").withDuration(indexARFStart).with(SiteID.siteIDContext(m_siteID), ScanID.scanIDContext(scanID)));

                LoggerConstants.DEFAULT_LOGGER.info(LogMessageBuilder.log("Starting scan integration.").with(SiteID.siteIDContext(m_siteID), ScanID.scanIDContext(scanID)));
                // The status is set to integrating before the integration call and the
                // scan-complete event that follows.
                m_scanService.setScanStatus(scanID, ScanStatus.STATUS_INTEGRATING.getCharStatus());
                final Duration scanDuration = statusHandler.getDuration();
                if (scanDuration != null) {
                    m_scanEventDatabaseHandler.scanDuration(scanDuration);
                }

                // Start the integration of scan
                try {
					// Integration runs inside an admin task for the scan's silo, and the import
					// waits for it to finish. Any Throwable from it is rethrown as a
					// ScanIntegrationException that carries the cause.
					AdminSiloTask <Void> integrateTask = new AdminSiloTask<>("Scan import integration",
							siloID, () -> {
						m_scanService.integrate(scanID, (byte) 2);
						return null;
					});
					integrateTask.runSynchronously();
                } catch (Throwable t) {
                    throw new ScanIntegrationException("Failed to integrate scan import", t);
                }

                // The scan is marked complete only after integration has returned without error.
                m_scanEventDatabaseHandler.scanComplete();

				for (final ISiloScanHook scanHook : NSCScanHookFactory.INSTANCE.getScanHooks()) {
					scanHook.scanCompleted(m_scanContext);
				}
            }
        } catch (final PrivilegeException pe) {
            // Same failure handling as in createScanContext. Any other exception marks the scan
            // failed through the handler when one exists and is rethrown wrapped.
            throw new ScanResultsImportException("The site with ID " + m_siteID + " does not exist.");
        } catch (final Exception e) {
            if (null != m_scanEventDatabaseHandler) {
                try {
                    m_scanEventDatabaseHandler.scanFail("Scan import failed.");
                } catch (final ScanEventHandlingException see) {
                    LoggerConstants.DEFAULT_LOGGER.warn("Could not mark scan import as failed.", see);
                }
            }
            throw new ScanResultsImportException(e);
        }
        // Reached only on success. On any failure the method has already thrown, so this message
        // and the returned ID are never produced.
        LoggerConstants.DEFAULT_LOGGER.info(LogMessageBuilder.log("Finished importing scan logs.").withDuration(startTime).with(SiteID.siteIDContext(m_siteID), ScanID.scanIDContext(scanID)));
        return scanID;
    }

    /**
     * Runs in an admin task named after the scan ID, within the scan's silo. Each entry under
     * "results" in the copied directory is tied to a node, and its file is recorded as that node's
     * ARF result for the scan.
     */
    private void storeARFResults(final File importScanDir, final ScanID scanID, SiloID siloID) {
        try {
            AdminSiloTask<Void> storeARFResultsTask = new AdminSiloTask<Void>("scan-" + scanID.getID() + "-arf-import", siloID, () -> {

                Path resultsDirectoryPath = new File(importScanDir, "results").toPath();
                // With no results directory, nothing is stored and the task ends normally.
                if (!resultsDirectoryPath.toFile().exists()) {
                    return null;
                }
                try (DirectoryStream<Path> resultStream = Files.newDirectoryStream(resultsDirectoryPath)) {
                    for (final Path path : resultStream) {
                        // We now need to get the asset ID from the respective results directories and import the right scan result.
                        final String nodeName = FilenameUtils.removeExtension(path.getFileName().toString());
                        final ScanNodeIDType scanNodeIDType;

                        if (NetUtils.isValidIPAddress(nodeName)) {
                            scanNodeIDType = ScanNodeIDType.NODE_TYPE_IP4;
                        } else {
                            scanNodeIDType = ScanNodeIDType.NODE_TYPE_NAME;
                        }
                        try {
                            final NodeID nodeID = m_assetService.getNodeIDForScanNode(scanID, scanNodeIDType, nodeName);
                            // The canonical file is stored, so the recorded path holds no "." or
                            // ".." parts.
                            m_arfRepository.addARFResultsFile(nodeID, scanID, path.toFile().getCanonicalFile());
                        } catch (IOException ex) {
                            final String logMessage = LogMessageBuilder.log("Unable to store ARF results for Asset: {}").with(ScanID.scanIDContext(scanID));
                            LoggerConstants.DEFAULT_LOGGER.warn(logMessage, nodeName, ex);
                        }
                    }
                }
                return null;
            });
			storeARFResultsTask.runSynchronously();
        } catch (final Throwable t) {
            final String logMessage = LogMessageBuilder.log("Unable to store scan ARF results.").with(ScanID.scanIDContext(scanID));
            LoggerConstants.DEFAULT_LOGGER.warn(logMessage, t);
        }
    }

    /**
     * Builds a site with exactly one scan config. That config uses the
     * "full-audit-without-web-spider" template and the engine named "Local scan engine", and the
     * site gets risk factor 1.0 and the DNS target "imported-site". The site service returns the
     * new site's ID.
     */
    private SiteID createNewSite(String siteName) throws UnlicensedScanTemplateException, InvalidAddressException, SiteServiceException {
        BaseScanTemplate scanTemplate = m_scanTemplateService.getScanTemplate("full-audit-without-web-spider");
        ScanEngine scanEngine = m_scanEngineService.getScanEngine(m_scanEngineService.getScanEngineID("Local scan engine"));
        ScanConfig scanConfig = new ScanConfig();
        scanConfig.setEngine(scanEngine.getID());
        scanConfig.setScanTemplate(scanTemplate);
        Site site = new Site();
        site.setName(siteName);
        site.setRiskFactor(1.0f);
        site.addScanConfig(scanConfig);
        site.addScanTarget(new DNSName("imported-site"));
        return m_siteService.createSite(site);
    }

    private File copyScanFiles(Path importScanDir, ScanID scanID, SiloID siloID) throws IOException {
        // The destination comes from the scans directory and the scan ID. copyDirectory copies the
        // tree recursively and creates the destination if absent; into an existing destination it
        // merges, overwriting files of the same name.
        File scanResultsDirectory = ScanDirectoryService.getScanResultsDirectory(m_scansDirectory, scanID);
        FileUtils.copyDirectory(importScanDir.toFile(), scanResultsDirectory);
        return scanResultsDirectory;
    }

    /**
     * A collector context for the integrator that collects the NEXPOSE_COLLECTED_UUIDS set.
     */
    private static class ScanLogImporterCollectorContext extends AssetAssessmentCollectorContext {
        public ScanLogImporterCollectorContext(IContentServiceRegistry contentServiceRegistry) {
            super(new AssetCollectorContext()
                .all(AssetAssessmentCollectorContextFactory.NEXPOSE_COLLECTED_UUIDS));
        }

        /**
         * Every vulnerability counts as assessed, whatever its ID.
         */
        public boolean assessed(final VulnerabilityNaturalID vulnId) {
            return true;
        }

        /**
         * Every policy counts as assessed as well, whatever its ID, like the vulnerability check
         * above.
         */
        public boolean assessed(final PolicyNaturalID policyId) {
            return true;
        }
    }
}
