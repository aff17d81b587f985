/*
 * Sets up everything an ActiveSync mobile discovery scan needs and returns the scan context paired
 * with the task that will run it. The collaborators are injected through setters and must be set
 * before createConsoleScanTask is called; the scan service is needed only when no scan ID is
 * supplied. createConsoleScanTask first registers or reuses the scan and works out the silo scan
 * ID, site, results directory, log sink and collector. It then builds the scan data, event
 * handler, node scan repository, differ context and integrator, and joins them in an ingestor. The
 * scan-started event fires before the context and task are returned.
 */
package com.belbeno.nexpose.nsc.scan.activesync;

import com.belbeno.contracts.Contracts;
import com.belbeno.lang.Pair;
import com.belbeno.nex.domain.node.NodeScanRepository;
import com.belbeno.nex.domain.node.NodeScanRepositoryFactory;
import com.belbeno.nex.domain.policy.PolicyScanStructures;
import com.belbeno.nex.domain.policy.arf.ARFRepository;
import com.belbeno.nex.domain.policy.arf.ARFResultManager;
import com.belbeno.nex.nsc.differ.asset.AssetAssessmentCollectorContext;
import com.belbeno.nex.nsc.integrator.assessment.AssetAssessmentAndNodeIntegratorFactory;
import com.belbeno.nex.nsc.integrator.assessment.IResumableAssetAssessmentIntegrator;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.config.discovery.DiscoveryConfig;
import com.belbeno.nexpose.content.service.IContentServiceRegistry;
import com.belbeno.nexpose.mobile.AbstractActiveSyncCollector;
import com.belbeno.nexpose.mobile.LdapActiveSyncCollector;
import com.belbeno.nexpose.mobile.PowershellActiveSyncCollector;
import com.belbeno.nexpose.nsc.scan.AssetAssessmentCollectorContextFactory;
import com.belbeno.nexpose.nsc.scan.ConsoleScanImportScanContext;
import com.belbeno.nexpose.nsc.scan.ConsoleScanImporter;
import com.belbeno.nexpose.nsc.scan.IConsoleScanTask;
import com.belbeno.nexpose.nsc.scan.IConsoleScanTaskFactory;
import com.belbeno.nexpose.nsc.scan.ScanResultsImportException;
import com.belbeno.nexpose.nsc.scan.ScanService;
import com.belbeno.nexpose.nsc.scan.log.ScanEventDatabaseHandler;
import com.belbeno.nexpose.nsc.scan.log.ScanEventDatabaseHandlerFactory;
import com.belbeno.nexpose.nse.NSE;
import com.belbeno.nexpose.nse.ScanLogSink;
import com.belbeno.nexpose.scan.ISiloScanContext;
import com.belbeno.nexpose.scan.ScannableScanConfig;
import com.belbeno.nexpose.scan.SiloScanID;
import com.belbeno.nexpose.scan.log.ScanDirectoryService;
import com.belbeno.nexpose.site.Site;
import com.belbeno.nexpose.site.SiteRepository;
import com.belbeno.query.impl.parser.QueryParseException;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the scan context and the task for an active sync discovery scan, wiring the collector,
 * integrator and ingestor together.
 */
public class ActiveSyncConsoleScanTaskFactory implements IConsoleScanTaskFactory {
    /**
     * Shared by the two helper methods to log IOExceptions before they are rethrown or turned into
     * a null result.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ActiveSyncConsoleScanTaskFactory.class);
    /**
     * The collaborator fields are held for the factory's lifetime and read on every
     * createConsoleScanTask call without null checks, apart from the collector context factory,
     * which rejects null when it is set.
     */
    private NodeScanRepositoryFactory m_nodeScanRepositoryFactory;
    private ScanService m_scanService;
    private ScanEventDatabaseHandlerFactory m_handlerFactory;
    private AssetAssessmentAndNodeIntegratorFactory m_integratorFactory;
    private SiteRepository m_siteRepository;
    private IContentServiceRegistry m_contentServiceRegistry;
    private AssetAssessmentCollectorContextFactory m_assetAssessmentCollectorContextFactory;

