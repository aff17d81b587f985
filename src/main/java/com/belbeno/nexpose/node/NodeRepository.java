/*
 * Reads node data by running named SQL statements, looked up with getSQL, through the inherited
 * m_queryExecutor, and turns the rows into domain objects such as files, services, software,
 * operating systems, policy results and Node instances. Most methods bind one identifier as a
 * named parameter, run a single query, and map the rows either inline or through a row mapper.
 * getNode runs several queries that share one Parameters object and merges their addresses, MACs
 * and host names into one Node. The two history methods group rows into Asset containers keyed by
 * asset id, create each node once per asset and add one PolicyID per row.
 */
package com.belbeno.nexpose.node;

import com.belbeno.contracts.Contracts;
import com.belbeno.lang.Pair;
import com.belbeno.log.LoggerConstants;
import com.belbeno.model.asset.File;
import com.belbeno.model.asset.Fingerprint;
import com.belbeno.model.asset.Service;
import com.belbeno.model.asset.Software;
import com.belbeno.model.asset.assessment.policy.legacy.LegacyPolicyEvaluation;
import com.belbeno.model.asset.assessment.policy.legacy.LegacyPolicyResult;
import com.belbeno.model.asset.assessment.policy.legacy.LegacyPolicyResultStatus;
import com.belbeno.model.asset.types.EndpointNaturalID;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.net.EthernetInterface;
import com.belbeno.net.IPAddress;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.file.dao.FileResultSetExtractor;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nex.nsc.asset.node.dao.NodeIDRowMapper;
import com.belbeno.nex.nsc.asset.os.IdentifiableOperatingSystem;
import com.belbeno.nex.nsc.asset.os.OperatingSystemID;
import com.belbeno.nex.nsc.asset.os.dao.FingerprintIdentifiableOperatingSystemRowMapper;
import com.belbeno.nex.nsc.asset.os.dao.OperatingSystemIDRowMapper;
import com.belbeno.nex.nsc.asset.service.IdentifiableService;
import com.belbeno.nex.nsc.asset.service.ServiceID;
import com.belbeno.nex.nsc.asset.software.IdentifiableSoftware;
import com.belbeno.nex.nsc.asset.software.SoftwareID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.nexpose.assets.Asset;
import com.belbeno.nexpose.node.repo.NodeRepositoryException;
import com.belbeno.scan.log.record.RecordReadException;
import com.belbeno.scan.log.translator.LegacyPolicyResultStatusTranslator;
import com.belbeno.scan.log.translator.ProtocolTypeTranslator;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.stereotype.Repository;

/**
 * Manages operations specific to the logical definition of a node.
 */
@Repository
public class NodeRepository extends DatabaseRepository<NodeRepository> {
	/**
	 * Updates the node statistics for the given scan.
	 * @param scanID
	 */
	public void updateScanNodeStatistics(ScanID scanID) {
		Parameters parms = Parameters.params().set("scanID", scanID);

		// The upsert's result goes to VOID_EXTRACTOR, so the method returns nothing to the caller.
		m_queryExecutor.query(getSQL("q_upsertScanNodeStatistics"), parms, VOID_EXTRACTOR);
	}

	/**
	 *
	 * @param nodeID
	 * @return The files for the provided node ID
	 */
	public List<File> getNodeFiles(NodeID nodeID) {
		final Parameters parms = Parameters.params().set("nodeID", nodeID);
		// FileResultSetExtractor consumes the whole result set and builds the returned list of
		// files.
		return m_queryExecutor.query(getSQL("q_nodeFiles"), parms, new FileResultSetExtractor());
	}

	public List<String> getNodeGroupNames(final NodeID nodeID) {
		final Parameters parms = Parameters.params().set("nodeID", nodeID);
		return m_queryExecutor.queryForList(getSQL("q_nodeGroupNames"), parms, String.class);
	}

