/*
 * Keeps one shared instance of each console service, repository, factory and diagnostic check in
 * static fields, so any code can fetch one through a static getter without holding a reference to
 * it. Values come in through setters. Most setters are instance methods, so an object of this
 * class must be created (it has only the default constructor) and those setters called on it,
 * while a handful are static and need no object. Every getter returns whatever the last setter
 * call stored, whichever instance made that call, so the setters must run before any caller relies
 * on the getters. Until then, each single-bean getter returns null and the exporter-list getter
 * throws.
 */
package com.belbeno.nexpose.nsc.legacy;

import com.google.common.eventbus.EventBus;
import com.belbeno.nex.container.IContainerService;
import com.belbeno.nex.domain.node.NodeScanRepositoryFactory;
import com.belbeno.nex.domain.policy.arf.ARFRepository;
import com.belbeno.nex.nsc.integrator.assessment.AssetAssessmentAndNodeIntegratorFactory;
import com.belbeno.nexpose.scan.ScanRepository;
import com.belbeno.nex.nsc.site.SiteRepository;
import com.belbeno.nex.nsc.warehouse.WarehouseExportService;
import com.belbeno.nex.nsc.warehouse.WarehouseService;
import com.belbeno.nex.scheduler.system.SystemSchedulerService;
import com.belbeno.nex.system.cache.CacheResourceConsumerManager;
import com.belbeno.nexpose.admin.ScanKeyStoreFileRepository;
import com.belbeno.nexpose.nsc.EntityIDGenerator;
import com.belbeno.nexpose.nsc.ExposureAnalyticsSettings;
import com.belbeno.nexpose.nsc.NSCConfig;
import com.belbeno.nexpose.nsc.ProofIDUpdater;
import com.belbeno.nexpose.nsc.diag.AbortedScanTest;
import com.belbeno.nexpose.nsc.diag.AssetSynopsisConsistencyTest;
import com.belbeno.nexpose.nsc.diag.DBDiagnostics;
import com.belbeno.nexpose.nsc.diag.DeletedSitesConsistencyTest;
import com.belbeno.nexpose.nsc.diag.GroupSynopsisConsistencyTest;
import com.belbeno.nexpose.nsc.diag.IndexConsistencyTest;
import com.belbeno.nexpose.nsc.diag.NodeSynopsisConsistencyTest;
import com.belbeno.nexpose.nsc.diag.PolicySynopsisConsistencyCheck;
import com.belbeno.nexpose.nsc.diag.ScanStatusConsistencyTest;
import com.belbeno.nexpose.nsc.diag.ScanSynopsisConsistencyTest;
import com.belbeno.nexpose.nsc.diag.SiteSynopsisConsistencyTest;
import com.belbeno.nexpose.nsc.diag.policy.AssetPolicyRuleSynopsisConsistencyTest;
import com.belbeno.nexpose.nsc.diag.policy.AssetPolicySynopsisConsistencyTest;
import com.belbeno.nexpose.nsc.exposure.analytics.ExposureAnalyticsService;
import com.belbeno.nexpose.nsc.exposure.analytics.ExposureAnalyticsUrlManager;
import com.belbeno.nexpose.nsc.exposure.analytics.asset.integration.AgentAssetImporterFactory;
import com.belbeno.nexpose.nsc.exposure.analytics.asset.integration.AgentAssetIntegrationService;
import com.belbeno.nexpose.nsc.http.IVirtualHost;
import com.belbeno.nexpose.nsc.product.info.ConsoleProductInfoProvider;
import com.belbeno.nexpose.nsc.scan.AssetAssessmentCollectorContextFactory;
import com.belbeno.nexpose.nsc.scan.ScanEventMonitor;
import com.belbeno.nexpose.nsc.scan.ScanLogIngestorFactory;
import com.belbeno.nexpose.nsc.scan.ScanService;
import com.belbeno.nexpose.nsc.scan.activesync.ActiveSyncConsoleScanTaskFactory;
import com.belbeno.nexpose.nsc.scan.log.ScanEventDatabaseHandlerFactory;
import com.belbeno.nexpose.nsc.scan.log.ScanLogImporterFactory;
import com.belbeno.nexpose.nsc.tasks.BaseDomainDocumentExporter;
import com.belbeno.nexpose.task.IResumableTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class provides a static means to access the NSC DI beans.
 */
