package com.belbeno.nex.nsc.integrator.assessment;

import com.belbeno.ingestor.DataOrigin;
import com.belbeno.model.asset.Asset;
import com.belbeno.model.asset.assessment.AssetAssessment;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityAssessment;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityCheckResult;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.model.asset.types.EndpointNaturalID;
import com.belbeno.model.asset.types.IPAddress;
import com.belbeno.model.asset.types.UniqueID;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.asset.AssetRepository;
import com.belbeno.nex.domain.node.NodeRepository;
import com.belbeno.nex.domain.node.NodeScanRepository;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.manager.mapper.AssetModelMapper;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nex.nsc.differ.asset.AssetAssessmentCollectorContext;
import com.belbeno.nex.nsc.integrator.AssetImportService;
import com.belbeno.nex.nsc.integrator.IntegrationException;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.query.impl.parser.QueryParseException;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Makes the integrators that bring the asset assessments of a scan into the console's store. Each assessment
 * becomes a node of the scan, which is correlated with the assets of the site (a new asset when none
 * matches) and makes a new version of the asset; the vulnerabilities that the assessment found are stored
 * with the node and the asset and counted in the node's synopsis (with the asset's operating system), and those of the asset that the scan looked at
 * and did not find are removed. With an asset model mapper, each node's asset also goes to the asset manager's
 * node bridge (node_asset_bridge), which the correlation at the end of the scan bridges to the node's asset.
 * Closing the integrator makes the scan's nodes the primary nodes of their assets and recomputes the assets' synopses.
 */
public class AssetAssessmentAndNodeIntegratorFactory extends DatabaseRepository<AssetAssessmentAndNodeIntegratorFactory>
{
	private static final Logger LOGGER = Logger.getLogger(AssetAssessmentAndNodeIntegratorFactory.class.getName());
	private static final String[] QUERIES = { "q_setNodeAsset", "q_getAssetVulnerabilityIDs", "q_deleteAssetVulnerabilityResults",
		"q_createNodeVulnerabilityResult", "q_createAssetVulnerabilityResult", "q_createAssetVersion", "q_setAssetPrimaryNode", "q_createNodeAssetBridge",
		"q_setNodeOperatingSystem" };

	private NodeRepository m_nodeRepository;
	private AssetImportService m_assetImportService;
	private AssetRepository m_assetRepository;

	@Override
	protected AssetAssessmentAndNodeIntegratorFactory self()
	{
		return this;
	}

	public AssetAssessmentAndNodeIntegratorFactory setNodeRepository(NodeRepository nodeRepository)
	{
		m_nodeRepository = nodeRepository;
		return this;
	}

	public AssetAssessmentAndNodeIntegratorFactory setAssetRepository(AssetRepository assetRepository)
	{
		m_assetRepository = assetRepository;
		return this;
	}

	public AssetAssessmentAndNodeIntegratorFactory setAssetImportService(AssetImportService assetImportService)
	{
		m_assetImportService = assetImportService;
		return this;
	}

	/**
	 * @param nodeScanRepository The state of the scan's nodes.
	 * @param collectorContext What the scan looked at.
	 * @param assetModelMapper The mapper into the asset model, or null when it could not be made.
	 * @param correlateChecks Whether the scan template correlates its checks.
	 * @param dynamicAssetIDs The unique IDs of the dynamic site's assets by address, or null.
	 * @return An integrator of the scan's assessments into the site.
	 * @throws QueryParseException If a query of the integrator is missing, so that no scan is integrated in part.
	 */
	public IResumableAssetAssessmentIntegrator createIntegrator(ScanID scanID, SiteID siteID, SiloID siloID,
		NodeScanRepository nodeScanRepository, AssetAssessmentCollectorContext collectorContext,
		AssetModelMapper assetModelMapper, boolean correlateChecks, Map<IPAddress, UniqueID> dynamicAssetIDs)
		throws QueryParseException
	{
		Map<String, String> queries = new HashMap<>();
		for (String name : QUERIES)
		{
			try
			{
				queries.put(name, getSQL(name));
			}
			catch (IllegalArgumentException e)
			{
				throw new QueryParseException(e);
			}
		}
		return new Integrator(scanID, siteID, collectorContext, assetModelMapper,
			dynamicAssetIDs == null ? Collections.<IPAddress, UniqueID> emptyMap() : dynamicAssetIDs, queries);
	}

	private class Integrator implements IResumableAssetAssessmentIntegrator
	{
		private final ScanID m_scanID;
		private final SiteID m_siteID;
		private final AssetAssessmentCollectorContext m_collectorContext;
		private final AssetModelMapper m_assetModelMapper;
		private final Map<IPAddress, UniqueID> m_dynamicAssetIDs;
		private final Map<String, String> m_queries;
		private final Map<AssetID, NodeID> m_primaryNodes = new LinkedHashMap<>();

		Integrator(ScanID scanID, SiteID siteID, AssetAssessmentCollectorContext collectorContext, AssetModelMapper assetModelMapper,
			Map<IPAddress, UniqueID> dynamicAssetIDs, Map<String, String> queries)
		{
			m_queries = queries;
			m_scanID = scanID;
			m_siteID = siteID;
			m_collectorContext = collectorContext;
			m_assetModelMapper = assetModelMapper;
			m_dynamicAssetIDs = dynamicAssetIDs;
		}

