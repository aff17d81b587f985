package com.belbeno.nexpose.nsc.scan;

import com.belbeno.assessment.policy.Policy;
import com.belbeno.assessment.policy.PolicyManager;
import com.belbeno.contracts.Contracts;
import com.belbeno.log.LoggerConstants;
import com.belbeno.logging.LogContext;
import com.belbeno.logging.handlers.ContextLogHandler;
import com.belbeno.model.asset.types.IPAddress;
import com.belbeno.model.asset.types.UniqueID;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nex.domain.node.NodeScanRepository;
import com.belbeno.nex.domain.policy.PolicyCategoryID;
import com.belbeno.nex.domain.policy.arf.ARFResultManager;
import com.belbeno.nex.nsc.asset.manager.mapper.AssetModelMapper;
import com.belbeno.nex.nsc.asset.manager.mapper.IAssetModelMapperProvider;
import com.belbeno.nex.nsc.asset.manager.policy.PolicyRuleTitles;
import com.belbeno.nex.nsc.differ.asset.AssetAssessmentCollectorContext;
import com.belbeno.nex.nsc.engine.ScanEngineHistoryID;
import com.belbeno.nex.nsc.integrator.assessment.IResumableAssetAssessmentIntegrator;
import com.belbeno.nex.nsc.scan.ScanDataOriginFactory;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.datastore.DBManager;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.legacy.NSCAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.scan.log.ScanEventDatabaseHandler;
import com.belbeno.nexpose.scan.ScannableScanConfig;
import com.belbeno.nexpose.scan.SiloScanID;
import com.belbeno.nexpose.scan.log.ScanDirectoryService;
import com.belbeno.nexpose.vuln.VulnerabilityRepository;
import com.belbeno.query.impl.parser.QueryParseException;
import com.belbeno.scan.config.BaseScanTemplate;
import com.belbeno.scan.ingestor.ScanLogIngestor;
import com.belbeno.scan.log.xlog.source.TransactionLogFileInputSource;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * The class is used to create a ScanLogIngestor from a transaction log
 */
public class ScanLogIngestorFactory implements IAssetModelMapperProvider {

    /**
     * Read inside the default-account lookup task. If it is unset, the failure is caught there and
     * the mapper gets null default-account vulnerabilities.
     */
    private VulnerabilityRepository m_vulnerabilityRepository;
    /**
     * Must be set before getIngestor is called. It is dereferenced there without a check.
     */
    private AssetAssessmentCollectorContextFactory m_assetAssessmentCollectorContextFactory;

    /**
     * Set that vulnerability repository.
     * @param repository the repository.
     */
    public ScanLogIngestorFactory setVulnerabilityRepository(VulnerabilityRepository repository) {
        // Null is rejected here, so a set repository is never null.
        m_vulnerabilityRepository = Contracts.nonNullValue(repository, "vulnerability repository");
        return this;
    }

    /**
     * Set the instance of the asset assessment collector context factory.
     * @param factory the factory to set.
     * @return this for chaining.
     */
    public ScanLogIngestorFactory setAssetAssessmentCollectorContextFactory(AssetAssessmentCollectorContextFactory factory) {
        m_assetAssessmentCollectorContextFactory = Contracts.nonNullValue(factory, "asset assessment collector context factory");
        return this;
    }

