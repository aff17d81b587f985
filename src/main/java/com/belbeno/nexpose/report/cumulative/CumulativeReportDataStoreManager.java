package com.belbeno.nexpose.report.cumulative;

import com.belbeno.config.Configuration;
import com.belbeno.fingerprint.service.IServiceFingerprint;
import com.belbeno.fingerprint.software.ISoftwareFingerprint;
import com.belbeno.fingerprint.system.ISystemFingerprint;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityCheckID;
import com.belbeno.model.asset.types.EndpointNaturalID;
import com.belbeno.net.IPAddress;
import com.belbeno.nexpose.datastore.DataStoreException;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.NSCLocator;
import com.belbeno.nexpose.report.ReportConfigID;
import com.belbeno.nexpose.report.ReportDataStoreManager;
import com.belbeno.nexpose.report.ReportException;
import com.belbeno.nexpose.report.VulnerabilityStatusFilter;
import com.belbeno.nexpose.risk.RiskData;
import com.belbeno.nexpose.site.repo.RiskScrollableResults;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The data of a cumulative report: the latest state of each asset in the report's scope, or, when
 * the report names scans, the nodes of those scans. Listings name an asset by its ID, or a node by
 * its ID when the report is scan based.
 */
public class CumulativeReportDataStoreManager extends ReportDataStoreManager
{
    public CumulativeReportDataStoreManager(ReportConfigID configID, ILegacyReportCreationContext context, NSCLocator nsc,
        Connection conn) throws DataStoreException
    {
        super(configID, context, nsc, conn);
    }

    /**
     * @return whether the report names scans, so that its listings name nodes, not assets
     */
    public boolean isReportScanBased()
    {
        return m_scanBased;
    }

    @Override
    protected long listingID(long nodeID, long deviceID)
    {
        return m_scanBased ? nodeID : deviceID;
    }

    @Override
    protected long exportNodeID(long nodeID)
    {
        return m_scanBased ? nodeID : -1;
    }

    /**
     * @return the node of the asset in scope, else its latest node, or -1 when it has none
     */
    protected long latestNode(long assetID) throws SQLException
    {
        long node = nodeOf(assetID);
        if (node != -1)
            return node;
        long[] latest = { -1 };
        rows("SELECT node_id FROM device_synopsis WHERE dev_id = ? AND node_id IS NOT NULL", rs -> latest[0] = rs.getLong(1),
            assetID);
        return latest[0];
    }

    /**
     * @return the nodes of the asset in the scan
     */
    public List<Long> allScanNodes(long scanID, long assetID) throws SQLException
    {
        List<Long> nodes = new ArrayList<Long>();
        rows("SELECT n.node_id FROM nodes n JOIN device_nodes dn USING (node_id) WHERE n.scan_id = ? AND dn.dev_id = ?"
            + " ORDER BY n.node_id", rs -> nodes.add(rs.getLong(1)), scanID, assetID);
        return nodes;
    }

    /**
     * @return the names of the asset, or, in a scan based report, of the node
     */
    @Override
    public String[] getDeviceNames(long assetOrNodeID) throws SQLException
    {
        return getNodeNames(m_scanBased ? assetOrNodeID : latestNode(assetOrNodeID));
    }

    public String[] getAssetNames(long assetID) throws SQLException
    {
        return getNodeNames(latestNode(assetID));
    }

    /**
     * Adds the names of the asset that the list doesn't hold yet.
     */
    public void getAssetNames(long assetID, List<String> names) throws SQLException
    {
        List<Long> nodes = new ArrayList<Long>();
        nodes.add(latestNode(assetID));
        getNamesForNodes(nodes, names);
    }

    /**
     * Adds the names of the nodes that the list doesn't hold yet.
     */
    public void getNamesForNodes(List<Long> nodeIDs, List<String> names) throws SQLException
    {
        rows("SELECT DISTINCT name FROM node_name WHERE node_id = ANY (?) ORDER BY name", rs -> {
            if (!names.contains(rs.getString(1)))
                names.add(rs.getString(1));
        }, longs(nodeIDs));
    }

    public String getAssetMacAddress(long assetID) throws SQLException
    {
        return getNodeMacAddress(latestNode(assetID));
    }

    /**
     * @return the MAC address of the first of the nodes that has one, or null
     */
    public String getNodeMacAddress(List<Long> nodeIDs) throws SQLException
    {
        for (Long node : nodeIDs)
        {
            String mac = getNodeMacAddress(node);
            if (mac != null)
                return mac;
        }
        return null;
    }