		@Override
		public void ingested(AssetAssessment assessment, DataOrigin origin)
		{
			Asset asset = assessment.getAsset();
			UniqueID dynamicID = asset.getIP() == null ? null : m_dynamicAssetIDs.get(asset.getIP());
			if (dynamicID != null)
				asset.addUniqueID(dynamicID);

			AssetID assetID;
			try
			{
				assetID = m_assetImportService.importAsset(m_siteID, asset,
					origin == null || origin.getTime() == null ? Instant.now() : origin.getTime().toInstant(),
					origin == null ? null : origin.toString()).getAssetID();
			}
			catch (IntegrationException e)
			{
				LOGGER.log(Level.WARNING, "Failed to integrate an asset of scan " + m_scanID.getID() + ".", e);
				return;
			}

			NodeID nodeID = m_nodeRepository.createNode(assessment, m_scanID);
			if (asset.getIP() != null)
				m_nodeRepository.newNodeIPAddress(nodeID, asset.getIP());
			if (asset.getMAC() != null)
				m_nodeRepository.newNodeMACAddress(nodeID, asset.getMAC());
			m_nodeRepository.newNodeHostNames(nodeID, asset.getHostNames());
			m_queryExecutor.update(m_queries.get("q_setNodeAsset"), Parameters.params().set("nodeID", nodeID.getID()).set("assetID", assetID.getID()));
			if (m_assetModelMapper != null)
				m_queryExecutor.update(m_queries.get("q_createNodeAssetBridge"), Parameters.params()
					.set("nodeID", nodeID.getID()).set("scanID", m_scanID.getID()).set("assetID", assetID.getID()));

			m_nodeRepository.updateNodeSynopsis(nodeID, integrateVulnerabilities(assetID, nodeID, assessment.getVulnerabilityAssessment()));
			m_queryExecutor.update(m_queries.get("q_setNodeOperatingSystem"), Parameters.params().set("nodeID", nodeID.getID()).set("assetID", assetID.getID()));
			m_queryExecutor.update(m_queries.get("q_createAssetVersion"), Parameters.params()
				.set("assetID", assetID.getID())
				.set("nodeID", nodeID.getID())
				.set("eventID", origin == null ? m_scanID.getID() : origin.getEventID())
				.set("originType", origin == null ? "SCAN" : origin.getType())
				.set("originPath", origin == null ? null : origin.getPath())
				.set("originTime", origin == null ? null : origin.getTime()));
			m_primaryNodes.put(assetID, nodeID);
		}

		/**
		 * Stores the vulnerable results of the assessment with the node and the asset. A vulnerability of the
		 * asset that the scan looked at loses its old results: they are replaced by what the scan found, or go.
		 *
		 * @return The IDs of the vulnerabilities found.
		 */
		private Set<String> integrateVulnerabilities(AssetID assetID, NodeID nodeID, VulnerabilityAssessment vulnerabilities)
		{
			Map<VulnerabilityCheckResult, EndpointNaturalID> results = new LinkedHashMap<>();
			if (vulnerabilities != null)
			{
				vulnerabilities.getAssetResults().forEach(result -> results.put(result, null));
				vulnerabilities.getResultsByEndpoints().forEach((endpoint, list) -> list.forEach(result -> results.put(result, endpoint)));
			}
			results.keySet().removeIf(result -> result.getStatus() == null || !result.getStatus().isVulnerable());
			Set<String> found = new HashSet<>();
			results.keySet().forEach(result -> found.add(result.getAssessmentID().getID()));

			for (String vulnerabilityID : m_queryExecutor.queryForList(m_queries.get("q_getAssetVulnerabilityIDs"),
				Parameters.params().set("assetID", assetID.getID()), String.class))
			{
				if (found.contains(vulnerabilityID) || m_collectorContext.assessed(new VulnerabilityNaturalID(vulnerabilityID)))
					m_queryExecutor.update(m_queries.get("q_deleteAssetVulnerabilityResults"),
						Parameters.params().set("assetID", assetID.getID()).set("vulnerabilityID", vulnerabilityID));
			}
			for (Map.Entry<VulnerabilityCheckResult, EndpointNaturalID> entry : results.entrySet())
			{
				VulnerabilityCheckResult result = entry.getKey();
				EndpointNaturalID endpoint = entry.getValue();
				Parameters parameters = Parameters.params()
					.set("assetID", assetID.getID())
					.set("nodeID", nodeID.getID())
					.set("scanID", m_scanID.getID())
					.set("vulnerabilityID", result.getAssessmentID().getID())
					.set("checkID", result.getCheckID() == null ? null : result.getCheckID().getID())
					.set("status", result.getStatus().name())
					.set("key", result.getKey())
					.set("proof", result.getProof())
					.set("port", endpoint == null ? null : endpoint.getPort())
					.set("protocol", endpoint == null ? null : endpoint.getProtocol().name());
				m_queryExecutor.update(m_queries.get("q_createNodeVulnerabilityResult"), parameters);
				m_queryExecutor.update(m_queries.get("q_createAssetVulnerabilityResult"), parameters);
			}
			return found;
		}

		@Override
		public void close()
		{
			for (Map.Entry<AssetID, NodeID> entry : m_primaryNodes.entrySet())
				m_queryExecutor.update(m_queries.get("q_setAssetPrimaryNode"),
					Parameters.params().set("assetID", entry.getKey().getID()).set("nodeID", entry.getValue().getID()));
			m_assetRepository.updateAssetSynopsis(new HashSet<>(m_primaryNodes.keySet()));
			m_primaryNodes.clear();
		}
	}
}