    /**
     * Create a loader that is used to import data from the log file into a scan
     *
     * @param config The configuration for the scan to import into
     * @param scanResultsManager The object to create the vulnerability result
     * @param scanEventDatabaseHandler A database handler that collects scan events from the integrator for further processing.
     * @param scanID The id of the scan that we are importing results into
     * @param siteID The id of the site that we are importing results into
     * @return The loader that is pre-populated with all integrators
     * @throws IOException If the scan archive file for the scan does not exist
     * @throws SQLException If there is a problem reading from or writing to the database
     * @throws ScanResultsImportException If the specified file cannot be parsed
     */
    public ScanLogIngestor getIngestor(ScannableScanConfig config, ARFResultManager scanResultsManager, ScanEventDatabaseHandler scanEventDatabaseHandler, SiloScanID scanID, SiteID siteID, long remoteScanID) throws IOException, SQLException, ScanResultsImportException, QueryParseException
    {
        // The five-argument overload is picked by its site-before-scan argument order. Its log
        // handler is then replaced by one that also carries the remote scan ID.
        ScanLogIngestor ingestor = getIngestor(config, scanResultsManager, scanEventDatabaseHandler, siteID, scanID);
        ingestor.setLogHandler(new ContextLogHandler(
                SiteID.siteIDContext(siteID),
                ScanID.scanIDContext(scanID),
                ScanID.remoteScanIDContext(new ScanID(remoteScanID))
        ));

        return ingestor;
    }

    /**
     * Create a loader that is used to import data from the log file into a scan
     *
     * @param config The scan configuration
     * @param scanResultsManager The object to create the vulnerability result
     * @param scanEventDatabaseHandler A database handler that collects scan events from the integrator for further processing.
     * @param siteID The id of the site
     * @param scanID The id of scan
     * @return The loader that is pre-populated with all integrators
     * @throws IOException If the scan archive file for the scan does not exist
     * @throws SQLException If there is a problem reading from or writing to the database
     * @throws ScanResultsImportException If the specified file cannot be parsed
     */
    public ScanLogIngestor getIngestor(ScannableScanConfig config, ARFResultManager scanResultsManager, ScanEventDatabaseHandler scanEventDatabaseHandler, SiteID siteID, SiloScanID scanID) throws IOException, SQLException, ScanResultsImportException, QueryParseException
    {
        // The transaction log and its control file are expected as scan.xlog and scan.xlog.ctl
        // inside the silo's results directory for this scan.
        File scanArchive = ScanDirectoryService.getScanResultsDirectory(NexsharedAvoidUsingMeBeanProvider.getScansDirectory(), scanID, config.getSiloID());
        File transactionLogFile = new File(scanArchive, "scan.xlog");
        File transactionLogControlFile = new File(scanArchive, "scan.xlog.ctl");

        TransactionLogFileInputSource transactionLogFileInputSource = new TransactionLogFileInputSource(transactionLogFile.toPath(), transactionLogControlFile.toPath());

        NodeScanRepository nodeScanRepository = NSCAvoidUsingMeBeanProvider.getNodeScanRepositoryFactory().newInstance(config.getSiloID(), scanID, scanEventDatabaseHandler.getPolicyScanStateStructures(), scanResultsManager);

        // Stays null if the mapper cannot be built. The integrator is then created with a null
        // mapper instead of the import failing.
        AssetModelMapper assetModelMapper = null;
        try {
            assetModelMapper = new AssetModelMapperFactory().newAssetModelMapper(getBasicMapperSettings()
                    .setScanID(scanID)
                    .setScannableScanConfig(config)
                    .setPooledSiloDataSource(DBManager.getSiloDataSource(config.getSiloID()))
            );
        }
        catch (Throwable t) {
            // This is non-fatal
            LoggerConstants.DEFAULT_LOGGER.debug("Failed to create the asset model mapper.", t);
        }

        // Stays null when the lookup fails and is passed on to the integrator as null.
        Map<IPAddress, UniqueID> dynamicAssetIDs = null;
        try {
            // Runs as an admin task in the scan config's silo and blocks until the site repository
            // answers.
            dynamicAssetIDs = new AdminSiloTask<Map<IPAddress, UniqueID>>("get dynamic site asset cache", config.getSiloID(), new Callable<Map<IPAddress, UniqueID>>() {
                @Override
                public Map<IPAddress, UniqueID> call() {
                    return NSCAvoidUsingMeBeanProvider.getSiteRepository().getDynamicSiteAssetUniqueIDs(siteID);
                }
            }).runSynchronously();
        } catch (Throwable t) {
            // This is non-fatal
            LoggerConstants.DEFAULT_LOGGER.warn("Failed to retrieve the dynamic site unique identifiers.", t);
        }

        BaseScanTemplate scanTemplate = config.getScanConfig().getScanTemplate();
        AssetAssessmentCollectorContext assetAssessmentDifferContext = m_assetAssessmentCollectorContextFactory.getAssetAssessmentDifferContext(scanTemplate);
        IResumableAssetAssessmentIntegrator integrator = NSCAvoidUsingMeBeanProvider.getIntegratorFactory().createIntegrator(scanID, siteID, config.getSiloID(), nodeScanRepository, assetAssessmentDifferContext, assetModelMapper, config.getScanConfig().getScanTemplate().correlateChecks(), dynamicAssetIDs);

        ScanDataOriginFactory dataOriginFactory = new ScanDataOriginFactory(new ScanEngineHistoryID(-1L));
        ScanLogIngestor ingestor = new ScanLogIngestor(dataOriginFactory, transactionLogFileInputSource, scanEventDatabaseHandler, integrator, scanArchive.toPath());
        // This handler carries only site and scan context. The remote-scan overload replaces it.
        ingestor.setLogHandler(new ContextLogHandler(
                SiteID.siteIDContext(siteID),
                ScanID.scanIDContext(scanID)
        ));

        return ingestor;
    }