public final class NSCAvoidUsingMeBeanProvider {
    /**
     * Static, so one value is shared by every instance of this class within its class loader; it
     * is written by the instance method setVirtualHost and read by the static getVirtualHost.
     */
    private static IVirtualHost ms_virtualHost;
    private static EventBus ms_eventBus;
    private static ScanEventMonitor ms_scanEventMonitor;
    private static EntityIDGenerator ms_entityIDGenerator;
    private static ConsoleProductInfoProvider ms_consoleProductInfoProvider;
    private static AbortedScanTest ms_abortedScanTest;
    private static AssetSynopsisConsistencyTest ms_assetSynopsisConsistencyTest;
    private static DeletedSitesConsistencyTest ms_deletedSitesConsistencyTest;
    private static GroupSynopsisConsistencyTest ms_groupSynopsisConsistencyTest;
    private static NodeSynopsisConsistencyTest ms_nodeSynopsisConsistencyTest;
    private static PolicySynopsisConsistencyCheck  ms_policySynopsisConsistencyCheck;
    private static AssetPolicyRuleSynopsisConsistencyTest ms_assetPolicyRuleSynopsisConsistencyTest;
    private static AssetPolicySynopsisConsistencyTest ms_assetPolicySynopsisConsistencyTest;
    private static ScanStatusConsistencyTest ms_scanStatusConsistencyTest;
    /**
     * The wildcard lets any parameterization of ScanSynopsisConsistencyTest be stored here, so
     * callers get it back with an unknown type argument and cannot rely on a particular one.
     */
    private static ScanSynopsisConsistencyTest<?> ms_scanSynopsisConsistencyTest;
    private static SiteSynopsisConsistencyTest ms_siteSynopsisConsistencyTest;
    private static IndexConsistencyTest ms_indexConsistencyTest;
    private static ActiveSyncConsoleScanTaskFactory ms_activeSyncConsoleScanTaskFactory;
    private static DBDiagnostics ms_dbDiagnostics;
    private static CacheResourceConsumerManager ms_cacheResourceConsumerManager;
    private static AgentAssetImporterFactory ms_agentAssetImporterFactory;
    /**
     * Written by the instance setter setNscConfig and read by the static getNSCConfig, which is
     * declared further down the class.
     */
    private static NSCConfig ms_nscConfig;
    private static AgentAssetIntegrationService ms_agentAssetIntegrationService;
    private static ExposureAnalyticsService ms_exposureAnalyticsService;
    private static ExposureAnalyticsSettings ms_exposureAnalyticsSettings;
    private static IContainerService ms_containerService;
    private static ScanService ms_scanService;
    private static AssetAssessmentAndNodeIntegratorFactory ms_integratorFactory;
    private static AssetAssessmentCollectorContextFactory ms_assetAssessmentCollectorContextFactory;
    private static NodeScanRepositoryFactory ms_nodeScanRepositoryFactory;
    private static ScanEventDatabaseHandlerFactory ms_scanEventDatabaseHandlerFactory;
    private static SystemSchedulerService ms_systemSchedulerService;
    private static ScanLogIngestorFactory ms_scanLogIngestorFactory;
    private static ScanLogImporterFactory ms_scanLogImporterFactory;
    private static WarehouseService ms_warehouseService;
    private static WarehouseExportService ms_warehouseExportService;
    private static ProofIDUpdater ms_proofUpdater;
    /**
     * Holds a private copy made by setNexposeDomainDocumentExporters and stays null until that
     * runs, which matters because the getter wraps it without checking for null.
     */
    private static List<BaseDomainDocumentExporter> ms_domainDocumentExporters;
    /**
     * Unlike the exporter list, this keeps the caller's own list object, so later changes the
     * caller makes to that list are seen by everyone calling getResumableTaskBeans.
     */
    private static List<IResumableTask> ms_resumableTaskBeans;
    private static ARFRepository ms_arfRepository;
    private static ScanKeyStoreFileRepository ms_scanKeyStoreFileRepository;
    private static ScanRepository ms_scanRepository;
    private static SiteRepository ms_siteRepository;
    private static ExposureAnalyticsUrlManager ms_exposureAnalyticsUrlManager;

