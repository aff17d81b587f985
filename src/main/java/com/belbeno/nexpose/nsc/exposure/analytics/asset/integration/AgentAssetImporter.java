/*
 * Imports agent-collected asset documents from gzip files in one directory into a site as a single
 * agent-import scan. createScanContext creates or resumes the scan and builds its event handler;
 * integrateEAAssets creates that context if needed, tells scan hooks the scan started, feeds each
 * file through an AgentAssetIngestor wrapping the integrator from buildIntegrator and deletes it,
 * then integrateScan moves the scan to integrating, runs integration in an admin silo task and
 * marks it complete. The collaborators must be set through the fluent setters before either public
 * method runs. Failures are reported as a failed scan when a handler exists and rethrown as
 * ScanResultsImportException.
 */
package com.belbeno.nexpose.nsc.exposure.analytics.asset.integration;

import com.belbeno.ingestor.DataOrigin;
import com.belbeno.logging.LogMessageBuilder;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nex.domain.node.NodeScanRepository;
import com.belbeno.nex.domain.node.NodeScanRepositoryFactory;
import com.belbeno.nex.domain.policy.PolicyScanStructures;
import com.belbeno.nex.domain.policy.arf.ARFRepository;
import com.belbeno.nex.domain.policy.arf.ARFResultManager;
import com.belbeno.nex.nsc.asset.manager.mapper.AssetModelMapper;
import com.belbeno.nex.nsc.asset.manager.policy.PolicyRuleTitles;
import com.belbeno.nex.nsc.integrator.assessment.AssetAssessmentAndNodeIntegratorFactory;
import com.belbeno.nex.nsc.integrator.assessment.IResumableAssetAssessmentIntegrator;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.nsc.site.SiteRepository;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.rbac.privilege.PrivilegeException;
import com.belbeno.nexpose.datastore.DBManager;
import com.belbeno.nexpose.nsc.scan.AssetModelMapperFactory;
import com.belbeno.nexpose.nsc.scan.AssetModelMapperSettings;
import com.belbeno.nexpose.nsc.scan.NSCScanHookFactory;
import com.belbeno.nexpose.nsc.scan.ScanResultsImportException;
import com.belbeno.nexpose.nsc.scan.ScanService;
import com.belbeno.nexpose.nsc.scan.log.ScanEventDatabaseHandler;
import com.belbeno.nexpose.nsc.scan.log.ScanEventDatabaseHandlerFactory;
import com.belbeno.nexpose.scan.RunnableScanConfig;
import com.belbeno.nexpose.scan.ScanConfig;
import com.belbeno.nexpose.scan.ScanIntegrationException;
import com.belbeno.nexpose.scan.ScanStatus;
import com.belbeno.nexpose.scan.ScanType;
import com.belbeno.nexpose.scan.ScannableScanConfig;
import com.belbeno.nexpose.scan.SiloScanID;
import com.belbeno.nexpose.site.Site;
import com.belbeno.nexpose.site.SiteConfig;
import com.belbeno.nexpose.vuln.VulnerabilityService;
import com.belbeno.query.impl.parser.QueryParseException;
import com.belbeno.scan.log.handler.ScanEventHandlingException;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import static com.belbeno.log.LoggerConstants.DEFAULT_LOGGER;

public class AgentAssetImporter {

    /**
     * Origin label placed in the DataOrigin shared by the files of a run, tagging their data as
     * coming from this import.
     */
    public static final String AGENT_ASSET_IMPORT_ORIGIN = "AGENT-IMPORT";

    /**
     * Set by createScanContext and read by every later step; integrateEAAssets treats null as the
     * signal to create a new scan.
     */
    private AgentAssetImporterScanContext m_scanContext;
    /**
     * Used to report failure or completion; stays null if context creation throws before it is
     * built.
     */
    private ScanEventDatabaseHandler m_scanEventDatabaseHandler;

    /**
     * Only files here ending in .gz or .gzip are read, and each is deleted after its attempt.
     */
    private File m_importScanDir;
    private Site m_site;

    private ScanEventDatabaseHandlerFactory m_scanEventDatabaseHandlerFactory;
    private ARFRepository m_arfRepository;
    private AssetAssessmentAndNodeIntegratorFactory m_integratorFactory;
    private NodeScanRepositoryFactory m_nodeScanRepositoryFactory;
    private ScanService m_scanService;
    private SiteRepository m_siteRepository;
    private VulnerabilityService m_vulnerabilityService;