	public List<String> getNodeUserNames(final NodeID nodeID) {
		final Parameters parms = Parameters.params().set("nodeID", nodeID);
		return m_queryExecutor.queryForList(getSQL("q_nodeUserNames"), parms, String.class);
	}

	/**
	 * Each row becomes one entry pairing the service with its endpoint and a map of per-endpoint
	 * counts, so a service seen on two ports appears twice.
	 */
	public List<Pair<IdentifiableService, Pair<EndpointNaturalID, Map<String, Integer>>>> getNodeEndpointServiceSynopsis(final NodeID nodeID) {
		List<Pair<IdentifiableService, Pair<EndpointNaturalID, Map<String, Integer>>>> endpointServiceSynopses = new ArrayList<>();
		final Parameters parms = Parameters.params().set("nodeID", nodeID);
		SqlRowSet rowSet = m_queryExecutor.queryForRowSet(getSQL("q_nodeServiceSynopsis"), parms);
		while (rowSet.next()) {
			// Only product, version and service name are filled in; the first two constructor
			// arguments are left null.
			Service service = new Service(null, null, rowSet.getString("product"), rowSet.getString("version"), rowSet.getString("svc_name"));
			IdentifiableService identifiableService = new IdentifiableService(new ServiceID(rowSet.getLong("svc_id")), service);
			// The endpoint is keyed by port plus the protocol, which ProtocolTypeTranslator
			// derives from the stored byte code.
			EndpointNaturalID endpointID = new EndpointNaturalID(rowSet.getInt("ep_port"), ProtocolTypeTranslator.getTypeFromCode((byte)rowSet.getByte("ep_proto")));
			// A fresh map is built for every row, so endpoints never share counts; getInt yields 0
			// for a SQL NULL count. For example, ep_vuln_count 3 gives "vuln"=3.
			Map<String, Integer> metaDataMap = new HashMap<>();
			metaDataMap.put("vuln", rowSet.getInt("ep_vuln_count"));
			metaDataMap.put("user", rowSet.getInt("ep_user_count"));
			metaDataMap.put("group", rowSet.getInt("ep_group_count"));
			endpointServiceSynopses.add(new Pair<>(identifiableService, new Pair<>(endpointID, metaDataMap)));
		}
		return endpointServiceSynopses;
	}

	public Map<IdentifiableSoftware, String> getNodeSoftware(final NodeID nodeID) {
		// The map is keyed by IdentifiableSoftware, so if two rows give equal keys, the later
		// row's CPE replaces the earlier one. The CPE value may be null.
		Map<IdentifiableSoftware, String> results = new HashMap<>();
		final Parameters parms = Parameters.params().set("nodeID", nodeID);
		SqlRowSet rowSet = m_queryExecutor.queryForRowSet(getSQL("q_nodeSoftware"), parms);
		while (rowSet.next()) {
			Software software = new Software(null, null, rowSet.getString("product"), rowSet.getString("version"), null);
			String cpe = rowSet.getString("cpe_name");
			results.put(new IdentifiableSoftware(new SoftwareID(rowSet.getLong("sw_id")), software), cpe);
		}
		return results;
	}

	public List<String> getNodeDatabaseNames(final NodeID nodeID) {
		final Parameters parms = Parameters.params().set("nodeID", nodeID);
		return m_queryExecutor.queryForList(getSQL("q_nodeDBNames"), parms, String.class);
	}

	public List<Fingerprint<IdentifiableOperatingSystem>> getNodeOperatingSystems(final NodeID nodeID) {
		return m_queryExecutor.query(getSQL("q_osDetailsForNode"), Parameters.params().set("nodeID", Contracts.nonNullValue(nodeID, "node ID")), new FingerprintIdentifiableOperatingSystemRowMapper());
	}