    /**
     * Return NSC's virtual host.
     */
    public static IVirtualHost getVirtualHost() {
        // Returns null until setVirtualHost has been called on some instance; every other
        // single-bean getter in the class behaves the same way.
        return ms_virtualHost;
    }

    /**
     * Set NSC's virtual host.
     */
    public void setVirtualHost(IVirtualHost virtualHost) {
        // An instance method that writes a static field: calling it requires an object of this
        // class, but the value lands in shared state, so a later call on any other instance
        // replaces it for all readers.
        ms_virtualHost = virtualHost;
    }

    /**
     * Returns the ProofIDUpdater
     */
    public static ProofIDUpdater getProofIDUpdater() {
        return ms_proofUpdater;
    }

    /**
     * Set the NSC ProofIDUpdater
     */
    public void setProofIDUpdater(ProofIDUpdater proofUpdater) {
        // Passing null clears the stored updater, after which getProofIDUpdater returns null
        // again.
        ms_proofUpdater = proofUpdater;
    }

    /**
     * Returns AbortedScanTest
     */
    public static AbortedScanTest getAbortedScanTest() {
        return ms_abortedScanTest;
    }

    /**
    * Set the NSC AbortedScanTest
    */
    public void setAbortedScanTest(AbortedScanTest abortedScanTest) {
           ms_abortedScanTest = abortedScanTest;
    }

    /**
     * Return the NSC AssetSynopsisConsistencyTest
     */
    public static AssetSynopsisConsistencyTest getAssetSynopsisConsistencyTest() {
        return ms_assetSynopsisConsistencyTest;
    }

    public void setAssetSynopsisConsistencyTest(AssetSynopsisConsistencyTest assetSynopsisConsistencyTest) {
        // Like the other setters, this overwrites any earlier value with no check, so the last
        // call wins.
        ms_assetSynopsisConsistencyTest = assetSynopsisConsistencyTest;
    }

    public void setConsoleProductInfoProvider(ConsoleProductInfoProvider consoleProductInfoProvider) {
        ms_consoleProductInfoProvider = consoleProductInfoProvider;
    }

    public static ConsoleProductInfoProvider getConsoleProductInfoProvider() {
        return ms_consoleProductInfoProvider;
    }

    /**
      * Return DeletedSitesConsistencyTest
      */
    public static DeletedSitesConsistencyTest getDeletedSitesConsistencyTest() {
        return ms_deletedSitesConsistencyTest;
    }

    /**
      * Set the NSC DeletedSitesConsistencyTest
      */
    public void setDeletedSitesConsistencyTest(DeletedSitesConsistencyTest deletedSitesConsistencyTest) {
        ms_deletedSitesConsistencyTest = deletedSitesConsistencyTest;
    }

    /**
     * Set NSC's Eventbus.
     */
    public void setEventBus(EventBus eventBus) {
        // Swaps the bus for every later getEventBus caller, while code that already fetched the
        // old bus keeps its own reference to that one.
        ms_eventBus = eventBus;
    }

    /**
     * Return NSC's Eventbus.
     */
    public static EventBus getEventBus() {
        return ms_eventBus;
    }

    /**
     * Returns the ScanEventMonitor.
     */
    public static ScanEventMonitor getScanEventMonitor() {
        return ms_scanEventMonitor;
    }

    /**
     * Set the NSC ScanEventMonitor
     */
    public static void setScanEventMonitor(ScanEventMonitor scanEventMonitor) {
        // Static, unlike most setters here, so it can be called without an instance; either way it
        // writes the same shared field.
        ms_scanEventMonitor = scanEventMonitor;
    }

    /**
      * Return GroupSynopsisConsistencyTest
      */
    public static GroupSynopsisConsistencyTest getGroupSynopsisConsistencyTest() {
        return ms_groupSynopsisConsistencyTest;
    }