    /**
     * Each fluent setter returns this so the factory can chain them; none of them checks for null.
     */
    public AgentAssetImporter setArfRepository(ARFRepository arfRepository) {
        m_arfRepository=arfRepository;
        return this;
    }

    public AgentAssetImporter setIntegratorFactory(AssetAssessmentAndNodeIntegratorFactory integratorFactory) {
        m_integratorFactory=integratorFactory;
        return this;
    }

    public AgentAssetImporter setNodeScanRepositoryFactory(NodeScanRepositoryFactory nodeScanFactory) {
        m_nodeScanRepositoryFactory=nodeScanFactory;
        return this;
    }

    public AgentAssetImporter setScanService(ScanService scanService) {
        m_scanService=scanService;
        return this;
    }

    public AgentAssetImporter setSiteRepository(SiteRepository siteRepository) {
        m_siteRepository=siteRepository;
        return this;
    }

    public AgentAssetImporter setVulnerabilityService(VulnerabilityService vulnService) {
        m_vulnerabilityService=vulnService;
        return this;
    }

    public AgentAssetImporter setHandlerFactory(ScanEventDatabaseHandlerFactory handlerFactory) {
        m_scanEventDatabaseHandlerFactory = handlerFactory;
        return this;
    }

    /**
     * Only the directory and the site are required here; null for either throws
     * NullPointerException with the given message.
     */
    public AgentAssetImporter(File importScanDir, Site site) {
        m_importScanDir = Objects.requireNonNull(importScanDir, "scanDir cannot be null");
        m_site = Objects.requireNonNull(site, "site cannot be null");
    }

    /**
     * Creates the scan context for ingesting assets and sets the scan to RUNNING.
     * @param resumptionID The scan ID to be resumed or null if we should create a new scan.
     * @return The scan ID.
     * @throws ScanResultsImportException If we fail to create the scan context or create the database handler.
     */
    public ScanID createScanContext(SiloScanID resumptionID) throws ScanResultsImportException {
        SiloID siloID = null;

        try {
            // Only the site's first scan config is used, and its silo becomes the silo of the
            // whole import.
            ScanConfig scanConfig = m_site.getScanConfigs().get(0);
            siloID = scanConfig.getID().getSiloID();

            SiteConfig siteConfig = new SiteConfig(m_site, siloID);

            // Create the scannable scan config.
            ScannableScanConfig scannableScanConfig = new ScannableScanConfig((RunnableScanConfig) siteConfig, ScanType.SCAN_TYPE_AGENT_IMPORT);

            // A non-null resumption ID reuses that scan; otherwise the scan service creates a new
            // scan and its ID is paired with the silo.
            SiloScanID scanID = resumptionID;

            if (scanID == null) {
                scanID = new SiloScanID(siloID, (Long) m_scanService.newScan(scannableScanConfig, scanConfig).getID());
            }

            m_scanContext = new AgentAssetImporterScanContext(siloID, scanID, scanConfig, scannableScanConfig);

            // Built after the context because it takes the context's scan ID.
            m_scanEventDatabaseHandler = m_scanEventDatabaseHandlerFactory.newHandler(scannableScanConfig, scanConfig,
                m_scanContext.getScanID(), -1, -1, false, true);

            DEFAULT_LOGGER.debug(LogMessageBuilder.log("Scan created and set to running.")
                    .with(SiteID.siteIDContext(m_site.getID()), ScanID.scanIDContext(m_scanContext.getScanID())));
            return scanID;
        }
        catch (PrivilegeException e) {
            // PrivilegeException is reported as a missing site and, unlike the other failures,
            // does not mark the scan failed.
            throw new ScanResultsImportException("The site with ID " + m_site.getID() + " does not exist.");
        }
        catch (Exception e) {
            // If recording the failure itself fails, that is only logged, so the original cause is
            // what propagates.
            if (m_scanEventDatabaseHandler != null) {
                try {
                    m_scanEventDatabaseHandler.scanFail("Scan import failed.");
                }
                catch (ScanEventHandlingException scanEventHandlingException) {
                    DEFAULT_LOGGER.warn("Could not mark scan import as failed.", scanEventHandlingException);
                }
            }
            throw new ScanResultsImportException(e);
        }
    }