	public Set<NodeID> getNodesToSynopsize(ScanID scanID) {
		Parameters parms = Parameters.params().set("scanID", scanID);
		// The NodeID mapper's extractSet collects the rows of live nodes for the scan into a Set.
		return m_queryExecutor.query(getSQL("q_getLiveNodesForScan"), parms, new NodeIDRowMapper().extractSet());
	}

	public List<Node> getNodesWithoutPolicySynopsis() {
		return m_queryExecutor.query(getSQL("q_getNodesWithoutPolicySynopsis"), Parameters.noParams(), new NodeRowMapper());
	}

	/**
	 *
	 * @param nodeID
	 * @return A list of legacy policy evaluations for the provided node ID
	 */
	public List<LegacyPolicyEvaluation> getAssetLegacyPolicyResults(NodeID nodeID) {
		// Fails with a NullPointerException before any SQL is fetched or run.
		Objects.requireNonNull(nodeID, "The nodeID parameter cannot be null");
		String policyResultSql = getSQL("q_getNodeLegacyPolicyResults");
		// Each row produces its own LegacyPolicyEvaluation holding a single result, so two rows
		// for the same policy give two separate evaluations in the list.
		return m_queryExecutor.query(policyResultSql, Parameters.params().set("nodeID", nodeID), rs -> {
			List<LegacyPolicyEvaluation> resultList = new ArrayList<>();
			while (rs.next()) {
				LegacyPolicyEvaluation evaluation = new LegacyPolicyEvaluation(rs.getString("pol_class"), rs.getString("pol_name"));
				try {
					// Only the first character of the status column is translated into a result
					// status.
					LegacyPolicyResultStatus status = LegacyPolicyResultStatusTranslator.getTypeFromCode(rs.getString("status").charAt(0));
					LegacyPolicyResult result = new LegacyPolicyResult(rs.getString("pe_key"), rs.getString("pe_setting"),
							rs.getString("proof"), status);
					// The result is placed in the evaluation bucket that matches its status.
					switch (status) {
						case RESULT_CONFORMANCE:
							evaluation.addConformance(result);
							break;
						case RESULT_ERROR:
							evaluation.addError(result);
							break;
						case RESULT_SKIPPED:
							evaluation.addSkipped(result);
							break;
						case RESULT_VIOLATION:
							evaluation.addViolation(result);
							break;
						default:
							// We do nothing here since this shouldn't be possible.
							break;
					}
					// The evaluation is added after the switch, so any row whose status translated
					// is kept, whichever branch ran.
					resultList.add(evaluation);
				}
				catch (RecordReadException recordReadException) {
					// A row whose status code cannot be translated is logged with its raw code and
					// dropped, and the loop moves on to the next row.
					LoggerConstants.DEFAULT_LOGGER.error("Unable to translate legacy policy result code of {}",rs.getString("status"));
				}
			}
			return resultList;
		});
	}

	public OperatingSystemID getOSID(NodeID nodeID) {
		// Only the first row is used, so when several rows come back, the SQL's order decides the
		// result; no rows gives null.
		List<OperatingSystemID> oslist = m_queryExecutor.query(getSQL("q_nodeChosenOperatingSystem"), Parameters.params().set("nodeID", Contracts.nonNullValue(nodeID, "node ID")), new OperatingSystemIDRowMapper());
		if (oslist.isEmpty()) {
			return null;
		}
		return oslist.get(0);
	}

	public String getCPE(NodeID nodeID) {
		// Returns the name column of the first row only, or null when the node has no rows.
		SqlRowSet rowSet = m_queryExecutor.queryForRowSet(getSQL("q_nodeCPEs"), Parameters.params().set("nodeID", Contracts.nonNullValue(nodeID, "node ID")));
		if (rowSet.next()) {
			return rowSet.getString("name");
		}
		return null;
	}