    /**
      * Set the NSC GroupSynopsisConsistencyTest
      */
    public void setGroupSynopsisConsistencyTest(GroupSynopsisConsistencyTest groupSynopsisConsistencyTest) {
        ms_groupSynopsisConsistencyTest = groupSynopsisConsistencyTest;
    }

    /**
     * Return NodeSynopsisConsistencyTest
     */
    public static NodeSynopsisConsistencyTest getNodeSynopsisConsistencyTest() {
        return ms_nodeSynopsisConsistencyTest;
    }

    /**
     * Set the NSC NodeSynopsisConsistencyTest
     */
    public void setNodeSynopsisConsistencyTest(NodeSynopsisConsistencyTest nodeSynopsisConsistencyTest) {
        ms_nodeSynopsisConsistencyTest  = nodeSynopsisConsistencyTest;
    }


    /**
     * Return the PolicySynopsisConsistencyCheck
     */
    public static PolicySynopsisConsistencyCheck getPolicySynopsisConsistencyCheck() {
        return ms_policySynopsisConsistencyCheck;
    }


    /***
     * Set the NSC PolicySynopsisConsistencyCheck
     */
    public void setPolicySynopsisConsistencyCheck(PolicySynopsisConsistencyCheck policySynopsisConsistencyCheck) {
        ms_policySynopsisConsistencyCheck = policySynopsisConsistencyCheck;
    }

    public static AssetPolicyRuleSynopsisConsistencyTest getAssetPolicyRuleSynopsisConsistencyTest() {
        return ms_assetPolicyRuleSynopsisConsistencyTest;
    }


    /***
     * Set the NSC AssetPolicyRuleSynopsisConsistencyTest
     */
    public void setAssetPolicyRuleSynopsisConsistencyTest(AssetPolicyRuleSynopsisConsistencyTest assetPolicyRuleSynopsisConsistencyTest) {
        ms_assetPolicyRuleSynopsisConsistencyTest = assetPolicyRuleSynopsisConsistencyTest;
    }

    public static AssetPolicySynopsisConsistencyTest getAssetPolicySynopsisConsistencyTest() {
        return ms_assetPolicySynopsisConsistencyTest;
    }

    /***
     * Set the NSC AssetPolicySynopsisConsistencyTest
     */
    public void setAssetPolicySynopsisConsistencyTest(AssetPolicySynopsisConsistencyTest assetPolicySynopsisConsistencyTest) {
        ms_assetPolicySynopsisConsistencyTest = assetPolicySynopsisConsistencyTest;
    }

    public static ScanStatusConsistencyTest getScanStatusConsistencyTest() {
        return ms_scanStatusConsistencyTest;
    }

    /***
     * Set the NSC ScanStatusConsistencyTest
     */
    public void setScanStatusConsistencyTest(ScanStatusConsistencyTest scanStatusConsistencyTest) {
        ms_scanStatusConsistencyTest = scanStatusConsistencyTest;
    }


    public static ScanSynopsisConsistencyTest<?> getScanSynopsisConsistencyTest() {
        // The getter keeps the field's wildcard type, so callers receive the test without a known
        // type argument.
        return ms_scanSynopsisConsistencyTest;
    }

    /***
     * Set the NSC ScanSynopsisConsistencyTest
     */
    public void setScanSynopsisConsistencyTest(ScanSynopsisConsistencyTest<?> scanSynopsisConsistencyTest) {
        ms_scanSynopsisConsistencyTest  =  scanSynopsisConsistencyTest;
    }

    public static IndexConsistencyTest getIndexConsistencyTest() {
        return ms_indexConsistencyTest;
    }

    public void setIndexConsistencyTest(IndexConsistencyTest indexConsistencyTest) {
        ms_indexConsistencyTest = indexConsistencyTest;
    }

    public static SiteSynopsisConsistencyTest getSiteSynopsisConsistencyTest() {
        return ms_siteSynopsisConsistencyTest;
    }