    /**
     * Reads the gzip files in the import directory and integrates them into the database.
     * @return The scan ID.
     * @throws ScanResultsImportException If a fatal error occurs.
     */
    public ScanID integrateEAAssets() throws ScanResultsImportException {

        // Times the whole import for the final log; collectStart below times only the file
        // ingestion.
        long start = System.currentTimeMillis();
        try {
            // Lets callers skip createScanContext, in which case a new scan is always created
            // rather than a resumed one.
            if (m_scanContext == null) {
                createScanContext(null);
            }

            // Hooks hear of the start before any file is read; scanCompleted runs only after
            // integration succeeds, so a failed import never reaches it.
            NSCScanHookFactory.INSTANCE.getScanHooks().stream().forEach(scanHook -> scanHook.scanStarted(m_scanContext));

            long collectStart = System.currentTimeMillis();

            // Try-with-resources closes the ingestor, then the integrator (reverse of declaration
            // order), and both before integrateScan runs.
            try (IResumableAssetAssessmentIntegrator integrator = buildIntegrator();
                 AgentAssetIngestor agentAssetIngestor = new AgentAssetIngestor(integrator)) {
                // File.list returns null when the directory cannot be listed; then no file is
                // ingested, yet the scan is still integrated.
                String[] files = m_importScanDir.list((dir, name) -> name.endsWith(".gzip") || name.endsWith(".gz"));
                if (files != null) {
                    // One origin, carrying the scan's ID as a Long and the current time, is shared
                    // by every file in this run.
                    DataOrigin dataOrigin = new DataOrigin((Long) m_scanContext.getScanID().getID(), AGENT_ASSET_IMPORT_ORIGIN, null, new Date());
                    for (String fileName : files) {
                        final File file = new File(m_importScanDir, fileName);
                        // A failure on one file is logged and the loop moves on, so one bad file
                        // does not stop the rest.
                        try {
                            agentAssetIngestor.ingested(file, dataOrigin);
                        }
                        catch (Exception e) {
                            DEFAULT_LOGGER.error("Error while integrating {}", fileName, e);
                        }
                        finally {
                            // The file is deleted whether or not it was ingested, so a failed file
                            // is not listed again from this directory; a failed delete is only
                            // logged.
                            boolean deleted = file.delete();
                            if (!deleted) {
                                DEFAULT_LOGGER.error("Failed to delete file {} after integration with scan id {}.", file.getCanonicalPath(), m_scanContext.getScanID());
                            }
                        }
                    }
                }
            }
            DEFAULT_LOGGER.info(LogMessageBuilder.log("Completed integrating EA assets.")
                .withDuration(collectStart)
                .with(SiteID.siteIDContext(m_site.getID()), ScanID.scanIDContext(m_scanContext.getScanID())));

            // Runs only after every file is processed and both resources are closed.
            integrateScan();
        }
        catch (PrivilegeException e) {
            // Same mapping as in createScanContext: a privilege failure is reported as a missing
            // site without marking the scan failed.
            throw new ScanResultsImportException("The site with ID " + m_site.getID() + " does not exist.");
        }
        catch (Exception e) {

            if (m_scanEventDatabaseHandler != null) {
                try {
                    m_scanEventDatabaseHandler.scanFail("Scan import failed.");
                }
                catch (ScanEventHandlingException scanEventHandlingException) {
                    DEFAULT_LOGGER.warn("Could not mark scan import as failed.", scanEventHandlingException);
                }
            }

            throw new ScanResultsImportException(e);
        }

        // Reached only when the try block above finished without throwing.
        NSCScanHookFactory.INSTANCE.getScanHooks().stream().forEach(scanHook -> scanHook.scanCompleted(m_scanContext));

        DEFAULT_LOGGER.info(LogMessageBuilder.log("Finished importing EA assets.")
            .withDuration(start)
            .with(SiteID.siteIDContext(m_site.getID()), ScanID.scanIDContext(m_scanContext.getScanID())));

        return m_scanContext.getScanID();
    }