	public Set<NodeID> getNodeIDs(final Collection<ScanID> scanIDs) {
		// Both null and empty inputs are rejected before any query runs.
		if ((scanIDs == null) || scanIDs.isEmpty()) {
			throw new IllegalArgumentException("The scan identifiers cannot be null or empty.");
		}
		// The scan IDs are unwrapped to their long values and bound as one collection parameter.
		List<Long> longScanIDs = new ArrayList<>();
		for (ScanID scanID : scanIDs) {
			longScanIDs.add(scanID.getID());
		}
		return m_queryExecutor.query(getSQL("q_nodeIDsForScanIDs"), Parameters.params().setCollection("scanIDs", longScanIDs), new NodeIDRowMapper().extractSet());
	}

	public List<Integer> getHostTypeIDs(final NodeID nodeID) {
		// Rejects a missing NodeID and also a NodeID whose inner value is null.
		if ((nodeID == null) || (nodeID.getID() == null)) {
			throw new IllegalArgumentException("The node ID parameter cannot be null");
		}
		List<Integer> list = new ArrayList<>();
		SqlRowSet rowSet = m_queryExecutor.queryForRowSet(getSQL("q_nodeHostTypes"), Parameters.params().set("nodeID", nodeID));
		while (rowSet.next()) {
			// getInt returns 0 for a SQL NULL, so wasNull is checked to skip such rows instead of
			// recording a type ID of 0.
			int typeID = rowSet.getInt("type_id");
			if (!rowSet.wasNull()) {
				list.add(typeID);
			}
		}
		return list;
	}

	public Set<NodeID> getNodeIDs(final SiteID siteID) {
		// A null site ID causes an IllegalArgumentException here, before the query is built.
		if (siteID == null) {
			throw new IllegalArgumentException("The site ID cannot be null.");
		}
		return m_queryExecutor.query(getSQL("q_nodesFromSite"), Parameters.params().set("siteID", Contracts.nonNullValue(siteID, "site ID")), new NodeIDRowMapper().extractSet());
	}

	public Node getNode(final NodeID nodeID) throws NodeRepositoryException {
		if (nodeID == null) {
			throw new IllegalArgumentException("The node ID parameter cannot be null");
		}
		final Parameters parms = Parameters.params().set("nodeID", nodeID);
		try {
			// The current user's ID is added to the shared parameters, so every query below binds
			// both nodeID and userID.
			parms.set("userID", m_userIDProvider.getID().getID());
			List<Node> nodeList = m_queryExecutor.query(getSQL("q_nodeForNodeID"), parms, new NodeRowMapper());
			// An unknown node gives null rather than an exception.
			if (nodeList.isEmpty()) {
				return null;
			}
			Node node = nodeList.get(0);

			// get node addresses
			List<String> alternateAddresses = m_queryExecutor.queryForList(getSQL("q_nodeAltAddresses"), parms, String.class);
			List<String> addresses = m_queryExecutor.queryForList(getSQL("q_nodeAddresses"), parms, String.class);
			List<String> hostnames = m_queryExecutor.queryForList(getSQL("q_nodeNames"), parms, String.class);
			List<String> macAddresses = m_queryExecutor.queryForList(getSQL("q_nodeMacs"), parms, String.class);
			// The IPAddress constructor can throw InvalidAddressException; the catch below wraps
			// it, so one bad address fails the whole call.
			for (String addressStr : addresses) {
				node.addIPAddress(new IPAddress(addressStr));
			}
			for (String addressStr : alternateAddresses) {
				node.addIPAddress(new IPAddress(addressStr));
			}
			for (String macAddress : macAddresses) {
				// Mac addresses come out with no ':'s.  They should.
				if (macAddress.length() == 12) {
					node.addMacAddress(EthernetInterface.formatMACAddress(macAddress));
				}
			}
			// The host names are set as the whole list from q_nodeNames.
			node.setNames(hostnames);
			return node;
		}
		catch (InvalidAddressException e) {
			// Address parse failures reach the caller as NodeRepositoryException.
			throw new NodeRepositoryException(e);
		}
	}

