/*
 * Builds ScanLogImporter instances for importing a scan from a file. The setters store shared
 * collaborators, and each setter rejects null through Contracts.nonNullValue.
 * createScanLogImporter passes these same instances to every importer it creates through the
 * importer's chained setters. Any collaborator whose setter was never called is passed on as null.
 * The factory itself only validates the file and defaults the scan name.
 */
package com.belbeno.nexpose.nsc.scan.log;

import com.google.common.base.Strings;
import com.belbeno.contracts.Contracts;
import com.belbeno.nex.domain.node.NodeScanRepositoryFactory;
import com.belbeno.nex.domain.policy.arf.ARFRepository;
import com.belbeno.nex.nsc.integrator.assessment.AssetAssessmentAndNodeIntegratorFactory;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.nsc.site.SiteRepository;
import com.belbeno.nexpose.assets.AssetService;
import com.belbeno.nexpose.content.service.IContentServiceRegistry;
import com.belbeno.nexpose.engine.ScanEngineService;
import com.belbeno.nexpose.nsc.scan.ScanService;
import com.belbeno.nexpose.policy.PolicyService;
import com.belbeno.nexpose.scan.ScanTemplateService;
import com.belbeno.nexpose.site.SiteService;
import com.belbeno.nexpose.vuln.VulnerabilityService;

import java.io.File;

public class ScanLogImporterFactory {
    private ARFRepository m_arfRepository;
    private AssetService m_assetService;
    private AssetAssessmentAndNodeIntegratorFactory m_integratorFactory;
    private NodeScanRepositoryFactory m_nodeScanRepositoryFactory;
    private PolicyService m_policyService;
    /**
     * This is the factory that builds and initializes the database handlers an importer uses to
     * store scan events.
     */
    private ScanEventDatabaseHandlerFactory m_scanEventDatabaseHandlerFactory;
    /**
     * This directory is distinct from the per-call file given to createScanLogImporter, and every
     * importer receives the same one.
     */
    private File m_scansDirectory;
    private SiteRepository m_siteRepository;
    private ScanService m_scanService;
    private SiteService m_siteService;
    private ScanTemplateService m_scanTemplateService;
    private ScanEngineService m_scanEngineService;
    private VulnerabilityService m_vulnerabilityService;
    private IContentServiceRegistry m_contentServiceRegistry;

    public void setArfRepository(ARFRepository repository) {
        m_arfRepository = Contracts.nonNullValue(repository, "ARF repository");
    }

    public void setAssetService(AssetService service) {
        m_assetService = Contracts.nonNullValue(service, "asset service");
    }

    public void setIntegratorFactory(AssetAssessmentAndNodeIntegratorFactory factory) {
        m_integratorFactory = Contracts.nonNullValue(factory, "integrator factory");
    }

    public void setNodeScanRepositoryFactory(NodeScanRepositoryFactory factory) {
        m_nodeScanRepositoryFactory = Contracts.nonNullValue(factory, "node scan repository factory");
    }

    public void setPolicyService(PolicyService service) {
        m_policyService = Contracts.nonNullValue(service, "policy service");
    }

    public void setScanEventDatabaseHandlerFactory(ScanEventDatabaseHandlerFactory factory) {
        m_scanEventDatabaseHandlerFactory = Contracts.nonNullValue(factory, "scan event database handler factory");
    }

    public void setSiteRepository(SiteRepository repository) {
        m_siteRepository = Contracts.nonNullValue(repository, "site repository");
    }

    public void setScansDirectory(File file) {
        m_scansDirectory = Contracts.nonNullValue(file, "scans directory");
    }

    public void setScanService(ScanService service) {
        m_scanService = Contracts.nonNullValue(service, "scan service");
    }

    public void setSiteService(SiteService service) {
        m_siteService = Contracts.nonNullValue(service, "site service");
    }

    public void setScanTemplateService(ScanTemplateService service) {
        m_scanTemplateService = Contracts.nonNullValue(service, "scan template service");
    }

    public void setScanEngineService(ScanEngineService service) {
        m_scanEngineService = Contracts.nonNullValue(service, "scan engine service");
    }

    public void setVulnerabilityService(VulnerabilityService service) {
        m_vulnerabilityService = Contracts.nonNullValue(service, "vulnerability service");
    }

    public void setContentServiceRegistry(IContentServiceRegistry registry) {
        m_contentServiceRegistry = Contracts.nonNullValue(registry, "content service registry");
    }

    /**
     * Only file is checked for null, while siteID is passed on unchecked. For example, a File
     * named scan-42 with a null or empty scanName yields an importer named scan-42.
     */
    public ScanLogImporter createScanLogImporter(File file, String scanName, SiteID siteID, boolean forceImport) {
        Contracts.nonNullValue(file, "scan directory");
        if (Strings.isNullOrEmpty(scanName)) {
            scanName = file.getName();
        }
        // Each chained setter returns the importer, so the fully wired instance is what this
        // expression returns.
        return new ScanLogImporter(file, scanName, siteID, forceImport).setArfRepository(m_arfRepository)
            .setAssetService(m_assetService)
            .setHandlerFactory(m_scanEventDatabaseHandlerFactory)
            .setIntegratorFactory(m_integratorFactory)
            .setNodeScanRepositoryFactory(m_nodeScanRepositoryFactory)
            .setPolicyService(m_policyService)
            .setScanEngineService(m_scanEngineService)
            .setScansDirectory(m_scansDirectory)
            .setSiteRepository(m_siteRepository)
            .setScanService(m_scanService)
            .setScanTemplateService(m_scanTemplateService)
            .setSiteService(m_siteService)
            .setVulnerabilityService(m_vulnerabilityService)
            .setContentServiceRegistry(m_contentServiceRegistry);
    }
}