    public void setSiteSynopsisConsistencyTest(SiteSynopsisConsistencyTest siteSynopsisConsistencyTest) {
        ms_siteSynopsisConsistencyTest = siteSynopsisConsistencyTest;
    }

    public static DBDiagnostics getDBDiagnostics() {
        return ms_dbDiagnostics;
    }

    public void setDBDiagnostics(DBDiagnostics dbDiagnostics) {
        ms_dbDiagnostics = dbDiagnostics;
    }

    public static ExposureAnalyticsService getExposureAnalyticsService() {
        return ms_exposureAnalyticsService;
    }

    public void setExposureAnalyticsService(ExposureAnalyticsService exposureAnalyticsService) {
        // The class-name qualifier only names the static field. Because the parameter has a
        // different name, this has the same effect as the unqualified assignments above.
        NSCAvoidUsingMeBeanProvider.ms_exposureAnalyticsService = exposureAnalyticsService;
    }

    public static AgentAssetIntegrationService getAgentAssetIntegrationService() {
        return ms_agentAssetIntegrationService;
    }

    public void setAgentAssetIntegrationService(AgentAssetIntegrationService agentAssetIntegrationService) {
        NSCAvoidUsingMeBeanProvider.ms_agentAssetIntegrationService = agentAssetIntegrationService;
    }

    public static ExposureAnalyticsSettings getExposureAnalyticsSettings() {
        return ms_exposureAnalyticsSettings;
    }

    public void setExposureAnalyticsSettings(ExposureAnalyticsSettings exposureAnalyticsSettings) {
        NSCAvoidUsingMeBeanProvider.ms_exposureAnalyticsSettings = exposureAnalyticsSettings;
    }

    public static ScanService getScanService() {
        return ms_scanService;
    }

    public void setScanService(ScanService scanService) {
        NSCAvoidUsingMeBeanProvider.ms_scanService = scanService;
    }

    public static ScanRepository getScanRepository() {
        return ms_scanRepository;
    }

    public void setScanRepository(ScanRepository scanRepository) {
        NSCAvoidUsingMeBeanProvider.ms_scanRepository = scanRepository;
    }

    public static SiteRepository getSiteRepository() {
        return ms_siteRepository;
    }

    public void setSiteRepository(SiteRepository siteRepository) {
        NSCAvoidUsingMeBeanProvider.ms_siteRepository = siteRepository;
    }

    public static ScanEventDatabaseHandlerFactory getScanEventDatabaseHandlerFactory() {
        return ms_scanEventDatabaseHandlerFactory;
    }

    public void setScanEventDatabaseHandlerFactory(ScanEventDatabaseHandlerFactory scanEventDatabaseHandlerFactory) {
        NSCAvoidUsingMeBeanProvider.ms_scanEventDatabaseHandlerFactory = scanEventDatabaseHandlerFactory;
    }

    public static AssetAssessmentAndNodeIntegratorFactory getIntegratorFactory() {
        return ms_integratorFactory;
    }

    public void setIntegratorFactory(AssetAssessmentAndNodeIntegratorFactory ms_integratorFactory) {
        // The parameter has the same name as the static field and hides it inside this method. The
        // class-name qualifier makes the left side the field; an unqualified ms_integratorFactory
        // = ms_integratorFactory would assign the parameter to itself and leave the field
        // unchanged.
        NSCAvoidUsingMeBeanProvider.ms_integratorFactory = ms_integratorFactory;
    }

    public static AssetAssessmentCollectorContextFactory getAssetAssessmentCollectorContextFactory() {
        return ms_assetAssessmentCollectorContextFactory;
    }

    public void setAssetAssessmentCollectorContextFactory(AssetAssessmentCollectorContextFactory ms_assetAssessmentCollectorContextFactory) {
        // The same shadowing as in setIntegratorFactory applies here, so the qualifier is what
        // makes the assignment reach the static field.
        NSCAvoidUsingMeBeanProvider.ms_assetAssessmentCollectorContextFactory = ms_assetAssessmentCollectorContextFactory;
    }

    public static NodeScanRepositoryFactory getNodeScanRepositoryFactory() {
        return ms_nodeScanRepositoryFactory;
    }