    public List<ISystemFingerprint> nodeSystemFingerprints(long nodeID) throws SQLException
    {
        return nodeSystemFingerprintList(nodeID);
    }

    public List<ISystemFingerprint> nodeSystemFingerprints(List<Long> nodeIDs) throws SQLException
    {
        Set<ISystemFingerprint> fps = new LinkedHashSet<ISystemFingerprint>();
        for (Long node : nodeIDs)
            fps.addAll(nodeSystemFingerprintList(node));
        return new ArrayList<ISystemFingerprint>(fps);
    }

    public List<ISystemFingerprint> assetSystemFingerprints(long assetID) throws SQLException
    {
        return nodeSystemFingerprintList(latestNode(assetID));
    }

    public ISystemFingerprint nodeChosenSystemFP(long nodeID) throws SQLException
    {
        return chosenSystemFP(nodeID);
    }

    public ISystemFingerprint assetChosenSystemFP(long assetID) throws SQLException
    {
        return chosenSystemFP(latestNode(assetID));
    }

    public List<ISoftwareFingerprint> nodeSoftwareFingerprints(List<Long> nodeIDs) throws SQLException
    {
        Set<ISoftwareFingerprint> fps = new LinkedHashSet<ISoftwareFingerprint>();
        for (Long node : nodeIDs)
            fps.addAll(nodeSoftwareFingerprintList(node));
        return new ArrayList<ISoftwareFingerprint>(fps);
    }

    public List<ISoftwareFingerprint> assetSoftwareFingerprints(long assetID) throws SQLException
    {
        return nodeSoftwareFingerprintList(latestNode(assetID));
    }

    /**
     * @return the fingerprints of the service on the port and protocol of the nodes, the most
     *         certain first
     */
    public IServiceFingerprint[] getNodeServiceFPs(List<Long> nodeIDs, int port, byte protocol) throws SQLException
    {
        List<IServiceFingerprint> fps = new ArrayList<IServiceFingerprint>();
        rows("SELECT ep_id FROM node_ep WHERE node_id = ANY (?) AND ep_port = ? AND ep_proto = ? ORDER BY ep_id", rs -> {
            for (IServiceFingerprint fp : getServiceFPs(rs.getLong(1)))
            {
                if (!fps.contains(fp))
                    fps.add(fp);
            }
        }, longs(nodeIDs), port, (short) protocol);
        return fps.toArray(new IServiceFingerprint[fps.size()]);
    }

    public IServiceFingerprint[] getAssetServiceFPs(long assetID, int port, byte protocol) throws SQLException
    {
        List<Long> nodes = new ArrayList<Long>();
        nodes.add(latestNode(assetID));
        return getNodeServiceFPs(nodes, port, protocol);
    }

    /**
     * @return the configuration that the latest scan of the asset found on the endpoint
     */
    public Configuration getServiceConfig(long assetID, EndpointNaturalID endpoint) throws SQLException
    {
        long[] endpointID = { -1 };
        rows("SELECT ep_id FROM node_ep WHERE node_id = ? AND ep_port = ? AND ep_proto = ?", rs -> endpointID[0] = rs.getLong(1),
            latestNode(assetID), endpoint.getPort(), (short) endpoint.getProtocol().getNumber());
        return getServiceConfig(endpointID[0]);
    }

    /**
     * Adds the services of the asset (or, in a scan based report, of the node) to the list.
     */
    @Override
    public void loadServiceFPs(long assetOrNodeID, List<IServiceFingerprint> fps) throws SQLException
    {
        super.loadServiceFPs(m_scanBased ? assetOrNodeID : latestNode(assetOrNodeID), fps);
    }

    /**
     * Adds the software of the asset (or, in a scan based report, of the node) to the list.
     */
    @Override
    public void loadSoftwareFPs(long assetOrNodeID, List<ISoftwareFingerprint> fps) throws SQLException
    {
        super.loadSoftwareFPs(m_scanBased ? assetOrNodeID : latestNode(assetOrNodeID), fps);
    }

    public void vulnListing(IVulnListingHandler handler) throws SQLException, ReportException
    {
        listVulns(handler::handleVulnListing, nodes(), BY_VULNERABILITY);
    }

    public void pciReportCard(IVulnListingHandler handler) throws SQLException, ReportException
    {
        listVulns(handler::handleVulnListing, nodes(), BY_NODE);
    }