    /**
     * Used only when createConsoleScanTask receives a null scan ID and must register a new scan.
     */
    public void setScanService(ScanService scanService) {
        m_scanService = scanService;
    }
    public void setScanEventDatabaseHandlerFactory(ScanEventDatabaseHandlerFactory handlerFactory) {
        m_handlerFactory = handlerFactory;
    }
    public void setIntegratorFactory(AssetAssessmentAndNodeIntegratorFactory integratorFactory) {
        m_integratorFactory = integratorFactory;
    }
    public void setNodeScanRepositoryFactory(NodeScanRepositoryFactory nodeScanRepositoryFactory) {
        m_nodeScanRepositoryFactory = nodeScanRepositoryFactory;
    }
    /**
     * Looked up by the scan configuration's ID to supply the site ID for the integrator and the
     * search criteria for the collector.
     */
    public void setSiteRepository(SiteRepository siteRepository)
    {
        m_siteRepository = siteRepository;
    }
    /**
     * Supplies the vulnerability manager that each ingestor receives.
     */
    public void setContentServiceRegistry(IContentServiceRegistry contentServiceRegistry) {
        m_contentServiceRegistry = contentServiceRegistry;
    }
    /**
     * A null factory is rejected when it is injected rather than when the first scan is created.
     */
    public void setAssetAssessmentCollectorContextFactory(AssetAssessmentCollectorContextFactory factory) {
        m_assetAssessmentCollectorContextFactory = Contracts.nonNullValue(factory, "asset assessment collector context factory");
    }

    /**
     * The results directory, log sink and collector are built before the try block. An unsupported
     * discovery type therefore surfaces as an unwrapped IllegalArgumentException, while the
     * checked exceptions from the later steps are wrapped in RuntimeException.
     */
    @Override
    public Pair<ISiloScanContext, IConsoleScanTask> createConsoleScanTask(ScannableScanConfig scanConfig,
                                                                               ConsoleScanImporter importer,
                                                                               ScanID scanID) {

        // A caller-supplied scan ID means the scan already exists, so no new scan is registered
        // and the ingestor is told the scan is existing.
        boolean existingScan = false;

        // The importer both receives the scan-started event and is passed to the task, so it is
        // checked before any scan is registered.
        Objects.requireNonNull(importer, "The importer parameter cannot be null");

        // Only mobile discovery types pass here; createActiveSyncCollector narrows this further to
        // the three active sync variants.
        if(scanConfig != null && !scanConfig.getDiscoveryConfig().getType().isMobile()) {
            throw new IllegalArgumentException("The configuration must be an active sync configuration");
        }

        // The new scan is registered with both the scannable config and its inner scan config, and
        // the returned ID replaces the null argument for all later steps.
        if(scanID == null) {
            scanID = m_scanService.newScan(scanConfig, scanConfig.getScanConfig());
        } else {
            existingScan = true;
        }

        // The scan ID value must be a Long, or this cast throws ClassCastException.
        SiloScanID siloScanId = new SiloScanID(scanConfig.getSiloID(), (Long)scanID.getID());
        // The site is looked up by the scan configuration's ID and supplies the collector's search
        // criteria.
        Site site = m_siteRepository.getSite(scanConfig.getScanConfig().getID());

        // Resolved first because the log sink writes its scan.log inside this directory and the
        // scan data and context are rooted there too.
        final File scanResultsDirectory = getScanResultsDirectory(scanConfig, scanID, siloScanId);
        final ScanLogSink sink = createScanLogSink(scanResultsDirectory, scanConfig, scanID);
        // Built from the discovery settings and the site just looked up, and handed to the
        // ingestor below.
        final AbstractActiveSyncCollector collector = createActiveSyncCollector(scanConfig.getDiscoveryConfig(), site);

        try {
            // Keeps the scan's working data in the same results directory as the log.
            ActiveSyncScanData data = new ActiveSyncScanData(scanResultsDirectory);
            // The handler is built for this config and silo scan ID with fixed trailing arguments
            // and is handed only to the task.
            ScanEventDatabaseHandler handler = m_handlerFactory.newHandler(scanConfig,
                    scanConfig.getScanConfig(),
                    siloScanId,
                    -1L,
                    -1,
                    false,
                    false);

            // Each call gets fresh policy scan structures and a fresh ARF result manager, so
            // repositories built for different scans share no policy state.
            NodeScanRepository repository = m_nodeScanRepositoryFactory.newInstance(scanConfig.getSiloID(),
                    siloScanId,
                    new PolicyScanStructures(),
                    new ARFResultManager(new ARFRepository()));

            // The differ context is chosen by the scan template, which also decides below whether
            // the integrator correlates checks.
            AssetAssessmentCollectorContext assetAssessmentDifferContext = m_assetAssessmentCollectorContextFactory
                    .getAssetAssessmentDifferContext(scanConfig.getScanConfig().getScanTemplate());

            // The integrator is also handed to the task as its listener, which the task closes
            // when the scan finishes.
            IResumableAssetAssessmentIntegrator integrator = m_integratorFactory.createIntegrator(siloScanId,
                                                                                                  site.getID(),
                                                                                                  scanConfig.getSiloID(),
                                                                                                  repository,
                                                                                                  assetAssessmentDifferContext,
                                                                                                  null,
                                                                                                  scanConfig.getScanConfig().getScanTemplate().correlateChecks(),
                                                                                                  new HashMap<>());

            // The ingestor ties together the per-scan origin factory, the collector, the
            // integrator, the log sink, the vulnerability manager and the scan data. It also takes
            // the existingScan flag decided from the scan ID argument.
            final ActiveSyncIngestor ingestor = new ActiveSyncIngestor(new ActiveSyncDataOriginFactory(siloScanId),
                                                                       collector,
                                                                       integrator,
                                                                       sink,
                                                                       m_contentServiceRegistry.getVulnerabilityManager(),
                                                                       data,
                                                                       existingScan);
            // The same ingestor fills two constructor slots of the context.
            final ConsoleScanImportScanContext context = new ConsoleScanImportScanContext(scanConfig,
                                                                                          siloScanId,
                                                                                          ingestor,
                                                                                          ingestor,
                                                                                          scanResultsDirectory);
            // The scan-started event fires here, before the task is returned and therefore before
            // call() runs.
            importer.fireScanStarted(siloScanId, context);


            // The task receives the same context, ingestor and integrator instances that were
            // built above, plus the handler and the importer.
            ActiveSyncConsoleScanTask task = new ActiveSyncConsoleScanTask(context,
                                                                     ingestor,
                                                                     handler,
                                                                     importer,
                                                                     integrator);

            // The context comes first and the task second, matching the Pair type in the method
            // signature.
            return new Pair<>(context, task);

        } catch (IOException | QueryParseException | SQLException | ScanResultsImportException e) {
           // Wrapping keeps the original exception as the cause, so the interface method can stay
           // free of checked exceptions.
           throw new RuntimeException(e);
        }
    }