    public void setNodeScanRepositoryFactory(NodeScanRepositoryFactory ms_nodeScanRepositoryFactory) {
        // The parameter again hides the field of the same name; removing the class-name qualifier
        // would make this line a self-assignment that stores nothing.
        NSCAvoidUsingMeBeanProvider.ms_nodeScanRepositoryFactory = ms_nodeScanRepositoryFactory;
    }

    public static ARFRepository getARFRepository() {
        return ms_arfRepository;
    }

    public void setARFRepository(ARFRepository arfRepository) {
        NSCAvoidUsingMeBeanProvider.ms_arfRepository = arfRepository;
    }

    public static ScanKeyStoreFileRepository getScanKeyStoreFileRepository() {
        return ms_scanKeyStoreFileRepository;
    }

    public void setScanKeyStoreFileRepository(final ScanKeyStoreFileRepository scanKeyStoreFileRepository) {
        // The final modifier only stops this method body from reassigning the parameter and has no
        // effect on callers.
        NSCAvoidUsingMeBeanProvider.ms_scanKeyStoreFileRepository = scanKeyStoreFileRepository;
    }

    public static ActiveSyncConsoleScanTaskFactory getActiveSyncConsoleScanTaskFactory() {
        return ms_activeSyncConsoleScanTaskFactory;
    }

    public void setActiveSyncConsoleScanTaskFactory(final ActiveSyncConsoleScanTaskFactory activeSyncConsoleScanTaskFactory) {
        NSCAvoidUsingMeBeanProvider.ms_activeSyncConsoleScanTaskFactory = activeSyncConsoleScanTaskFactory;
    }

    /**
     * Set through an instance but read through the static getNSCConfig below, so an instance of
     * this class must exist for the config ever to be stored.
     */
    public void setNscConfig(NSCConfig nscConfig) {
        NSCAvoidUsingMeBeanProvider.ms_nscConfig = nscConfig;
    }

    public static List<BaseDomainDocumentExporter> getNexposeDomainDocumentExporters() {
        // Returns a read-only view over the stored copy, so add, remove or set on it throws
        // UnsupportedOperationException. A view taken earlier still shows the old list after a
        // later setter call, because the setter stores a new ArrayList instead of editing the old
        // one. If the setter has never run, the field is null and Collections.unmodifiableList
        // throws NullPointerException.
        return Collections.unmodifiableList(ms_domainDocumentExporters);
    }

    public static void setNexposeDomainDocumentExporters(List<BaseDomainDocumentExporter> domainDocumentExporters) {
        // Copies the elements into a fresh ArrayList, so later edits to the caller's list do not
        // reach this class. For example, passing a list of two exporters and then adding a third
        // to it still leaves two here. A null argument makes the ArrayList constructor throw
        // NullPointerException before the assignment, so the previous value stays.
        ms_domainDocumentExporters = new ArrayList<>(domainDocumentExporters);
    }

    public static SystemSchedulerService getSystemSchedulerService() {
        return ms_systemSchedulerService;
    }

    public static void setSystemSchedulerService(SystemSchedulerService systemSchedulerService) {
        // Static, so it can be called before any instance exists; the last call from anywhere
        // decides what getSystemSchedulerService returns.
        NSCAvoidUsingMeBeanProvider.ms_systemSchedulerService = systemSchedulerService;
    }

    public static NSCConfig getNSCConfig() {
        // Returns null until setNscConfig has been called on an instance of this class.
        return ms_nscConfig;
    }

    public static CacheResourceConsumerManager getCacheResourceConsumerManager() {
        return ms_cacheResourceConsumerManager;
    }

    public static void setCacheResourceConsumerManager(CacheResourceConsumerManager cacheResourceConsumerManager) {
        // Stores the manager as given; a second call replaces it for all readers.
        NSCAvoidUsingMeBeanProvider.ms_cacheResourceConsumerManager = cacheResourceConsumerManager;
    }

    public static List<IResumableTask> getResumableTaskBeans() {
        // Hands back the stored list object itself, neither copied nor wrapped, so a caller that
        // modifies it changes what every later caller sees. Returns null if the setter has never
        // run.
        return ms_resumableTaskBeans;
    }