    /**
     * Hands each finding in scope to the handler by node, then each node without one with no
     * vulnerability.
     */
    public void reportForNodes(IVulnListingHandler handler) throws SQLException, ReportException
    {
        Set<Long> listed = new HashSet<Long>();
        listVulns(handler::handleVulnListing, nodes(), BY_NODE, listed);
        nodesWithoutFindings(listed, rs -> handler.handleVulnListing(m_context, listingID(rs.getLong("node_id"),
            deviceOf(rs.getLong("node_id"))), null, (short) 0, address(rs.getString("addr")), null, (byte) 0, 0, (byte) 0, null,
            (byte) 0, null));
    }

    public void sansReportCard(IVulnListingHandler handler, String yearSuffix) throws SQLException, ReportException
    {
        listSANSVulns(handler::handleVulnListing, yearSuffix);
    }

    public void vulnExport(IVulnExportHandler handler) throws SQLException, ReportException
    {
        exportVulns(handler::handleVulnExport, BY_NODE);
    }

    public void pci12ReportCard(IVulnExportHandler handler, boolean sortedByAddress) throws SQLException, ReportException
    {
        exportVulns(handler::handleVulnExport, sortedByAddress ? BY_ADDRESS : BY_NODE);
    }

    /**
     * Hands each finding whose status the filters select to the raw XML exporter, with the
     * asset's address, MAC address and the scan, then each node without one with no vulnerability.
     */
    public void customVulnExport(IRawVulnExportHandler handler, Set<VulnerabilityStatusFilter> filters, boolean validatedOnly)
        throws SQLException, ReportException
    {
        Set<Byte> codes = statusCodes(filters);
        Set<Long> listed = new HashSet<Long>();
        findings(nodes(), null, BY_NODE, (rs, node, device, vuln, address, status) -> {
            if (!codes.contains(status) || validatedOnly && status != VulnerabilityStatusFilter.VULNERABLE_EXPLOITED.getStatusCode())
                return;
            listed.add(node);
            handler.handleRawVulnExport(m_context, device, vuln, (short) 0, rs.getString("addr"), rs.getString("svc_name"),
                (byte) rs.getShort("ep_proto"), rs.getInt("ep_port"), status, proof(rs.getString("proof")), (byte) 0,
                rs.getString("addr"), rs.getString("vkey"), getNodeMacAddress(node), strings(rs.getString("scan_template")),
                strings(rs.getString("site_name")), rs.getString("site_importance"), vulnerableSince(device, rs.getInt("vuln_id")),
                malwareKits(vuln), rs.getString("exploit_ids"), (short) 0, rs.getLong("scan_id"), rs.getFloat("node_risk"),
                rs.getFloat("cvss_score"), rs.getInt("pci_severity") < BasePCIReportSection.FAILING_PCI_LEVEL);
        });
        nodesWithoutFindings(listed, rs -> handler.handleRawVulnExport(m_context, deviceOf(rs.getLong("node_id")), null, (short) 0,
            rs.getString("addr"), null, (byte) 0, 0, (byte) 0, null, (byte) 0, rs.getString("addr"), null,
            getNodeMacAddress(rs.getLong("node_id")), strings(rs.getString("scan_template")), strings(rs.getString("site_name")),
            rs.getString("site_importance"), null, null, null, (short) 0, rs.getLong("scan_id"), rs.getFloat("node_risk"), 0, false));
    }

    private static String[] strings(String value)
    {
        return value == null ? new String[0] : new String[] { value };
    }

    public void deviceSynopsis(SystemOverview overview) throws SQLException, ReportException
    {
        listDevices(overview::handleDeviceSynopsis, m_deviceByNode.keySet());
    }

    public void newDeviceSynopsis(SystemOverview overview) throws SQLException, ReportException
    {
        listNewDevices(overview::handleDeviceSynopsis);
    }

    public void missingDeviceSynopsis(SystemOverview overview) throws SQLException, ReportException
    {
        listMissingDevices(overview::handleDeviceSynopsis);
    }

    public void pciDeviceSynopsis(PCIExecutiveSummary summary) throws SQLException, ReportException
    {
        listPCIDevices((context, address, names, osID, totals) -> {
            if (address instanceof IPAddress)
                summary.handlePCIDeviceSynopsis(context, (IPAddress) address, names, osID, totals);
        });
    }

    public void policyEvaluations(IPolicyEvalResultHandler handler) throws SQLException, ReportException
    {
        listPolicyEvaluations(handler::handlePolicyEvalResult);
    }

    public void fileSystemListing(IFileSystemListingHandler handler) throws SQLException, ReportException
    {
        listFiles(handler::handleFileListing);
    }

