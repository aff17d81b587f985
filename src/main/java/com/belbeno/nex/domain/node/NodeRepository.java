package com.belbeno.nex.domain.node;

import com.belbeno.model.asset.assessment.AssetAssessment;
import com.belbeno.model.asset.assessment.type.AssetAssessmentStatus;
import com.belbeno.model.asset.types.EndpointNaturalID;
import com.belbeno.model.asset.types.HostName;
import com.belbeno.model.asset.types.IPAddress;
import com.belbeno.model.asset.types.MACAddress;
import com.belbeno.model.asset.types.ProtocolType;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.AssetVersion;
import com.belbeno.nex.nsc.asset.VersionID;
import com.belbeno.nex.nsc.asset.CorrelationAttributes;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nex.nsc.asset.service.ServiceTypeID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.nexpose.node.Node.NodeScanStatus;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores the nodes of scans (what one scan found of an asset) with their addresses and names,
 * finds the nodes of a scan that match an asset, reads the configurations of a node's services,
 * and keeps the nodes' synopses.
 */
public class NodeRepository extends DatabaseRepository<NodeRepository>
{
	@Override
	protected NodeRepository self()
	{
		return this;
	}

	/**
	 * Stores a node of the scan for the assessment, with its times and its status: completed ('C'), failed
	 * ('E'), or stopped ('S') when the scan ended before the assessment did.
	 */
	public NodeID createNode(AssetAssessment assessment, ScanID scanID)
	{
		AssetAssessmentStatus status = assessment.getStatus();
		NodeScanStatus nodeStatus = status == AssetAssessmentStatus.COMPLETE ? NodeScanStatus.COMPLETED
			: status == AssetAssessmentStatus.FAILED ? NodeScanStatus.ERROR : NodeScanStatus.STOPPED;
		return m_queryExecutor.insert(getSQL("q_createNode"), Parameters.params()
			.set("scanID", scanID.getID())
			.set("status", nodeStatus.getStatus().toString())
			.set("startTime", time(assessment.getAssetAssessmentStartTime()))
			.set("endTime", time(assessment.getAssetAssessmentEndTime())), (rs, rowNum) -> new NodeID(rs.getLong(1)));
	}

	public void newNodeIPAddress(NodeID nodeID, IPAddress ipAddress)
	{
		m_queryExecutor.update(getSQL("q_createNodeIPAddress"), node(nodeID).set("ipAddress", ipAddress.toString()));
	}

	public void newNodeMACAddress(NodeID nodeID, MACAddress macAddress)
	{
		m_queryExecutor.update(getSQL("q_createNodeMACAddress"), node(nodeID).set("macAddress", macAddress.toString()));
	}

	public void newNodeHostNames(NodeID nodeID, Collection<HostName> hostNames)
	{
		for (HostName hostName : hostNames)
			m_queryExecutor.update(getSQL("q_createNodeHostName"), node(nodeID).set("name", hostName.getName()).set("source", hostName.getSource()));
	}

	/**
	 * @return The nodes of the scan with the address, MAC address or host name (each may be
	 *         {@code null} to match none), as correlation attributes.
	 */
	public Collection<CorrelationAttributes> getNodesByScanAndSearchCriteria(ScanID scanID, IPAddress ipAddress, MACAddress macAddress,
		HostName hostName)
	{
		return m_queryExecutor.query(getSQL("q_getNodesByScanAndSearchCriteria"), Parameters.params()
			.set("scanID", scanID.getID())
			.set("ipAddress", ipAddress == null ? null : ipAddress.toString())
			.set("macAddress", macAddress == null ? null : macAddress.toString())
			.set("hostName", hostName == null ? null : hostName.getName()),
			(rs, rowNum) -> {
				String ip = rs.getString("ip_address");
				String mac = rs.getString("mac_address");
				String name = rs.getString("host_name");
				return new CorrelationAttributes(new AssetID(rs.getLong("node_id")), ip == null ? null : new IPAddress(ip),
					mac == null ? null : new MACAddress(mac), name == null ? null : new HostName(rs.getString("host_name_source"), name),
					Collections.emptySet(), null);
			});
	}

	/**
	 * @return The configuration values of the node's services of the type, by endpoint.
	 */
	public Map<EndpointNaturalID, Map<String, String>> getServiceConfigurations(NodeID nodeID, ServiceTypeID serviceTypeID)
	{
		Map<EndpointNaturalID, Map<String, String>> configurations = new LinkedHashMap<>();
		List<Object[]> rows = new ArrayList<>();
		m_queryExecutor.query(getSQL("q_getNodeServiceConfigurations"), node(nodeID).set("serviceTypeID", serviceTypeID.getID()), rs -> {
			rows.add(new Object[] { rs.getInt("port"), rs.getString("protocol"), rs.getString("name"), rs.getString("value") });
		});
		for (Object[] row : rows)
		{
			EndpointNaturalID endpoint = new EndpointNaturalID((Integer) row[0], ProtocolType.valueOf((String) row[1]));
			configurations.computeIfAbsent(endpoint, key -> new LinkedHashMap<>()).put((String) row[2], (String) row[3]);
		}
		return configurations;
	}

	/**
	 * @return The nodes that have no synopsis.
	 */
	public Set<NodeID> getNodesWithoutSynopsis()
	{
		Set<NodeID> nodes = new LinkedHashSet<>();
		for (Long id : m_queryExecutor.queryForList(getSQL("q_getNodesWithoutSynopsis"), Parameters.noParams(), Long.class))
			nodes.add(new NodeID(id));
		return nodes;
	}

	/**
	 * @return The version of its asset that the node made, or null when the node made none.
	 */
	public AssetVersion getAssetVersion(NodeID nodeID)
	{
		List<AssetVersion> versions = m_queryExecutor.query(getSQL("q_getNodeAssetVersion"), node(nodeID),
			(rs, rowNum) -> new AssetVersion(new AssetID(rs.getLong("asset_id")), new VersionID(rs.getInt("version")),
				rs.getTimestamp("version_date"), null));
		return versions.isEmpty() ? null : versions.get(0);
	}

	/**
	 * Recomputes the synopsis of the node (its vulnerability counts by severity and its risk) from the
	 * vulnerabilities that it has. An empty list is sent as the empty ID, which no vulnerability has, so that
	 * the list is never an empty IN clause.
	 */
	public void updateNodeSynopsis(NodeID nodeID, Collection<String> vulnerabilityIDs)
	{
		m_queryExecutor.update(getSQL("q_updateNodeSynopsis"), node(nodeID).setCollection("vulnerabilityIDs",
			vulnerabilityIDs.isEmpty() ? Collections.singletonList("") : vulnerabilityIDs));
	}

	private static Parameters node(NodeID nodeID)
	{
		return Parameters.params().set("nodeID", nodeID.getID());
	}

	private static Timestamp time(Long millis)
	{
		return millis == null ? null : new Timestamp(millis);
	}
}