    /**
     * Built from the basic settings only, with no scan ID, scan config or silo data source. Each
     * call reloads policies, rule titles and default-account vulnerabilities.
     */
    public AssetModelMapper getAssetModelMapper() {
        AssetModelMapperSettings basicSettings = getBasicMapperSettings();
        return new AssetModelMapper(
                basicSettings.getPolicyRuleTitles(),
                basicSettings.getDefaultAccountVulnerabilities(),
                basicSettings.getControlPolicies()
        );
    }

    private AssetModelMapperSettings getBasicMapperSettings() {
        // A null policy collection leaves the control policy ID set empty.
        Collection<Policy> policies = PolicyManager.getInstance().getPolicies(PolicyCategoryID.CONTROLS_CATEGORYID);
        Set<String> controlPolicyIDs = new HashSet<>();
        if (policies != null) {
            for (Policy policy : policies) {
                controlPolicyIDs.add(policy.getID());
            }
        }

        PolicyRuleTitles policyRuleTitles = new PolicyRuleTitles();
        // Resolved against the NSC root directory. If the controls directory is missing, the rule
        // titles stay empty.
        File builtinPolicyDir = new File(NSC.getRootDir(), "../shared/policy/builtin");
        File controlsPolicyDir = new File(builtinPolicyDir, "CONTROLS-1.0.0");
        if (controlsPolicyDir.isDirectory()) {
            policyRuleTitles.loadPolicyRuleNames(new File(controlsPolicyDir, "Server_Controls-xccdf.xml"));
        }

        Map<String, Set<String>> defaultAccountVulnerabilities = null;
        try {
            // Always runs in the default silo, whatever silo the scan belongs to. On failure the
            // setting stays null.
            defaultAccountVulnerabilities = new AdminSiloTask<Map<String, Set<String>>>("get default account vulnerabilities", SiloID.DEFAULT_SILO_ID, () -> {
                return m_vulnerabilityRepository.getVulnerabilitiesForCategory("Default Account");
            }).runSynchronously();
        } catch (Throwable t6) {
            // This is non-fatal
            LoggerConstants.DEFAULT_LOGGER.warn("Failed to load the default account vulnerabilities for the asset model mapper.", t6);
        }
        return new AssetModelMapperSettings()
                .setPolicyRuleTitles(policyRuleTitles)
                .setDefaultAccountVulnerabilities(defaultAccountVulnerabilities)
                .setControlPolicies(controlPolicyIDs);
    }
}