    /**
     * Lists the users and groups of the assets in scope.
     */
    public void assetUserGroupListing(IUserListingHandler users, IGroupListingHandler groups) throws SQLException, ReportException
    {
        listUsersAndGroups(users::handleUserListing, groups::handleGroupListing);
    }

    /**
     * Lists the users and groups of the nodes in scope.
     */
    public void nodeUserGroupListing(IUserListingHandler users, IGroupListingHandler groups) throws SQLException, ReportException
    {
        listUsersAndGroups(users::handleUserListing, groups::handleGroupListing);
    }

    /**
     * Hands each database that the scans found in scope to the listing: on a service (with its
     * name and port) or on the node itself (no service, port 0), with its name and description.
     */
    public void databaseListing(IDatabaseListingHandler handler) throws SQLException, ReportException
    {
        query("SELECT e.node_id, st.svc_name, (SELECT HOST(a.addr_ip) FROM node_addr_ip a WHERE a.node_id = e.node_id LIMIT 1),"
            + " e.ep_port, x.name, x.db_desc FROM ep_db x JOIN node_ep e ON e.ep_id = x.ep_id"
            + " LEFT JOIN service_types st ON st.svc_id = e.svc_id WHERE e.node_id = ANY (?)"
            + " UNION ALL SELECT d.node_id, NULL, (SELECT HOST(a.addr_ip) FROM node_addr_ip a WHERE a.node_id = d.node_id LIMIT 1),"
            + " 0, d.name, d.db_desc FROM node_db d WHERE d.node_id = ANY (?) ORDER BY 1, 5",
            rs -> handler.handleDatabaseListing(m_context, listingID(rs.getLong(1), deviceOf(rs.getLong(1))), rs.getString(2),
                address(rs.getString(3)), rs.getInt(4), rs.getString(5), rs.getString(6)), nodes(), nodes());
    }

    public void systemAssetStatistics(ISystemAssetStatisticsHandler handler) throws SQLException, ReportException
    {
        query(OS_STATISTICS, rs -> handler.handleSystemNodeStatistics(m_context, rs.getString(1), rs.getString(2), rs.getInt(3)),
            nodes());
    }

    public void serviceAssetStatistics(IServiceAssetStatisticsHandler handler) throws SQLException, ReportException
    {
        query(SERVICE_STATISTICS, rs -> handler.handleServiceNodeStatistics(m_context, rs.getString(1), rs.getInt(2)), nodes());
    }

    public void remediationDevices(IRemediationDeviceSynopsisHandler handler) throws SQLException, ReportException
    {
        listRemediationDevices(handler::handleRemediationDeviceSynopsis);
    }

    public void remediationForNode(long nodeID, IRemediationDeviceSynopsisHandler handler) throws SQLException, ReportException
    {
        listRemediationNode(nodeID, handler::handleRemediationDeviceSynopsis);
    }

    public void remediationForAsset(long assetID, IRemediationDeviceSynopsisHandler handler) throws SQLException, ReportException
    {
        long node = latestNode(assetID);
        if (node != -1)
            listRemediationNode(node, handler::handleRemediationDeviceSynopsis);
    }

    /**
     * Hands each vulnerable finding of the asset (or, in a scan based report, of the node) to the
     * remediation plan: the vulnerability, check, address, service, the asset, port, protocol and
     * the endpoint (-1 for none).
     */
    public void remediationVulnListing(long assetOrNodeID, IRemediationVulnListingHandler handler)
        throws SQLException, ReportException
    {
        findings(nodes(), "f.node_id = ?", BY_VULNERABILITY, (rs, node, device, vuln, address, status) -> handler.handleRemediationVulnListing(m_context,
            vuln, new VulnerabilityCheckID(rs.getString("vkey") == null ? vuln.getID() : rs.getString("vkey")),
            rs.getString("addr"), rs.getString("svc_name"), device, rs.getInt("ep_port"), (byte) rs.getShort("ep_proto"),
            endpoint(rs)), m_scanBased ? assetOrNodeID : latestNode(assetOrNodeID));
    }

    /**
     * The risk history of the assets in scope; the daily history holds the latest state of each
     * asset on each day, so it is the same with or without the most recent scan only.
     */
    public RiskScrollableResults getAggregateAssetsHistory(Date start, Date end, boolean onlyMostRecent) throws SQLException
    {
        return getAggregateAssetsHistory(start, end);
    }

    public RiskData getHighestRiskAssetDelta(Date start, Date end, boolean onlyMostRecent) throws SQLException
    {
        return getHighestRiskAssetDelta(start, end);
    }
}