	public Collection<Asset> getPolicyNodeHistory(final Date cutOffDate) {
		if (cutOffDate == null) {
			throw new IllegalArgumentException("The cutOffDate parameter cannot be null");
		}
		// LinkedHashMap keeps assets in the order their first row arrives, and that order is kept
		// in the returned collection.
		final Map<Long, Asset> assets = new LinkedHashMap<>();
		final SiloID siloID = m_siloIDProvider.getID();

		return m_queryExecutor.query(getSQL("q_getPolicyNodeHistory"), Parameters.params().set("cutOffDate", cutOffDate).set("userID", m_userIDProvider), rs -> {
			NodeID nodeID;
			SiloID evaluationSiloID;
			MultiTenancyScope multiTenancyScope;
			PolicyID policyID;
			Node node;
			Asset container;
			PolicyBenchmarkID benchmarkID;
			while (rs.next()) {
				// Each row describes one node-policy pairing, so a node with several policies
				// spans several rows.
				final long assetId = rs.getLong("dev_id");
				final long id = rs.getLong("node_id");
				final long scanID = rs.getLong("scan_id");
				final String status = rs.getString("node_status");
				final Date scanEnd = rs.getDate("scan_end");
				final String scope = rs.getString("scope");
				final String benchmarkPolicyID = rs.getString("policy_name");
				final String benchmarkName = rs.getString("benchmark_name");
				final String benchmarkVersion = rs.getString("benchmark_version");
				final String scanStatus = rs.getString("scan_status");

				// The asset container is created the first time its dev_id appears and reused for
				// later rows.
				container = assets.get(assetId);
				if (container == null) {
					container = new Asset(new AssetID(assetId));
					assets.put(assetId, container);
				}

				nodeID = new NodeID(id);
				multiTenancyScope = MultiTenancyScope.getMultiTenancyScope(scope);
				// Globally scoped benchmarks get a null silo, while all others take the current
				// silo. The same name and version in different scopes therefore yield different
				// benchmark IDs.
				evaluationSiloID = MultiTenancyScope.GLOBAL.equals(multiTenancyScope) ? null : siloID;
				benchmarkID = new PolicyBenchmarkID(benchmarkName, benchmarkVersion, evaluationSiloID);
				// The node is built and filled from the first row that mentions it; later rows for
				// the same node only add a PolicyID.
				node = container.getNode(nodeID);
				if (node == null) {
					node = new Node(nodeID);
					node.setScanEnd(scanEnd);
					node.setScanID(new ScanID(scanID));
					// Node and scan statuses keep only their first character.
					node.setStatus(status.charAt(0));
					node.setAssetID(new AssetID(assetId));
					node.setScanStatus(scanStatus.charAt(0));
					container.addNode(node);
				}
				if (node != null) {
					policyID = new PolicyID(benchmarkID, benchmarkPolicyID, null);
					node.addPolicyID(policyID);
				}
			}
			// Returns the map's values view, in first-seen asset order.
			return assets.values();
		});
	}