    /**
     * Sets the scan to integrating, runs the scan service's integration for this scan as an admin
     * task on the scan's silo, then tells the handler the scan is complete. Any Throwable from the
     * task, errors included, is wrapped as ScanIntegrationException, and scanComplete is then
     * skipped.
     */
    private void integrateScan() throws ScanIntegrationException, ScanEventHandlingException {
        DEFAULT_LOGGER.info(LogMessageBuilder.log("Starting scan integration.")
                .with(SiteID.siteIDContext(m_site.getID()), ScanID.scanIDContext(m_scanContext.getScanID())));

        // Update the status of the scan.
        m_scanService.setScanStatus(m_scanContext.getScanID(), ScanStatus.STATUS_INTEGRATING.getCharStatus());

        // Held in a final local so the lambda below can capture it.
        final ScanID scanID = m_scanContext.getScanID();

        try {
            AdminSiloTask<Void> task = new AdminSiloTask<>("Scan import integration", m_scanContext.getSiloID(), () -> {
                m_scanService.integrate(scanID, (byte) 2);
                return null;
            });
            task.runSynchronously();
        }
        catch (Throwable throwable) {
            throw new ScanIntegrationException("Failed to integrate scan import", throwable);
        }

        m_scanEventDatabaseHandler.scanComplete();
    }

    /**
     * Assembles the integrator for this scan from a node scan repository for the silo, an asset
     * model mapper, the site's dynamic asset unique IDs and an AgentAssetImporterCollectorContext.
     * Needs m_scanContext to be set already.
     */
    private IResumableAssetAssessmentIntegrator buildIntegrator() throws ScanResultsImportException, QueryParseException, IOException {
        SiloID siloID = m_scanContext.getSiloID();
        DEFAULT_LOGGER.info(LogMessageBuilder.log("Importing the contents of {}.")
                .with(SiteID.siteIDContext(m_site.getID()), ScanID.scanIDContext(m_scanContext.getScanID())),
                m_importScanDir.toPath());

        NodeScanRepository nodeScanRepository = m_nodeScanRepositoryFactory.newInstance(siloID, m_scanContext.getScanID(),
                new PolicyScanStructures(), new ARFResultManager(m_arfRepository));

        AssetModelMapper assetModelMapper = null;
        Map vulnerabilities;

        try {
            AdminSiloTask<Map> task = new AdminSiloTask<>("deault-acccount-vulns", siloID,
                    () -> m_vulnerabilityService.getVulnerabilitiesForCategory("Default Account"));
            // The Default Account vulnerabilities are fetched in an admin task on the silo; any
            // failure here aborts the whole build.
            vulnerabilities = task.runSynchronously();
        }
        catch (Throwable throwable) {
            throw new ScanResultsImportException(throwable);
        }
        try {
            // The mapper uses the datasource of the silo directly.
            AssetModelMapperFactory assetModelMapperFactory = new AssetModelMapperFactory();

            // No control policies are supplied; the collector context likewise reports no policy
            // as assessed.
            AssetModelMapperSettings assetModelMapperSettings = new AssetModelMapperSettings()
                    .setScanID(m_scanContext.getScanID())
                    .setScannableScanConfig(m_scanContext.getConfig())
                    .setSiteID(m_site.getID())
                    .setPolicyRuleTitles(new PolicyRuleTitles())
                    .setDefaultAccountVulnerabilities(vulnerabilities)
                    .setControlPolicies(Collections.emptySet())
                    .setPooledSiloDataSource(DBManager.getSiloDataSource(m_scanContext.getSiloID()));

            assetModelMapper = assetModelMapperFactory.newAssetModelMapper(assetModelMapperSettings);
        }
        catch (Throwable throwable) {
            // A mapper failure is logged only at debug level, and null is then passed to the
            // integrator in its place.
            DEFAULT_LOGGER.debug("Unable to create the asset model mapper.", throwable);
        }

        // The check-correlation flag comes from the scan template of the first scan config chosen
        // in createScanContext.
        return m_integratorFactory.createIntegrator(m_scanContext.getScanID(),
                m_site.getID(), siloID, nodeScanRepository,
                new AgentAssetImporterCollectorContext(),
                assetModelMapper, m_scanContext.getScanConfig().getScanTemplate().correlateChecks(),
                m_siteRepository.getDynamicSiteAssetUniqueIDs(m_site.getID()));
    }
}