    /**
     * Chooses the collector by discovery type. ACTIVESYNC uses the LDAP collector. The PowerShell
     * and Office 365 types share the PowerShell collector, which also takes the Exchange host name
     * and credentials. Any other type throws IllegalArgumentException.
     */
    private AbstractActiveSyncCollector createActiveSyncCollector(DiscoveryConfig discoveryConfig, Site site) {
        // The type is read again here even though createConsoleScanTask already checked that it is
        // a mobile type, because only three mobile variants have collectors.
        switch(discoveryConfig.getType()) {
            case ACTIVESYNC:
                return new LdapActiveSyncCollector(
                        site.getSearchCriteria(),
                        discoveryConfig.getCredentials(),
                        discoveryConfig.getProtocol().toString(),
                        discoveryConfig.getAddress());
            case ACTIVESYNC_POWERSHELL:
            case ACTIVESYNC_OFFICE365:
                return new PowershellActiveSyncCollector(
                        site.getSearchCriteria(),
                        discoveryConfig.getCredentials(),
                        discoveryConfig.getProtocol().toString(),
                        discoveryConfig.getAddress(),
                        discoveryConfig.getExchangeHostname(),
                        discoveryConfig.getExchangeCredentials());
            default:
                // The message includes the rejected type. The exception reaches the caller of
                // createConsoleScanTask without being wrapped.
                throw new IllegalArgumentException("Unsupported config type: " + discoveryConfig.getType());
        }
    }

    /**
     * Resolves this scan's results directory under the scans directory of the NSE root, keyed by
     * the silo scan ID and silo.
     */
    private File getScanResultsDirectory(ScannableScanConfig scanConfig, ScanID scanID, SiloScanID siloScanId) {
        final File scanResultsDirectory;

        try {
            // The path is built in three steps: the NSE root directory, then its scans directory,
            // then the results directory for this silo scan ID and silo.
            scanResultsDirectory = ScanDirectoryService.getScanResultsDirectory(ScanDirectoryService.getScansDirectory(NSE.getRootDir()),
                siloScanId,
                scanConfig.getSiloID());
        } catch (IOException e) {
            LOGGER.error("failed to initialize ScanLogSink", e);
            // The error is logged and then rethrown wrapped, so scan creation stops before a log
            // sink or collector is built.
            throw new RuntimeException(e);
        }

        return scanResultsDirectory;
    }

    /**
     * The scan log is written to scan.log inside the given directory. Debug output follows the
     * scan configuration's setting.
     */
    protected ScanLogSink createScanLogSink(File file, ScannableScanConfig scanConfig, ScanID scanID) {
        try
        {
            // The sink is tagged with the scan ID and the scan configuration's name.
            return new ScanLogSink(new File(file, "scan.log"), scanID, scanConfig.getName(), scanConfig.isDebugLoggingEnabled());
        }
        catch (IOException e)
        {
            LOGGER.error("failed to initialize ScanLogSink", e);
            // Unlike the directory lookup, a failure here does not stop the scan. The null sink is
            // passed on to the ingestor by createConsoleScanTask.
            return null;
        }
    }
}