	/**
	 *
	 * @param assets The assets to retrieve node data within.
	 * @param filter A node filter that matches the type of historical data required.   For now we only support policy history.
	 * @param cutOffDate The cut off date for the node history.
	 * @return A collection of assets with node history populated.
	 */
	public Collection<Asset> getNodeHistory(final Collection<Asset> assets, final Node.NodeFilter filter, final Date cutOffDate) {
		if (assets == null) {
			throw new IllegalArgumentException("The list of assets cannot be null");
		}
		if (cutOffDate == null) {
			throw new IllegalArgumentException("Must specify a cut off date for node history");
		}
		// Empty input is returned as it is, with no query run.
		if (assets.isEmpty()) {
			return assets;
		}
		final Map<Long, Asset> assetMap = new LinkedHashMap<>();

		String querySQL;
		// The filter chooses which named SQL statement to run. Calling equals on the constants
		// means a null filter falls into the unsupported branch instead of failing on null.
		if (Node.NodeFilter.POLICY_COMPLETED_BY_DAY.equals(filter)) {
			querySQL = "q_getPolicyAssetNodeHistoryByDay_new";
		}
		else if (Node.NodeFilter.POLICY_ALL.equals(filter)) {
			querySQL = "q_getPolicyAssetNodeHistory_new";
		}
		else {
			// only policy filters are supported
			throw new UnsupportedOperationException("The filter operation " + filter + " is currently not supported.");
		}
		List<Long> assetIDs = new ArrayList<>();
		for (Asset asset : assets) {
			// History is cleared before the query, so it is rebuilt rather than appended. If two
			// assets share an ID, both are cleared, but only the later one stays in the map and
			// receives rows.
			asset.clearNodeHistory();
			assetMap.put(asset.getID().getID(), asset);
			assetIDs.add(asset.getID().getID());
		}
		final SiloID siloID = m_siloIDProvider.getID();

		// The cut-off is converted to java.sql.Date from the same millisecond value before it is
		// bound.
		return m_queryExecutor.query(getSQL(querySQL), Parameters.params().setCollection("assetIDs", assetIDs).set("cutOffDate", new java.sql.Date(cutOffDate.getTime())), rs -> {
			NodeID nodeID;
			SiloID evaluationSiloID;
			MultiTenancyScope multiTenancyScope;
			PolicyID policyID;
			Node node;
			Asset container;
			PolicyBenchmarkID benchmarkID;
			while (rs.next()) {
				final long assetId = rs.getLong("dev_id");
				final long id = rs.getLong("node_id");
				final long scanID = rs.getLong("scan_id");
				final String status = rs.getString("node_status");
				final Date scanEnd = rs.getDate("scan_end");
				final String scope = rs.getString("scope");
				final String benchmarkPolicyID = rs.getString("policy_name");
				final String benchmarkName = rs.getString("benchmark_name");
				final String benchmarkVersion = rs.getString("benchmark_version");
				final String scanStatus = rs.getString("scan_status");

				// Rows are attached to the caller's own Asset objects, so the returned collection
				// holds the same instances that were passed in.
				container = assetMap.get(assetId);
				nodeID = new NodeID(id);
				multiTenancyScope = MultiTenancyScope.getMultiTenancyScope(scope);
				evaluationSiloID = MultiTenancyScope.GLOBAL.equals(multiTenancyScope) ? null : siloID;
				benchmarkID = new PolicyBenchmarkID(benchmarkName, benchmarkVersion, evaluationSiloID);
				node = container.getNode(nodeID);
				if (node == null) {
					node = new Node(nodeID);
					node.setScanEnd(scanEnd);
					node.setScanID(new ScanID(scanID));
					node.setStatus(status.charAt(0));
					node.setAssetID(new AssetID(assetId));
					node.setScanStatus(scanStatus.charAt(0));
					container.addNode(node);
				}
				if (node != null) {
					policyID = new PolicyID(benchmarkID, benchmarkPolicyID, null);
					node.addPolicyID(policyID);
				}
			}
			// Returns the caller's assets, now filled with history, in their input order.
			return assetMap.values();
		});
	}

	/**
	 *
	 * @param assetID
	 * @return The last completed node for an asset.
	 */
	public Node getLastCompletedNode(AssetID assetID) {
		// Returns the first row the SQL yields, or null when the asset has no completed node.
		List<Node> nodeList = m_queryExecutor.query(getSQL("q_getLastCompletedNode"), Parameters.params().set("assetID", assetID), new NodeRowMapper());
		if (nodeList.isEmpty()) {
			return null;
		}
		return nodeList.get(0);
	}

	/**
	 * Returns this instance for DatabaseRepository, which is parameterised with this class.
	 */
	@Override
	protected NodeRepository self() { return this; }
}
