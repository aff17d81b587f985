/*
 * Holds the collaborators an AgentAssetImporter needs, each set once through a setter, and hands
 * the same instances to every importer it creates for a given directory and site. All setters
 * except the one for the event handler factory pass their argument through nonNullValue with a
 * descriptive label. A setter that was never called leaves its field null, and that null is handed
 * on to the importer as is.
 */
package com.belbeno.nexpose.nsc.exposure.analytics.asset.integration;

import com.belbeno.nex.domain.node.NodeScanRepositoryFactory;
import com.belbeno.nex.domain.policy.arf.ARFRepository;
import com.belbeno.nex.nsc.integrator.assessment.AssetAssessmentAndNodeIntegratorFactory;
import com.belbeno.nex.nsc.site.SiteRepository;
import com.belbeno.nexpose.nsc.scan.ScanService;
import com.belbeno.nexpose.nsc.scan.log.ScanEventDatabaseHandlerFactory;
import com.belbeno.nexpose.site.Site;
import com.belbeno.nexpose.vuln.VulnerabilityService;

import java.io.File;

import static com.belbeno.contracts.Contracts.nonNullValue;

public class AgentAssetImporterFactory {

    /**
     * Each field is read only by createAgentAssetImporter and shared by every importer it builds.
     */
    private ScanEventDatabaseHandlerFactory m_scanEventDatabaseHandlerFactory;
    private ARFRepository m_arfRepository;
    private AssetAssessmentAndNodeIntegratorFactory m_integratorFactory;
    private NodeScanRepositoryFactory m_nodeScanRepositoryFactory;
    private SiteRepository m_siteRepository;
    private ScanService m_scanService;
    private VulnerabilityService m_vulnerabilityService;

    public void setArfRepository(ARFRepository arfRepository) {
       m_arfRepository = nonNullValue(arfRepository, "ARF repository");
    }

    public void setIntegratorFactory(AssetAssessmentAndNodeIntegratorFactory integratorFactory) {
       m_integratorFactory= nonNullValue(integratorFactory, "integrator factory");
    }
    
    public void setNodeScanRepositoryFactory(NodeScanRepositoryFactory nodeScanRepoFactory) {
       m_nodeScanRepositoryFactory = nonNullValue(nodeScanRepoFactory, "node scan repository factory");
    }
    
    public void setSiteRepository(SiteRepository siteRepository) {
       m_siteRepository= nonNullValue(siteRepository, "site repository");
    }
    
    public void setScanService(ScanService scanService) {
       m_scanService= nonNullValue(scanService, "scan service");
    }
    
    public void setVulnerabilityService(VulnerabilityService vulnService) {
       m_vulnerabilityService= nonNullValue(vulnService, "vulnerability service");
    }
    
    /**
     * Unlike the other setters, this one stores its argument without a nonNullValue check.
     */
    public void setScanEventDatabaseHandlerFactory(ScanEventDatabaseHandlerFactory scanEventDatabaseHandlerFactory) {
        m_scanEventDatabaseHandlerFactory = scanEventDatabaseHandlerFactory;
    }
    
    /**
     * Builds a fresh importer on each call; the importer's constructor rejects a null directory or
     * site, and the chained setters pass every collaborator held here.
     */
    public AgentAssetImporter createAgentAssetImporter(File documentsDirectory, Site site) {
        AgentAssetImporter assetImporter = new AgentAssetImporter(documentsDirectory, site);
        assetImporter.setArfRepository(m_arfRepository)
        .setIntegratorFactory(m_integratorFactory)
        .setNodeScanRepositoryFactory(m_nodeScanRepositoryFactory)
        .setSiteRepository(m_siteRepository)
        .setScanService(m_scanService)
        .setVulnerabilityService(m_vulnerabilityService)
        .setHandlerFactory(m_scanEventDatabaseHandlerFactory);
        
        return assetImporter;
    }
}