    public static void setResumableTaskBeans(List<IResumableTask> resumableTaskBeans) {
        // Keeps the reference exactly as passed, unlike setNexposeDomainDocumentExporters, which
        // copies. A null argument is stored as null.
        NSCAvoidUsingMeBeanProvider.ms_resumableTaskBeans = resumableTaskBeans;
    }

    public static ScanLogIngestorFactory getScanLogIngestorFactory() {
        return ms_scanLogIngestorFactory;
    }

    public static void setScanLogIngestorFactory(ScanLogIngestorFactory scanLogIngestorFactory) {
        // Static setter; the factory becomes visible to every getScanLogIngestorFactory caller as
        // soon as this returns.
        NSCAvoidUsingMeBeanProvider.ms_scanLogIngestorFactory = scanLogIngestorFactory;
    }

    public static IContainerService getContainerService() {
        return ms_containerService;
    }

    public static void setContainerService(IContainerService containerService) {
        // Static setter that needs no instance; passing null makes getContainerService return null
        // again.
        NSCAvoidUsingMeBeanProvider.ms_containerService = containerService;
    }


    public static EntityIDGenerator getEntityIDGenerator() {
        return ms_entityIDGenerator;
    }

    public static void setEntityIDGenerator(EntityIDGenerator entityIDGenerator) {
        // Static, so the generator can be installed independently of the instance setters; the
        // last value written wins.
        NSCAvoidUsingMeBeanProvider.ms_entityIDGenerator = entityIDGenerator;
    }

    public static void setScanLogImporterFactory(ScanLogImporterFactory scanLogImporterFactory) {
        NSCAvoidUsingMeBeanProvider.ms_scanLogImporterFactory = scanLogImporterFactory;
    }

    public static ScanLogImporterFactory getScanLogImporterFactory() {
        // Returns null until setScanLogImporterFactory, declared just above, has been called.
        return ms_scanLogImporterFactory;
    }

    public static ExposureAnalyticsUrlManager getExposureAnalyticsUrlManager() {
        return ms_exposureAnalyticsUrlManager;
    }

    public static void setExposureAnalyticsUrlManager(ExposureAnalyticsUrlManager ms_exposureAnalyticsUrlManager) {
        // The parameter shares the field's name and hides it here, so the class-name qualifier is
        // needed for the value to reach the static field instead of being assigned back to the
        // parameter.
        NSCAvoidUsingMeBeanProvider.ms_exposureAnalyticsUrlManager = ms_exposureAnalyticsUrlManager;
    }

    public static WarehouseService getWarehouseService() {
        return ms_warehouseService;
    }

    public void setWarehouseService(WarehouseService ms_warehouseService) {
        // The parameter is a local that hides the static field of the same name, and the qualifier
        // targets the field. This is an instance setter, while getWarehouseService above is
        // static.
        NSCAvoidUsingMeBeanProvider.ms_warehouseService = ms_warehouseService;
    }

    public static WarehouseExportService getWarehouseExportService() {
        return ms_warehouseExportService;
    }

    public void setWarehouseExportService(WarehouseExportService ms_warehouseExportService) {
        // The same shadowing applies as in setWarehouseService; without the class-name qualifier
        // the export service would never be stored and getWarehouseExportService would keep
        // returning its previous value.
        NSCAvoidUsingMeBeanProvider.ms_warehouseExportService = ms_warehouseExportService;
    }

    public static AgentAssetImporterFactory getAgentAssetImporterFactory() {
        // Returns null until setAgentAssetImporterFactory has run.
        return ms_agentAssetImporterFactory;
    }

    public static void setAgentAssetImporterFactory(AgentAssetImporterFactory agentAssetImporterFactory) {
        // Static, unlike setWarehouseService just above, so it needs no instance; whichever caller
        // writes last decides the factory every getAgentAssetImporterFactory caller receives.
        NSCAvoidUsingMeBeanProvider.ms_agentAssetImporterFactory = agentAssetImporterFactory;
    }
}
