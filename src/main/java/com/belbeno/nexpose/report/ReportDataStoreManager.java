package com.belbeno.nexpose.report;

import com.belbeno.assessment.policy.Policy;
import com.belbeno.assessment.policy.service.PolicyServiceException;
import com.belbeno.config.Configuration;
import com.belbeno.doc.IDocElement;
import com.belbeno.doc.Paragraph;
import com.belbeno.fingerprint.Version;
import com.belbeno.fingerprint.service.IServiceFingerprint;
import com.belbeno.fingerprint.service.ServiceFingerprint;
import com.belbeno.fingerprint.software.ISoftwareFingerprint;
import com.belbeno.fingerprint.software.SoftwareFingerprint;
import com.belbeno.fingerprint.system.ISystemFingerprint;
import com.belbeno.fingerprint.system.SystemFingerprint;
import com.belbeno.framework.plugin.vulnck.VulnStatusUtils;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityCheckID;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.net.AddressRange;
import com.belbeno.net.IAddress;
import com.belbeno.net.IPAddress;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.nsc.tag.TagID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.datastore.DataStoreException;
import com.belbeno.nexpose.datastore.DataStoreExporter;
import com.belbeno.nexpose.datastore.JdbcExportHandler;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.plugin.Vulnerability;
import com.belbeno.nexpose.policy.PolicyResultSummary;
import com.belbeno.nexpose.policy.PolicyService;
import com.belbeno.nexpose.repositories.ScrollableResults;
import com.belbeno.nexpose.risk.RiskData;
import com.belbeno.nexpose.site.SiteOrganization;
import com.belbeno.nexpose.site.repo.RiskScrollableResults;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads the data of one report from the silo's scan tables (sites, scans, nodes, their endpoints,
 * fingerprints and vulnerability tests) and hands it to the report sections, through their
 * handler callbacks or as lists. The report's scope is worked out once, at construction: the
 * nodes of the scans that the report names, or else the latest node of each asset of the sites,
 * asset groups, tags and assets that it names. Every query is limited to those nodes.
 */
public class ReportDataStoreManager
{
    /**
     * The vulnerability test results that find a node vulnerable (VulnStatusUtils codes).
     */
    protected static final String VULNERABLE_CODES = "('ve', 'vv', 'vp')";

    /**
     * Every vulnerability test result of the nodes, on the node itself (port 0, no endpoint) or on
     * one of its endpoints, with the node's device, address, name and risk score, its scan (start,
     * scan template, site and the site's importance), the vulnerability's definition and its
     * exploits. Both parameters are the array of the node IDs.
     */
    protected static final String FINDINGS =
        "WITH tests AS ("
        + " SELECT t.node_id, CAST(NULL AS BIGINT) AS ep_id, t.vuln_id, t.status, t.vkey, COALESCE(p.proof, t.proof) AS proof,"
        + "  0 AS ep_port, CAST(0 AS SMALLINT) AS ep_proto, CAST(NULL AS VARCHAR) AS svc_name"
        + "  FROM node_tests t LEFT JOIN proofs p USING (proof_id) WHERE t.node_id = ANY (?)"
        + " UNION ALL"
        + " SELECT e.node_id, e.ep_id, x.vuln_id, x.status, x.vkey, COALESCE(p.proof, x.proof), e.ep_port, e.ep_proto, st.svc_name"
        + "  FROM ep_tests x JOIN node_ep e USING (ep_id) LEFT JOIN service_types st ON st.svc_id = e.svc_id"
        + "  LEFT JOIN proofs p ON p.proof_id = x.proof_id WHERE e.node_id = ANY (?))"
        + " SELECT tests.*, n.scan_id, dn.dev_id, v.vuln_nexid, v.severity, v.cvss_score, v.pci_severity, v.dt_published,"
        + "  s.start_time AS scan_time, cfg.stmpl_id AS scan_template, st.site_name, st.riskfactor AS site_importance,"
        + "  ns.riskscore AS node_risk,"
        + "  (SELECT string_agg(CAST(ve.exploit_id AS VARCHAR), ',') FROM vuln_exploits ve WHERE ve.vuln_id = tests.vuln_id)"
        + "  AS exploit_ids,"
        + "  (SELECT HOST(a.addr_ip) FROM node_addr_ip a WHERE a.node_id = tests.node_id ORDER BY a.addr_ip LIMIT 1) AS addr,"
        + "  (SELECT nn.name FROM node_name nn WHERE nn.node_id = tests.node_id ORDER BY nn.name LIMIT 1) AS node_name"
        + " FROM tests JOIN nodes n USING (node_id) JOIN vuln_defs v USING (vuln_id)"
        + " LEFT JOIN device_nodes dn ON dn.node_id = tests.node_id LEFT JOIN node_synopsis ns ON ns.node_id = tests.node_id"
        + " LEFT JOIN scans s ON s.scan_id = n.scan_id LEFT JOIN scan_configs cfg ON cfg.cfg_id = s.cfg_id"
        + " LEFT JOIN site_scancfgs ssc ON ssc.cfg_id = s.cfg_id LEFT JOIN sites st ON st.site_id = ssc.site_id"
        + " WHERE tests.status IN " + VULNERABLE_CODES;

    /**
     * A row of a query, read into the handler or the result.
     */
    protected interface RowHandler
    {
        void handleRow(ResultSet rs) throws SQLException, ReportException;
    }

    protected final ReportConfigID m_configID;
    protected final ILegacyReportCreationContext m_context;
    protected final NSCLocator m_nsc;
    protected final Connection m_conn;
    protected final ReportConfig m_config;
    /** Whether the report names scans: its scope is then the nodes of those scans. */
    protected final boolean m_scanBased;
    /** The node IDs in scope, and the device (asset) of each. */
    protected final Map<Long, Long> m_deviceByNode = new LinkedHashMap<Long, Long>();
    /** The node in scope of each device: its first. */
    protected final Map<Long, Long> m_nodeByDevice = new HashMap<Long, Long>();
    /** The scans of the nodes in scope. */
    protected final List<Long> m_scanIDs = new ArrayList<Long>();

    public ReportDataStoreManager(ReportConfigID configID, ILegacyReportCreationContext context, NSCLocator nsc,
        Connection conn) throws DataStoreException
    {
        m_configID = configID;
        m_context = context;
        m_nsc = nsc;
        m_conn = conn;
        m_config = context.getReportConfig();
        m_scanBased = !m_config.getScans().isEmpty();
        try
        {
            readScope();
        }
        catch (SQLException e)
        {
            throw new DataStoreException("Failed to read the scope of the report " + configID, e);
        }
    }

    /**
     * Reads the nodes in the report's scope, their devices and scans.
     */
    private void readScope() throws SQLException
    {
        List<Long> scans = new ArrayList<Long>();
        for (ScanID scanID : m_config.getScans())
            scans.add(scanID.getID());
        if (!scans.isEmpty())
        {
            rows("SELECT n.node_id, COALESCE(dn.dev_id, -1) FROM nodes n LEFT JOIN device_nodes dn USING (node_id)"
                + " WHERE n.scan_id = ANY (?) ORDER BY n.node_id", rs -> m_deviceByNode.put(rs.getLong(1), rs.getLong(2)),
                longs(scans));
        }
        else
        {
            List<Long> sites = new ArrayList<Long>();
            for (SiteID siteID : m_config.getSites())
                sites.add(siteID.getID().longValue());
            List<Long> groups = new ArrayList<Long>();
            for (AssetGroupID groupID : m_config.getAssetGroups())
                groups.add(groupID.getID().longValue());
            List<Long> tags = new ArrayList<Long>();
            for (TagID tagID : m_config.getTags())
                tags.add(tagID.getID().longValue());
            List<Long> assets = new ArrayList<Long>();
            for (AssetID assetID : m_config.getAssets())
                assets.add(assetID.getID());
            rows("SELECT ds.node_id, ds.dev_id FROM device_synopsis ds WHERE ds.node_id IS NOT NULL AND ds.dev_id IN ("
                + " SELECT dev_id FROM site_devices WHERE site_id = ANY (?)"
                + " UNION SELECT asset_id FROM asset_group_assets WHERE group_id = ANY (?)"
                + " UNION SELECT asset_id FROM tag_assets WHERE tag_id = ANY (?)"
                + " UNION SELECT unnest(?)) ORDER BY ds.dev_id", rs -> m_deviceByNode.put(rs.getLong(1), rs.getLong(2)),
                longs(sites), longs(groups), longs(tags), longs(assets));
        }
        for (Map.Entry<Long, Long> entry : m_deviceByNode.entrySet())
            m_nodeByDevice.putIfAbsent(entry.getValue(), entry.getKey());
        rows("SELECT DISTINCT scan_id FROM nodes WHERE node_id = ANY (?) ORDER BY scan_id",
            rs -> m_scanIDs.add(rs.getLong(1)), nodes());
    }

    /**
     * Runs the query with the parameters, handing each row to the handler.
     */
    protected void query(String sql, RowHandler handler, Object... params) throws SQLException, ReportException
    {
        try (PreparedStatement ps = m_conn.prepareStatement(sql))
        {
            for (int i = 0; i < params.length; i++)
                ps.setObject(i + 1, params[i]);
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                    handler.handleRow(rs);
            }
        }
    }

    /**
     * Runs a query whose rows call no report handler.
     */
    protected void rows(String sql, RowHandler handler, Object... params) throws SQLException
    {
        try
        {
            query(sql, handler, params);
        }
        catch (ReportException e)
        {
            throw new SQLException(e.getMessage(), e);
        }
    }

    protected Array longs(Collection<Long> values) throws SQLException
    {
        return m_conn.createArrayOf("bigint", values.toArray());
    }

    /**
     * @return the array of the node IDs in scope, as a query parameter
     */
    protected Array nodes() throws SQLException
    {
        return longs(m_deviceByNode.keySet());
    }

    protected Array scans() throws SQLException
    {
        return longs(m_scanIDs);
    }

    protected static IAddress<?> address(String address)
    {
        if (address == null)
            return null;
        try
        {
            return new IPAddress(address);
        }
        catch (InvalidAddressException e)
        {
            return null;
        }
    }

    protected static IDocElement proof(String proof)
    {
        return proof == null ? null : new Paragraph(new com.belbeno.doc.Text(proof));
    }

    protected static Version version(String version)
    {
        return version == null ? null : new Version(version);
    }

    protected static long time(Timestamp timestamp)
    {
        return timestamp == null ? -1 : timestamp.getTime();
    }

    /**
     * @return the ID of the device of the node, or -1 when it has none
     */
    protected long deviceOf(long nodeID)
    {
        Long deviceID = m_deviceByNode.get(nodeID);
        return deviceID == null ? -1 : deviceID;
    }

    /**
     * @return the node in scope of the device, or -1 when it has none
     */
    protected long nodeOf(long deviceID)
    {
        Long nodeID = m_nodeByDevice.get(deviceID);
        return nodeID == null ? -1 : nodeID;
    }

    /**
     * @return an exporter of the scans in scope into the database of the connection
     */
    public DataStoreExporter exporter(Connection target) throws SQLException
    {
        DataStoreExporter exporter = new DataStoreExporter(m_conn, new JdbcExportHandler(target));
        for (Long scanID : m_scanIDs)
            exporter.addScan(scanID);
        return exporter;
    }

    public void close() throws SQLException
    {
        m_conn.close();
    }

    /**
     * @return one line on the scope of the report: its assets and vulnerabilities
     */
    public String shortReportSummary() throws SQLException
    {
        int[] counts = new int[1];
        rows("SELECT COUNT(*) FROM (" + FINDINGS + ") f", rs -> counts[0] = rs.getInt(1), nodes(), nodes());
        return getAssetCount() + " assets, " + counts[0] + " vulnerabilities";
    }

    public int getAssetCount()
    {
        return m_nodeByDevice.size();
    }

    /**
     * @return the addresses of the nodes in scope, each once, in address order; the list may be
     *         changed
     */
    public List<String> getAllIPs() throws SQLException
    {
        List<String> ips = new ArrayList<String>();
        rows("SELECT DISTINCT HOST(addr_ip), addr_ip FROM node_addr_ip WHERE node_id = ANY (?) ORDER BY addr_ip",
            rs -> ips.add(rs.getString(1)), nodes());
        return ips;
    }

    public List<String> scannedHosts() throws SQLException
    {
        return getAllIPs();
    }

    /**
     * @return the address ranges that the sites of the scans in scope target
     */
    public List<AddressRange> scannedRanges() throws SQLException
    {
        List<AddressRange> ranges = new ArrayList<AddressRange>();
        rows("SELECT DISTINCT HOST(r.from_ip), HOST(r.to_ip) FROM site_ip_ranges r JOIN site_scancfgs sc ON sc.site_id = r.site_id"
            + " JOIN scans s ON s.cfg_id = sc.cfg_id WHERE s.scan_id = ANY (?)", rs -> {
                IAddress<?> from = address(rs.getString(1));
                IAddress<?> to = rs.getString(2) == null ? from : address(rs.getString(2));
                if (from != null && to != null)
                    ranges.add(new AddressRange(from, to));
            }, scans());
        return ranges;
    }

    /**
     * @return the vulnerabilities found in scope that have a known exploit
     */
    public Set<VulnerabilityNaturalID> getExploitableVulns() throws SQLException
    {
        Set<VulnerabilityNaturalID> vulns = new LinkedHashSet<VulnerabilityNaturalID>();
        rows("SELECT DISTINCT f.vuln_nexid FROM (" + FINDINGS + ") f JOIN vuln_exploits ve USING (vuln_id)",
            rs -> vulns.add(new VulnerabilityNaturalID(rs.getString(1))), nodes(), nodes());
        return vulns;
    }

    public ExploitData getExploitData(int exploitID) throws SQLException
    {
        ExploitData[] data = new ExploitData[1];
        rows("SELECT exploit_id, title, source, link, skill_level FROM exploits WHERE exploit_id = ?",
            rs -> data[0] = new ExploitData(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5)),
            exploitID);
        if (data[0] == null)
            throw new SQLException("No exploit " + exploitID);
        return data[0];
    }

    /**
     * @return the organizations of the sites of the scans in scope
     */
    public Set<SiteOrganization> getSiteOrganization() throws SQLException
    {
        Set<SiteOrganization> orgs = new LinkedHashSet<SiteOrganization>();
        rows("SELECT DISTINCT o.name, o.url, o.contact, o.job_title, o.email, o.phone, o.address, o.city, o.state, o.country,"
            + " o.zip_code FROM site_organization o JOIN site_scancfgs sc ON sc.site_id = o.site_id"
            + " JOIN scans s ON s.cfg_id = sc.cfg_id WHERE s.scan_id = ANY (?)",
            rs -> orgs.add(new SiteOrganization(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4),
                rs.getString(5), rs.getString(6), rs.getString(7), rs.getString(8), rs.getString(9), rs.getString(10),
                rs.getString(11))), scans());
        return orgs;
    }

    /**
     * @return the full name of the owner of the report, who reviews it
     */
    public String getReviewerName() throws SQLException
    {
        String[] name = new String[1];
        rows("SELECT full_name FROM users WHERE user_id = ?", rs -> name[0] = rs.getString(1), m_config.getOwner());
        return name[0];
    }

    public String getPolicyName(int policyID) throws SQLException
    {
        String[] name = new String[1];
        rows("SELECT pol_name FROM policy WHERE pol_id = ?", rs -> name[0] = rs.getString(1), policyID);
        return name[0];
    }

    public String getPolicyElementKey(int policyElementID) throws SQLException
    {
        String[] key = new String[1];
        rows("SELECT pe_key FROM policy_element WHERE pe_id = ?", rs -> key[0] = rs.getString(1), policyElementID);
        return key[0];
    }

    /**
     * @return the names of the node, in name order
     */
    public String[] getNodeNames(long nodeID) throws SQLException
    {
        List<String> names = new ArrayList<String>();
        rows("SELECT name FROM node_name WHERE node_id = ? ORDER BY name", rs -> names.add(rs.getString(1)), nodeID);
        return names.toArray(new String[names.size()]);
    }

    /**
     * @return the names of the node that a listing names (by {@link #listingID})
     */
    public String[] getDeviceNames(long id) throws SQLException
    {
        return getNodeNames(id);
    }

    public String getNodeMacAddress(long nodeID) throws SQLException
    {
        String[] mac = new String[1];
        rows("SELECT CAST(addr_mac AS VARCHAR) FROM node_addr_mac WHERE node_id = ? LIMIT 1", rs -> mac[0] = rs.getString(1),
            nodeID);
        return mac[0];
    }

    private static final String SYSTEM_FP = "SELECT o.os_id, pv.name, pf.name, dt.description, o.product, sa.description, o.version";
    private static final String SYSTEM_FP_JOINS = " LEFT JOIN prod_vendors pv ON pv.vend_id = o.vend_id"
        + " LEFT JOIN prod_families pf ON pf.fam_id = o.fam_id LEFT JOIN device_types dt ON dt.dtype_id = o.dtype_id"
        + " LEFT JOIN sys_arch sa ON sa.arch_id = o.arch_id";

    protected static ISystemFingerprint systemFP(ResultSet rs, double certainty) throws SQLException
    {
        return new SystemFingerprint(certainty, rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5),
            rs.getString(6), version(rs.getString(7)));
    }

    /**
     * @return the operating system of the ID, or null
     */
    public ISystemFingerprint getSystemFP(long osID) throws SQLException
    {
        ISystemFingerprint[] fp = new ISystemFingerprint[1];
        rows(SYSTEM_FP + " FROM os_types o" + SYSTEM_FP_JOINS + " WHERE o.os_id = ?", rs -> fp[0] = systemFP(rs, 1.0), osID);
        return fp[0];
    }

    /**
     * @return the operating systems found on the node, the most certain first
     */
    public ISystemFingerprint[] systemFingerprints(long nodeID) throws SQLException
    {
        List<ISystemFingerprint> fps = nodeSystemFingerprintList(nodeID);
        return fps.toArray(new ISystemFingerprint[fps.size()]);
    }

    protected List<ISystemFingerprint> nodeSystemFingerprintList(long nodeID) throws SQLException
    {
        List<ISystemFingerprint> fps = new ArrayList<ISystemFingerprint>();
        rows(SYSTEM_FP + ", no.certainty FROM node_os no JOIN os_types o USING (os_id)" + SYSTEM_FP_JOINS
            + " WHERE no.node_id = ? ORDER BY no.certainty DESC", rs -> fps.add(systemFP(rs, rs.getDouble(8))), nodeID);
        return fps;
    }

    /**
     * @return the most certain operating system of the node, or null
     */
    public ISystemFingerprint chosenSystemFP(long nodeID) throws SQLException
    {
        List<ISystemFingerprint> fps = nodeSystemFingerprintList(nodeID);
        return fps.isEmpty() ? null : fps.get(0);
    }

    protected List<ISoftwareFingerprint> nodeSoftwareFingerprintList(long nodeID) throws SQLException
    {
        List<ISoftwareFingerprint> fps = new ArrayList<ISoftwareFingerprint>();
        rows("SELECT ns.certainty, pv.name, sc.description, pf.name, s.product, s.version FROM node_sw ns"
            + " JOIN sw_types s USING (sw_id) LEFT JOIN prod_vendors pv ON pv.vend_id = s.vend_id"
            + " LEFT JOIN prod_families pf ON pf.fam_id = s.fam_id LEFT JOIN sw_classes sc ON sc.swclass_id = s.swclass_id"
            + " WHERE ns.node_id = ? ORDER BY s.product", rs -> fps.add(new SoftwareFingerprint(rs.getDouble(1), rs.getString(2),
                rs.getString(3), rs.getString(4), rs.getString(5), version(rs.getString(6)))), nodeID);
        return fps;
    }

    public ISoftwareFingerprint[] softwareFingerprints(long nodeID) throws SQLException
    {
        List<ISoftwareFingerprint> fps = nodeSoftwareFingerprintList(nodeID);
        return fps.toArray(new ISoftwareFingerprint[fps.size()]);
    }

    private static final String SERVICE_FP = "SELECT x.certainty, pv.name, pf.name, f.product, f.version, e.ep_proto"
        + " FROM ep_fp x JOIN service_fp f USING (svcfp_id) JOIN node_ep e ON e.ep_id = x.ep_id"
        + " LEFT JOIN prod_vendors pv ON pv.vend_id = f.vend_id LEFT JOIN prod_families pf ON pf.fam_id = f.fam_id";

    protected static IServiceFingerprint serviceFP(ResultSet rs) throws SQLException
    {
        return new ServiceFingerprint(rs.getDouble(1), rs.getString(2), rs.getString(3), rs.getString(4),
            version(rs.getString(5)), String.valueOf(rs.getShort(6)));
    }

    /**
     * @return the fingerprints of the service of the endpoint, the most certain first
     */
    public IServiceFingerprint[] getServiceFPs(long endpointID) throws SQLException
    {
        List<IServiceFingerprint> fps = new ArrayList<IServiceFingerprint>();
        rows(SERVICE_FP + " WHERE x.ep_id = ? ORDER BY x.certainty DESC", rs -> fps.add(serviceFP(rs)), endpointID);
        return fps.toArray(new IServiceFingerprint[fps.size()]);
    }

    /**
     * Adds the fingerprints of the services of the device's node in scope to the list.
     */
    public void loadServiceFPs(long deviceID, List<IServiceFingerprint> fps) throws SQLException
    {
        rows(SERVICE_FP + " WHERE e.node_id = ? ORDER BY e.ep_port, x.certainty DESC", rs -> fps.add(serviceFP(rs)),
            nodeOf(deviceID));
    }

    /**
     * Adds the software of the device's node in scope to the list.
     */
    public void loadSoftwareFPs(long deviceID, List<ISoftwareFingerprint> fps) throws SQLException
    {
        fps.addAll(nodeSoftwareFingerprintList(nodeOf(deviceID)));
    }

    /**
     * @return the configuration that the scan found on the endpoint
     */
    public Configuration getServiceConfig(long endpointID) throws SQLException
    {
        Map<String, String> values = new LinkedHashMap<String, String>();
        rows("SELECT cfg_name, cfg_value FROM ep_cfg WHERE ep_id = ? ORDER BY cfg_name",
            rs -> values.put(rs.getString(1), rs.getString(2)), endpointID);
        return new Configuration(values);
    }

    /**
     * @return the categories of the vulnerability, comma separated
     */
    public String pciVulnCategories(VulnerabilityNaturalID vulnID) throws SQLException
    {
        StringBuilder categories = new StringBuilder();
        rows("SELECT t.vtag_name FROM vuln_tags vt JOIN vtag_defs t USING (vtag_id) JOIN vuln_defs v USING (vuln_id)"
            + " WHERE v.vuln_nexid = ? ORDER BY t.vtag_name", rs -> {
                if (categories.length() > 0)
                    categories.append(", ");
                categories.append(rs.getString(1));
            }, vulnID.getID());
        return categories.toString();
    }

    /**
     * @return the remote access services (the types that the report's context lists) found in
     *         scope, by address
     */
    public Map<String, Set<PCIRemoteServiceSpecialNotes>> pciRemoteServices() throws SQLException
    {
        @SuppressWarnings("unchecked")
        Set<String> types = (Set<String>) m_context.getParam("remoteAccessServices");
        @SuppressWarnings("unchecked")
        Set<String> httpFPs = (Set<String>) m_context.getParam("httpRemoteAccessServices");
        Map<String, Set<PCIRemoteServiceSpecialNotes>> services = new LinkedHashMap<String, Set<PCIRemoteServiceSpecialNotes>>();
        rows("SELECT HOST(a.addr_ip), st.svc_name, f.product, e.node_id, e.ep_port, e.ep_proto FROM node_ep e"
            + " JOIN service_types st ON st.svc_id = e.svc_id JOIN node_addr_ip a ON a.node_id = e.node_id"
            + " LEFT JOIN ep_fp x ON x.ep_id = e.ep_id LEFT JOIN service_fp f ON f.svcfp_id = x.svcfp_id"
            + " WHERE e.node_id = ANY (?) ORDER BY a.addr_ip, e.ep_port", rs -> {
                String name = rs.getString(2);
                String product = rs.getString(3);
                if ((types != null && types.contains(name)) || (httpFPs != null && product != null && httpFPs.contains(product)))
                {
                    String ip = rs.getString(1);
                    Set<PCIRemoteServiceSpecialNotes> set = services.get(ip);
                    if (set == null)
                        services.put(ip, set = new LinkedHashSet<PCIRemoteServiceSpecialNotes>());
                    set.add(new PCIRemoteServiceSpecialNotes(address(ip), name, product, null, rs.getLong(4), rs.getInt(5),
                        (byte) rs.getShort(6)));
                }
            }, nodes());
        return services;
    }

    /**
     * @return the results of the policy on each node in scope that the policy was checked on, as
     *         the policy service reads them
     */
    public Collection<PolicyResultSummary> getPolicyResults(Policy policy) throws SQLException, PolicyServiceException
    {
        List<PolicyResultSummary> results = new ArrayList<PolicyResultSummary>();
        PolicyService policyService = NexsharedAvoidUsingMeBeanProvider.getPolicyService();
        for (Long nodeID : m_deviceByNode.keySet())
        {
            PolicyResultSummary result = policyService.getPolicyResultSummaries(new NodeID(nodeID), policy.getTypedID());
            if (result != null)
                results.add(result);
        }
        return results;
    }

    /**
     * Hands each scan in scope to the handler: its ID, its site's name (as the plan and the site),
     * start and end times, status and reason.
     */
    public void scanStatus(IScanStatusHandler handler) throws SQLException, ReportException
    {
        query("SELECT s.scan_id, st.site_name, s.start_time, s.end_time, s.status, s.reason FROM scans s"
            + " LEFT JOIN site_scancfgs sc ON sc.cfg_id = s.cfg_id"
            + " LEFT JOIN sites st ON st.site_id = sc.site_id WHERE s.scan_id = ANY (?) ORDER BY s.start_time",
            rs -> handler.handleScanStatus(m_context, rs.getLong(1), rs.getString(2), rs.getString(2),
                time(rs.getTimestamp(3)), time(rs.getTimestamp(4)), rs.getString(5), rs.getString(6)), scans());
    }

    /**
     * A vulnerability finding as the listing and export handlers take it.
     */
    protected interface FindingSink
    {
        void handle(ResultSet rs, long nodeID, long deviceID, VulnerabilityNaturalID vulnID, IAddress<?> address, byte status)
            throws SQLException, ReportException;
    }

    /** The orders of the findings: by node, by vulnerability or by address. */
    protected static final String BY_NODE = "f.node_id, f.vuln_nexid, f.ep_port";
    protected static final String BY_VULNERABILITY = "f.vuln_nexid, f.node_id, f.ep_port";
    protected static final String BY_ADDRESS = "f.addr, f.node_id, f.vuln_nexid, f.ep_port";

    /**
     * The report's vulnerability filters over the findings: the least severity, and the
     * categories (vulnerability tags) when it names any. Its parameters are
     * {@link #vulnFilterParams()}.
     */
    protected static final String VULN_FILTER = "f.severity >= ? AND (CAST(? AS VARCHAR[]) IS NULL OR EXISTS (SELECT 1"
        + " FROM vuln_tags vt JOIN vtag_defs t ON t.vtag_id = vt.vtag_id WHERE vt.vuln_id = f.vuln_id AND t.vtag_name = ANY (?)))";

    /**
     * @return the parameters of {@link #VULN_FILTER}
     */
    protected Object[] vulnFilterParams() throws SQLException
    {
        String severity = m_config.getFilterValue(ReportConfig.FILTER_TYPE_VULN_SEVERITY);
        List<String> categories = new ArrayList<String>();
        if (m_config.hasFilter(ReportConfig.FILTER_TYPE_VULN_CATEGORIES))
        {
            for (Iterator<String> it = m_config.getFilterData(ReportConfig.FILTER_TYPE_VULN_CATEGORIES); it.hasNext(); )
                categories.add(it.next());
        }
        Array names = categories.isEmpty() ? null : m_conn.createArrayOf("varchar", categories.toArray());
        return new Object[] { severity != null && severity.matches("\\d+") ? Integer.parseInt(severity) : 0, names, names };
    }

    /**
     * Hands each vulnerable finding of the nodes that the report's vulnerability filters and the
     * condition (SQL over the columns of {@link #FINDINGS}, with its parameters) select to the
     * sink, in the order.
     */
    protected void findings(Array nodeIDs, String condition, String order, FindingSink sink, Object... params)
        throws SQLException, ReportException
    {
        Object[] filter = vulnFilterParams();
        Object[] all = new Object[2 + filter.length + params.length];
        all[0] = all[1] = nodeIDs;
        System.arraycopy(filter, 0, all, 2, filter.length);
        System.arraycopy(params, 0, all, 2 + filter.length, params.length);
        query("SELECT * FROM (" + FINDINGS + ") f WHERE " + VULN_FILTER + " AND " + (condition == null ? "TRUE" : condition)
            + " ORDER BY " + order, rs -> {
                long nodeID = rs.getLong("node_id");
                sink.handle(rs, nodeID, deviceOf(nodeID), new VulnerabilityNaturalID(rs.getString("vuln_nexid")),
                    address(rs.getString("addr")), VulnStatusUtils.getStatusFlag(rs.getString("status")));
            }, all);
    }

    /**
     * Hands each node in scope that is not listed to the handler, with its address, scan, site and
     * risk as the findings have them: the node listings (raw XML, Qualys) show it with no tests.
     */
    protected void nodesWithoutFindings(Set<Long> listed, RowHandler handler) throws SQLException, ReportException
    {
        Set<Long> nodes = new LinkedHashSet<Long>(m_deviceByNode.keySet());
        nodes.removeAll(listed);
        query("SELECT n.node_id, n.scan_id, cfg.stmpl_id AS scan_template, st.site_name, st.riskfactor AS site_importance,"
            + " ns.riskscore AS node_risk,"
            + " (SELECT HOST(a.addr_ip) FROM node_addr_ip a WHERE a.node_id = n.node_id ORDER BY a.addr_ip LIMIT 1) AS addr"
            + " FROM nodes n LEFT JOIN node_synopsis ns ON ns.node_id = n.node_id LEFT JOIN scans s ON s.scan_id = n.scan_id"
            + " LEFT JOIN scan_configs cfg ON cfg.cfg_id = s.cfg_id LEFT JOIN site_scancfgs ssc ON ssc.cfg_id = s.cfg_id"
            + " LEFT JOIN sites st ON st.site_id = ssc.site_id WHERE n.node_id = ANY (?) ORDER BY n.node_id", handler, longs(nodes));
    }

    protected static long endpoint(ResultSet rs) throws SQLException
    {
        long ep = rs.getLong("ep_id");
        return rs.wasNull() ? -1 : ep;
    }

    /**
     * The listing handlers of both report kinds.
     */
    protected interface ListingSink
    {
        void handle(ILegacyReportCreationContext context, long id, VulnerabilityNaturalID vulnID, short pciSeverity,
            IAddress<?> address, String service, byte protocol, int port, byte status, IDocElement proof, byte severity,
            String key) throws ReportException;
    }

    /**
     * The export handlers of both report kinds.
     */
    protected interface ExportSink
    {
        void handle(ILegacyReportCreationContext context, long nodeID, long deviceID, VulnerabilityNaturalID vulnID, short unused,
            String address, String service, byte protocol, int port, byte status, IDocElement proof, byte exception,
            String exceptionReason, long endpointID, String key, String reviewer) throws ReportException;
    }

    /**
     * @return the ID by which a listing names the finding's node
     */
    protected long listingID(long nodeID, long deviceID)
    {
        return nodeID;
    }

    /**
     * @return the node ID that an export hands on
     */
    protected long exportNodeID(long nodeID)
    {
        return nodeID;
    }

    /**
     * Hands each vulnerable finding in scope to the handler, by vulnerability.
     */
    public void vulnListing(IVulnListingHandler handler) throws SQLException, ReportException
    {
        listVulns(handler::handleVulnListing, nodes(), BY_VULNERABILITY);
    }

    /**
     * Hands each vulnerable finding of the baseline nodes of the devices in scope to the handler,
     * by vulnerability.
     */
    public void baselineVulnListing(IVulnListingHandler handler) throws SQLException, ReportException
    {
        listVulns(handler::handleVulnListing, longs(baselineNodes().values()), BY_VULNERABILITY);
    }

    protected void listVulns(ListingSink handler, Array nodeIDs, String order) throws SQLException, ReportException
    {
        listVulns(handler, nodeIDs, order, new HashSet<Long>());
    }

    /**
     * Lists the findings as {@link #listVulns(ListingSink, Array, String)} does, adding the node of
     * each to the listed nodes.
     */
    protected void listVulns(ListingSink handler, Array nodeIDs, String order, Set<Long> listed) throws SQLException, ReportException
    {
        findings(nodeIDs, null, order, (rs, node, device, vuln, address, status) -> {
            listed.add(node);
            handler.handle(m_context, listingID(node, device), vuln, rs.getShort("pci_severity"), address, rs.getString("svc_name"),
                (byte) rs.getShort("ep_proto"), rs.getInt("ep_port"), status, proof(rs.getString("proof")), (byte) rs.getInt("severity"),
                rs.getString("vkey"));
        });
    }

    /**
     * Hands each vulnerable finding in scope to the handler, by node.
     */
    public void pciReportCard(IVulnListingHandler handler) throws SQLException, ReportException
    {
        listVulns(handler::handleVulnListing, nodes(), BY_NODE);
    }

    public void reportForNodes(IVulnListingHandler handler) throws SQLException, ReportException
    {
        listVulns(handler::handleVulnListing, nodes(), BY_NODE);
    }

    /**
     * Hands each vulnerable finding in scope to the export handler.
     *
     * @param sortedByAddress whether the findings come by address, else by node
     */
    public void pci12ReportCard(IVulnExportHandler handler, boolean sortedByAddress) throws SQLException, ReportException
    {
        exportVulns(handler::handleVulnExport, sortedByAddress ? BY_ADDRESS : BY_NODE);
    }

    protected void exportVulns(ExportSink handler, String order) throws SQLException, ReportException
    {
        findings(nodes(), null, order, (rs, node, device, vuln, address, status) -> handler.handle(m_context, exportNodeID(node),
            device, vuln, (short) 0, rs.getString("addr"), rs.getString("svc_name"), (byte) rs.getShort("ep_proto"),
            rs.getInt("ep_port"), status, proof(rs.getString("proof")), (byte) 0, null, endpoint(rs), rs.getString("vkey"), null));
    }

    public void vulnExport(IVulnExportHandler handler) throws SQLException, ReportException
    {
        pci12ReportCard(handler, false);
    }

    /**
     * @return the codes of the result statuses that the filters select; all vulnerable ones when
     *         there are none
     */
    protected static Set<Byte> statusCodes(Set<VulnerabilityStatusFilter> filters)
    {
        Set<Byte> codes = new LinkedHashSet<Byte>();
        if (filters == null || filters.isEmpty())
            filters = java.util.EnumSet.allOf(VulnerabilityStatusFilter.class);
        for (VulnerabilityStatusFilter filter : filters)
            codes.add((byte) filter.getStatusCode());
        return codes;
    }

    /**
     * Hands each finding whose status the filters select to the raw XML exporter.
     *
     * @param validatedOnly whether only findings shown by an exploit go
     */
    public void customVulnExport(IRawVulnExportHandler handler, Set<VulnerabilityStatusFilter> filters, boolean validatedOnly)
        throws SQLException, ReportException
    {
        Set<Byte> codes = statusCodes(filters);
        findings(nodes(), null, BY_NODE, (rs, node, device, vuln, address, status) -> {
            if (codes.contains(status) && (!validatedOnly || status == VulnerabilityStatusFilter.VULNERABLE_EXPLOITED.getStatusCode()))
                handler.handleRawVulnExport(m_context, node, device, vuln, (short) 0, rs.getString("addr"), rs.getString("svc_name"),
                    (byte) rs.getShort("ep_proto"), rs.getInt("ep_port"), status, proof(rs.getString("proof")), (byte) 0, null,
                    endpoint(rs), rs.getString("vkey"), rs.getString("site_name"), rs.getString("scan_template"),
                    rs.getString("site_name"), rs.getString("site_importance"), vulnerableSince(device, rs.getInt("vuln_id")),
                    malwareKits(vuln), rs.getString("exploit_ids"), (short) 0, rs.getLong("scan_id"), rs.getFloat("node_risk"),
                    rs.getFloat("cvss_score"), rs.getInt("pci_severity") < BasePCIReportSection.FAILING_PCI_LEVEL);
            });
    }

    /**
     * @return the findings whose status the filters select, each a map of the report attributes
     *         to their values, for the CSV export
     */
    public ScrollableResults<Map<ReportAttribute, Object>> customVulnExport(Set<VulnerabilityStatusFilter> filters,
        boolean validatedOnly) throws SQLException
    {
        Set<Byte> codes = statusCodes(filters);
        StringBuilder statuses = new StringBuilder();
        for (Byte code : codes)
        {
            if (validatedOnly && code != VulnerabilityStatusFilter.VULNERABLE_EXPLOITED.getStatusCode())
                continue;
            statuses.append(statuses.length() == 0 ? "'" : ", '").append(code == VulnerabilityStatusFilter.VULNERABLE_EXPLOITED.getStatusCode() ? "ve"
                : code == VulnerabilityStatusFilter.VULNERABLE_VERSION.getStatusCode() ? "vv" : "vp").append('\'');
        }
        PreparedStatement ps = m_conn.prepareStatement("SELECT * FROM (" + FINDINGS + ") f WHERE f.status IN ("
            + (statuses.length() == 0 ? "NULL" : statuses) + ") AND " + VULN_FILTER + " ORDER BY " + BY_ADDRESS);
        ps.setArray(1, nodes());
        ps.setArray(2, nodes());
        Object[] filter = vulnFilterParams();
        for (int i = 0; i < filter.length; i++)
            ps.setObject(3 + i, filter[i]);
        return new ScrollableResults<Map<ReportAttribute, Object>>(ps.executeQuery())
        {
            @Override
            public Map<ReportAttribute, Object> next() throws SQLException
            {
                Map<ReportAttribute, Object> row = new EnumMap<ReportAttribute, Object>(ReportAttribute.class);
                row.put(ReportAttribute.VULNERABILITY_ID, m_rs.getString("vuln_nexid"));
                row.put(ReportAttribute.VULNERABILITY_SEVERITY_LEVEL, m_rs.getInt("severity"));
                row.put(ReportAttribute.VULNERABILITY_CVSS_SCORE, m_rs.getFloat("cvss_score"));
                row.put(ReportAttribute.VULNERABILITY_PUBLISHED_DATE, m_rs.getTimestamp("dt_published"));
                row.put(ReportAttribute.VULNERABILITY_TEST_RESULT_CODE, VulnStatusUtils.getStatusFlag(m_rs.getString("status")));
                row.put(ReportAttribute.VULNERABILITY_TEST_RESULT_DESCRIPTION, VulnStatusUtils.getStatusFlag(m_rs.getString("status")));
                row.put(ReportAttribute.VULNERABILITY_PROOF, m_rs.getString("proof"));
                row.put(ReportAttribute.SERVICE_PORT, m_rs.getInt("ep_port"));
                row.put(ReportAttribute.SERVICE_PROTOCOL, m_rs.getShort("ep_proto"));
                row.put(ReportAttribute.SERVICE_NAME, m_rs.getString("svc_name"));
                row.put(ReportAttribute.ASSET_IP_ADDRESS, m_rs.getString("addr"));
                row.put(ReportAttribute.ASSET_NAMES, m_rs.getString("node_name"));
                return row;
            }
        };
    }

    /**
     * @return the start of the first scan that found the device vulnerable to the vulnerability
     *         (database ID), or null
     */
    protected Timestamp vulnerableSince(long deviceID, int vulnID) throws SQLException
    {
        Timestamp[] since = new Timestamp[1];
        rows("SELECT MIN(s.start_time) FROM (SELECT node_id, vuln_id, status FROM node_tests UNION ALL"
            + " SELECT e.node_id, x.vuln_id, x.status FROM ep_tests x JOIN node_ep e USING (ep_id)) t"
            + " JOIN device_nodes dn USING (node_id) JOIN nodes n USING (node_id) JOIN scans s ON s.scan_id = n.scan_id"
            + " WHERE dn.dev_id = ? AND t.vuln_id = ? AND t.status IN " + VULNERABLE_CODES, rs -> since[0] = rs.getTimestamp(1),
            deviceID, vulnID);
        return since[0];
    }

    /**
     * @return the malware kits that exploit the vulnerability, from its content
     */
    protected String[] malwareKits(VulnerabilityNaturalID vulnID)
    {
        Vulnerability vuln = m_context.getVulnerability(vulnID);
        return vuln == null ? new String[0] : vuln.getMalwareKits().toArray(new String[0]);
    }

    /**
     * The statistics of the nodes in scope: the count of nodes, of nodes with critical (severity
     * 8 and up), severe (4 to 7) and moderate vulnerabilities only, the counts of those
     * vulnerabilities and the total risk score.
     */
    public void scanStatistics(IScanStatisticsHandler handler) throws SQLException, ReportException
    {
        query("SELECT COUNT(*), COUNT(*) FILTER (WHERE vcnt_crit > 0),"
            + " COUNT(*) FILTER (WHERE vcnt_crit = 0 AND vcnt_sev > 0),"
            + " COUNT(*) FILTER (WHERE vcnt_crit = 0 AND vcnt_sev = 0 AND vcnt_mod > 0),"
            + " COUNT(*) FILTER (WHERE vcnt_crit + vcnt_sev + vcnt_mod = 0),"
            + " COALESCE(SUM(vcnt_crit), 0), COALESCE(SUM(vcnt_sev), 0), COALESCE(SUM(vcnt_mod), 0), COALESCE(SUM(riskscore), 0)"
            + " FROM node_synopsis WHERE node_id = ANY (?)", rs -> handler.handleScanStatistics(m_context, m_deviceByNode.size(),
                rs.getInt(1), rs.getInt(2), rs.getInt(3), rs.getInt(4), rs.getInt(5), rs.getInt(6), rs.getInt(7), rs.getInt(8),
                rs.getDouble(9)), nodes());
    }

    protected static final String OS_STATISTICS = "SELECT COALESCE(o.product || ' ' || o.version, o.product), pf.name,"
        + " COUNT(*), COALESCE(SUM(s.vcnt_crit), 0), COALESCE(SUM(s.vcnt_sev), 0), COALESCE(SUM(s.vcnt_mod), 0)"
        + " FROM node_synopsis s LEFT JOIN os_types o ON o.os_id = s.os_id LEFT JOIN prod_families pf ON pf.fam_id = o.fam_id"
        + " WHERE s.node_id = ANY (?) GROUP BY 1, 2 ORDER BY 3 DESC, 1";

    public void systemNodeStatistics(ISystemNodeStatisticsHandler handler) throws SQLException, ReportException
    {
        query(OS_STATISTICS, rs -> handler.handleSystemNodeStatistics(m_context, rs.getString(1), rs.getString(2), rs.getInt(3)),
            nodes());
    }

    public void systemVulnStatistics(ISystemVulnStatisticsHandler handler) throws SQLException, ReportException
    {
        query(OS_STATISTICS, rs -> handler.handleSystemVulnStatistics(m_context, rs.getString(1), rs.getString(2), rs.getInt(4),
            rs.getInt(5), rs.getInt(6)), nodes());
    }

    protected static final String SERVICE_STATISTICS = "SELECT st.svc_name, COUNT(DISTINCT e.node_id),"
        + " COUNT(x.vuln_id) FILTER (WHERE v.severity >= 8), COUNT(x.vuln_id) FILTER (WHERE v.severity BETWEEN 4 AND 7),"
        + " COUNT(x.vuln_id) FILTER (WHERE v.severity < 4)"
        + " FROM node_ep e JOIN service_types st ON st.svc_id = e.svc_id"
        + " LEFT JOIN ep_tests x ON x.ep_id = e.ep_id AND x.status IN " + VULNERABLE_CODES
        + " LEFT JOIN vuln_defs v ON v.vuln_id = x.vuln_id WHERE e.node_id = ANY (?) GROUP BY st.svc_name ORDER BY 2 DESC, 1";

    public void serviceNodeStatistics(IServiceNodeStatisticsHandler handler) throws SQLException, ReportException
    {
        query(SERVICE_STATISTICS, rs -> handler.handleServiceNodeStatistics(m_context, rs.getString(1), rs.getInt(2)), nodes());
    }

    public void serviceVulnStatistics(IServiceVulnStatisticsHandler handler) throws SQLException, ReportException
    {
        query(SERVICE_STATISTICS, rs -> handler.handleServiceVulnStatistics(m_context, rs.getString(1), rs.getInt(3),
            rs.getInt(4), rs.getInt(5)), nodes());
    }

    /**
     * Hands each vulnerability found in scope to the handler, the most common first: its ID, the
     * share of the nodes in scope that have it, in percent, and the count of those nodes.
     */
    public void mostCommonVulnStatistics(IVulnStatisticsHandler handler) throws SQLException, ReportException
    {
        int total = Math.max(1, m_deviceByNode.size());
        query("SELECT f.vuln_nexid, COUNT(DISTINCT f.node_id) FROM (" + FINDINGS + ") f GROUP BY f.vuln_nexid ORDER BY 2 DESC, 1",
            rs -> handler.handleVulnStatistics(m_context, rs.getString(1), 100.0 * rs.getInt(2) / total, rs.getInt(2)),
            nodes(), nodes());
    }

    /**
     * Hands each vulnerability category found in scope to the handler, the most common first.
     */
    public void mostCommonVulnCategoryStatistics(IVulnStatisticsHandler handler) throws SQLException, ReportException
    {
        int total = Math.max(1, m_deviceByNode.size());
        query("SELECT t.vtag_name, COUNT(DISTINCT f.node_id) FROM (" + FINDINGS + ") f JOIN vuln_tags vt ON vt.vuln_id = f.vuln_id"
            + " JOIN vtag_defs t ON t.vtag_id = vt.vtag_id GROUP BY t.vtag_name ORDER BY 2 DESC, 1",
            rs -> handler.handleVulnStatistics(m_context, rs.getString(1), 100.0 * rs.getInt(2) / total, rs.getInt(2)),
            nodes(), nodes());
    }

    /**
     * Hands each vulnerability found in scope to the handler, the highest CVSS score first: its
     * ID, score and the count of its findings.
     */
    public void vulnStatsByCVSSDistribution(IVulnStatisticsHandler handler) throws SQLException, ReportException
    {
        query("SELECT f.vuln_nexid, MAX(f.cvss_score), COUNT(*) FROM (" + FINDINGS + ") f GROUP BY f.vuln_nexid"
            + " ORDER BY 2 DESC NULLS LAST, 3 DESC, 1", rs -> handler.handleVulnStatistics(m_context, rs.getString(1),
                rs.getDouble(2), rs.getInt(3)), nodes(), nodes());
    }

    /**
     * Hands the count of the findings in scope by CVSS impact and exploitability (whole numbers)
     * to the handler.
     */
    public void vulnCVSSDistribution(IVulnDistributionHandler handler) throws SQLException, ReportException
    {
        query("SELECT CAST(ROUND(v.cvss_i_score) AS INTEGER), CAST(ROUND(v.cvss_e_score) AS INTEGER), COUNT(*)"
            + " FROM (" + FINDINGS + ") f JOIN vuln_defs v USING (vuln_id) GROUP BY 1, 2 ORDER BY 1, 2",
            rs -> handler.handleVulnDistribution(m_context, rs.getInt(1), rs.getInt(2), rs.getInt(3)), nodes(), nodes());
    }

    /**
     * Hands each node in scope to the handler with its risk: its risk score, then one call for its
     * device type and one for each service, with the count and risk factor of each.
     */
    public void riskAdjustments(IRiskAdjustmentHandler handler) throws SQLException, ReportException
    {
        query("SELECT s.node_id, (SELECT HOST(a.addr_ip) FROM node_addr_ip a WHERE a.node_id = s.node_id LIMIT 1), s.riskscore,"
            + " 0, 1, dt.description, dt.riskfactor FROM node_synopsis s LEFT JOIN os_types o ON o.os_id = s.os_id"
            + " LEFT JOIN device_types dt ON dt.dtype_id = o.dtype_id WHERE s.node_id = ANY (?)"
            + " UNION ALL SELECT e.node_id, (SELECT HOST(a.addr_ip) FROM node_addr_ip a WHERE a.node_id = e.node_id LIMIT 1),"
            + " s.riskscore, 1, COUNT(*), st.svc_name, st.riskweight FROM node_ep e JOIN service_types st ON st.svc_id = e.svc_id"
            + " JOIN node_synopsis s ON s.node_id = e.node_id WHERE e.node_id = ANY (?)"
            + " GROUP BY e.node_id, s.riskscore, st.svc_name, st.riskweight ORDER BY 1, 4, 6",
            rs -> handler.handleRiskAdjustment(m_context, listingID(rs.getLong(1), deviceOf(rs.getLong(1))), address(rs.getString(2)),
                rs.getFloat(3), rs.getInt(4),
                rs.getInt(5), rs.getString(6), rs.getFloat(7)), nodes(), nodes());
    }

    /**
     * Hands each device in scope with vulnerabilities to the remediation plan: its node, address
     * and operating system (-1 for none), the most vulnerable first.
     */
    public void remediationDevices(IRemediationDeviceSynopsisHandler handler) throws SQLException, ReportException
    {
        listRemediationDevices(handler::handleRemediationDeviceSynopsis);
    }

    /**
     * The remediation device handlers of both report kinds.
     */
    protected interface DeviceSink
    {
        void handle(ILegacyReportCreationContext context, long id, IAddress<?> address, long osID) throws ReportException;
    }

    protected void listRemediationDevices(DeviceSink handler) throws SQLException, ReportException
    {
        query("SELECT f.node_id, f.addr, COALESCE(s.os_id, -1), COUNT(*) FROM (" + FINDINGS + ") f"
            + " LEFT JOIN node_synopsis s ON s.node_id = f.node_id GROUP BY f.node_id, f.addr, s.os_id ORDER BY 4 DESC, 2",
            rs -> handler.handle(m_context, listingID(rs.getLong(1), deviceOf(rs.getLong(1))), address(rs.getString(2)),
                rs.getLong(3)), nodes(), nodes());
    }

    /**
     * Hands the node to the remediation plan, as {@link #remediationDevices} does.
     */
    public void remediationForNode(long nodeID, IRemediationDeviceSynopsisHandler handler) throws SQLException, ReportException
    {
        listRemediationNode(nodeID, handler::handleRemediationDeviceSynopsis);
    }

    protected void listRemediationNode(long nodeID, DeviceSink handler) throws SQLException, ReportException
    {
        query("SELECT n.node_id, (SELECT HOST(a.addr_ip) FROM node_addr_ip a WHERE a.node_id = n.node_id LIMIT 1),"
            + " COALESCE(s.os_id, -1) FROM nodes n LEFT JOIN node_synopsis s USING (node_id) WHERE n.node_id = ?",
            rs -> handler.handle(m_context, listingID(rs.getLong(1), deviceOf(rs.getLong(1))), address(rs.getString(2)),
                rs.getLong(3)), nodeID);
    }

    /**
     * Hands each vulnerable finding of the node to the remediation plan: the vulnerability, the
     * check, the address, the service, the endpoint (-1 for none), port and protocol.
     */
    public void remediationVulnListing(long nodeID, IRemediationVulnListingHandler handler) throws SQLException, ReportException
    {
        findings(nodes(), "f.node_id = ?", BY_VULNERABILITY, (rs, node, device, vuln, address, status) -> handler.handleRemediationVulnListing(m_context, vuln,
            new VulnerabilityCheckID(rs.getString("vkey") == null ? vuln.getID() : rs.getString("vkey")), rs.getString("addr"),
            rs.getString("svc_name"), endpoint(rs), rs.getInt("ep_port"), (byte) rs.getShort("ep_proto")), nodeID);
    }

    /**
     * Hands each node in scope to the system overview: its address, names, operating system (-1
     * for none) and risk score.
     */
    /**
     * The system overviews of both report kinds.
     */
    protected interface SynopsisSink
    {
        void handle(ILegacyReportCreationContext context, String address, List<String> aliases, long osID, float riskScore)
            throws ReportException;
    }

    public void deviceSynopsis(SystemOverview overview) throws SQLException, ReportException
    {
        listDevices(overview::handleDeviceSynopsis, m_deviceByNode.keySet());
    }

    protected void listDevices(SynopsisSink overview, Collection<Long> nodeIDs) throws SQLException, ReportException
    {
        query("SELECT n.node_id, (SELECT HOST(a.addr_ip) FROM node_addr_ip a WHERE a.node_id = n.node_id ORDER BY a.addr_ip LIMIT 1)"
            + " AS addr, COALESCE(s.os_id, -1), COALESCE(s.riskscore, 0) FROM nodes n LEFT JOIN node_synopsis s USING (node_id)"
            + " WHERE n.node_id = ANY (?) ORDER BY addr", rs -> {
                List<String> aliases = new ArrayList<String>(java.util.Arrays.asList(getNodeNames(rs.getLong(1))));
                overview.handle(m_context, rs.getString(2), aliases, rs.getLong(3), rs.getFloat(4));
            }, longs(nodeIDs));
    }

    /**
     * @return for each device in scope or of the sites of its scans, its node of the baseline scan
     *         that the report compares with: its first, its previous or its last before the
     *         baseline date; none when the report compares with no baseline
     */
    protected Map<Long, Long> baselineNodes() throws SQLException
    {
        Map<Long, Long> baseline = new LinkedHashMap<Long, Long>();
        if (!m_config.hasBaselineCompareEnabled())
            return baseline;
        String order;
        Object[] params;
        if (m_config.hasBaselineCompareDateEnabled())
        {
            order = "s.start_time < ? ORDER BY dn.dev_id, s.start_time DESC";
            params = new Object[] { longs(m_deviceByNode.values()), new Timestamp(m_config.baselineCompareDate()) };
        }
        else if (m_config.hasBaselineCompareFirstScanEnabled())
        {
            order = "TRUE ORDER BY dn.dev_id, s.start_time";
            params = new Object[] { longs(m_deviceByNode.values()) };
        }
        else
        {
            order = "NOT (n.node_id = ANY (?)) ORDER BY dn.dev_id, s.start_time DESC";
            params = new Object[] { longs(m_deviceByNode.values()), nodes() };
        }
        Object[] all = new Object[params.length + 1];
        all[0] = scans();
        System.arraycopy(params, 0, all, 1, params.length);
        rows("SELECT DISTINCT ON (dn.dev_id) dn.dev_id, n.node_id FROM device_nodes dn JOIN nodes n USING (node_id)"
            + " JOIN scans s USING (scan_id) WHERE (dn.dev_id IN (SELECT sd.dev_id FROM site_devices sd JOIN site_scancfgs sc"
            + " ON sc.site_id = sd.site_id JOIN scans s2 ON s2.cfg_id = sc.cfg_id WHERE s2.scan_id = ANY (?))"
            + " OR dn.dev_id = ANY (?)) AND " + order, rs -> baseline.put(rs.getLong(1), rs.getLong(2)), all);
        return baseline;
    }

    /**
     * Hands the nodes in scope whose device the baseline doesn't hold to the overview.
     */
    public void newDeviceSynopsis(SystemOverview overview) throws SQLException, ReportException
    {
        listNewDevices(overview::handleDeviceSynopsis);
    }

    protected void listNewDevices(SynopsisSink overview) throws SQLException, ReportException
    {
        Map<Long, Long> baseline = baselineNodes();
        List<Long> nodes = new ArrayList<Long>();
        for (Map.Entry<Long, Long> entry : m_deviceByNode.entrySet())
        {
            if (!baseline.containsKey(entry.getValue()))
                nodes.add(entry.getKey());
        }
        listDevices(overview, nodes);
    }

    /**
     * Hands the baseline nodes of the devices that are no longer in scope to the overview.
     */
    public void missingDeviceSynopsis(SystemOverview overview) throws SQLException, ReportException
    {
        listMissingDevices(overview::handleDeviceSynopsis);
    }

    protected void listMissingDevices(SynopsisSink overview) throws SQLException, ReportException
    {
        List<Long> nodes = new ArrayList<Long>();
        for (Map.Entry<Long, Long> entry : baselineNodes().entrySet())
        {
            if (!m_nodeByDevice.containsKey(entry.getKey()))
                nodes.add(entry.getValue());
        }
        listDevices(overview, nodes);
    }

    /**
     * Compares the nodes in scope with their baseline nodes: the counts of new, missing and same
     * devices, of the vulnerabilities by severity now and then, and of new, missing and same
     * services and their vulnerabilities.
     */
    public void baselineStatistics(IBaselineStatisticsHandler handler) throws SQLException, ReportException
    {
        Map<Long, Long> baseline = baselineNodes();
        int same = 0;
        for (Long device : m_nodeByDevice.keySet())
        {
            if (baseline.containsKey(device))
                same++;
        }
        int newNodes = m_nodeByDevice.size() - same;
        int[] now = severityCounts(m_deviceByNode.keySet());
        int[] then = severityCounts(baseline.values());
        Set<String> services = serviceKeys(m_deviceByNode.keySet(), m_deviceByNode);
        Map<Long, Long> baselineDevices = new HashMap<Long, Long>();
        for (Map.Entry<Long, Long> entry : baseline.entrySet())
            baselineDevices.put(entry.getValue(), entry.getKey());
        Set<String> baseServices = serviceKeys(baseline.values(), baselineDevices);
        int sameServices = 0;
        for (String service : services)
        {
            if (baseServices.contains(service))
                sameServices++;
        }
        int newVulns = Math.max(0, now[0] + now[1] + now[2] - then[0] - then[1] - then[2]);
        int missingVulns = Math.max(0, then[0] + then[1] + then[2] - now[0] - now[1] - now[2]);
        handler.handleBaselineStatistics(m_context, newNodes, baseline.size() - same, same, now[0], then[0], now[1], then[1],
            now[2], then[2], now[3], then[3], now[0], then[0], now[1], then[1], now[2], then[2], services.size() - sameServices,
            newVulns, baseServices.size() - sameServices, missingVulns, sameServices, Math.min(now[0] + now[1] + now[2],
                then[0] + then[1] + then[2]));
    }

    /**
     * @return the counts of the critical, severe and moderate vulnerabilities of the nodes, and
     *         their total risk score
     */
    protected int[] severityCounts(Collection<Long> nodeIDs) throws SQLException
    {
        int[] counts = new int[4];
        rows("SELECT COALESCE(SUM(vcnt_crit), 0), COALESCE(SUM(vcnt_sev), 0), COALESCE(SUM(vcnt_mod), 0),"
            + " CAST(COALESCE(SUM(riskscore), 0) AS INTEGER) FROM node_synopsis WHERE node_id = ANY (?)", rs -> {
                for (int i = 0; i < 4; i++)
                    counts[i] = rs.getInt(i + 1);
            }, longs(nodeIDs));
        return counts;
    }

    /**
     * @return the services of the nodes, each as its device, protocol and port
     */
    protected Set<String> serviceKeys(Collection<Long> nodeIDs, Map<Long, Long> deviceByNode) throws SQLException
    {
        Set<String> keys = new LinkedHashSet<String>();
        rows("SELECT node_id, ep_proto, ep_port FROM node_ep WHERE node_id = ANY (?)",
            rs -> keys.add(deviceByNode.get(rs.getLong(1)) + "/" + rs.getShort(2) + "/" + rs.getInt(3)), longs(nodeIDs));
        return keys;
    }

    /**
     * Hands each service of the nodes to the handler: the device, service, address, protocol,
     * port, the counts of its vulnerability findings, of the vulnerable ones and of those with an
     * exploit, its fingerprints and configuration.
     */
    protected void serviceListing(IServiceListingHandler handler, Collection<Long> nodeIDs) throws SQLException, ReportException
    {
        query("SELECT e.ep_id, e.node_id, st.svc_name, (SELECT HOST(a.addr_ip) FROM node_addr_ip a WHERE a.node_id = e.node_id"
            + " LIMIT 1), e.ep_proto, e.ep_port, COUNT(x.vuln_id), COUNT(x.vuln_id) FILTER (WHERE x.status IN " + VULNERABLE_CODES
            + "), COUNT(x.vuln_id) FILTER (WHERE x.status = 've') FROM node_ep e LEFT JOIN service_types st ON st.svc_id = e.svc_id"
            + " LEFT JOIN ep_tests x ON x.ep_id = e.ep_id WHERE e.node_id = ANY (?)"
            + " GROUP BY e.ep_id, e.node_id, st.svc_name, e.ep_proto, e.ep_port ORDER BY st.svc_name, 4, e.ep_port",
            rs -> handler.handleServiceListing(m_context, deviceOf(rs.getLong(2)), rs.getString(3), address(rs.getString(4)),
                (byte) rs.getShort(5), rs.getInt(6), rs.getInt(7), rs.getInt(8), rs.getInt(9), getServiceFPs(rs.getLong(1)),
                getServiceConfig(rs.getLong(1))), longs(nodeIDs));
    }

    public void serviceListing(IServiceListingHandler handler) throws SQLException, ReportException
    {
        serviceListing(handler, m_deviceByNode.keySet());
    }

    /**
     * Hands the services of the nodes in scope that their baseline nodes didn't have.
     */
    public void newServiceListing(IServiceListingHandler handler) throws SQLException, ReportException
    {
        serviceListing(handler, m_deviceByNode.keySet(), baselineNodes().values());
    }

    /**
     * Hands the services of the baseline nodes that the nodes in scope no longer have.
     */
    public void missingServiceListing(IServiceListingHandler handler) throws SQLException, ReportException
    {
        serviceListing(handler, baselineNodes().values(), m_deviceByNode.keySet());
    }

    private void serviceListing(IServiceListingHandler handler, Collection<Long> nodeIDs, Collection<Long> otherNodeIDs)
        throws SQLException, ReportException
    {
        Map<Long, Long> devices = new HashMap<Long, Long>();
        rows("SELECT node_id, dev_id FROM device_nodes WHERE node_id = ANY (?) OR node_id = ANY (?)",
            rs -> devices.put(rs.getLong(1), rs.getLong(2)), longs(nodeIDs), longs(otherNodeIDs));
        Set<String> others = serviceKeys(otherNodeIDs, devices);
        List<Long> nodes = new ArrayList<Long>();
        rows("SELECT DISTINCT node_id, ep_proto, ep_port FROM node_ep WHERE node_id = ANY (?)", rs -> {
            if (!others.contains(devices.get(rs.getLong(1)) + "/" + rs.getShort(2) + "/" + rs.getInt(3)) && !nodes.contains(rs.getLong(1)))
                nodes.add(rs.getLong(1));
        }, longs(nodeIDs));
        serviceListing(handler, nodes);
    }

    /**
     * Hands the users and groups that the scans found on the nodes in scope and their services to
     * the handlers, with their attributes.
     */
    public void userGroupListing(IUserListingHandler users, IGroupListingHandler groups) throws SQLException, ReportException
    {
        listUsersAndGroups(users::handleUserListing, groups::handleGroupListing);
    }

    /**
     * The user listings of both report kinds.
     */
    protected interface UserSink
    {
        void handle(ILegacyReportCreationContext context, long id, String service, IAddress<?> address, int userID, String name,
            String fullName, Map<String, String> attributes) throws ReportException;
    }

    /**
     * The group listings of both report kinds.
     */
    protected interface GroupSink
    {
        void handle(ILegacyReportCreationContext context, long id, String service, IAddress<?> address, int groupID, String name,
            Map<String, String> attributes) throws ReportException;
    }

    protected void listUsersAndGroups(UserSink users, GroupSink groups) throws SQLException, ReportException
    {
        query("SELECT u.user_id, u.node_id, u.node_uid, u.name, u.fullname, (SELECT HOST(a.addr_ip) FROM node_addr_ip a"
            + " WHERE a.node_id = u.node_id LIMIT 1) FROM node_user u WHERE u.node_id = ANY (?) ORDER BY u.node_id, u.name",
            rs -> users.handle(m_context, listingID(rs.getLong(2), deviceOf(rs.getLong(2))), null, address(rs.getString(6)), rs.getInt(3), rs.getString(4),
                rs.getString(5), attributes("node_user_attr", "user_id", rs.getLong(1))), nodes());
        query("SELECT g.group_id, g.node_id, g.node_gid, g.name, (SELECT HOST(a.addr_ip) FROM node_addr_ip a"
            + " WHERE a.node_id = g.node_id LIMIT 1) FROM node_group g WHERE g.node_id = ANY (?) ORDER BY g.node_id, g.name",
            rs -> groups.handle(m_context, listingID(rs.getLong(2), deviceOf(rs.getLong(2))), null, address(rs.getString(5)), rs.getInt(3),
                rs.getString(4), attributes("node_group_attr", "group_id", rs.getLong(1))), nodes());
    }

    /**
     * @return the attributes of the row of the table's owner
     */
    protected Map<String, String> attributes(String table, String idColumn, long id) throws SQLException
    {
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        rows("SELECT attr_name, attr_value FROM " + table + " WHERE " + idColumn + " = ? ORDER BY attr_name",
            rs -> attributes.put(rs.getString(1), rs.getString(2)), id);
        return attributes;
    }

    /**
     * Hands each file that the scans found on the nodes in scope to the handler: node, address,
     * name, whether a directory, size, type flags, whether hidden, and attributes.
     */
    public void fileSystemListing(IFileSystemListingHandler handler) throws SQLException, ReportException
    {
        listFiles(handler::handleFileListing);
    }

    /**
     * The file listings of both report kinds.
     */
    protected interface FileSink
    {
        void handle(ILegacyReportCreationContext context, long id, IAddress<?> address, String name, boolean directory, long size,
            int flags, boolean hidden, Map<String, String> attributes) throws ReportException;
    }

    protected void listFiles(FileSink handler) throws SQLException, ReportException
    {
        query("SELECT f.file_id, f.node_id, (SELECT HOST(a.addr_ip) FROM node_addr_ip a WHERE a.node_id = f.node_id LIMIT 1),"
            + " f.fname, f.ftype, f.fsize, f.fattrs FROM node_file f WHERE f.node_id = ANY (?) ORDER BY f.node_id, f.fname",
            rs -> handler.handle(m_context, listingID(rs.getLong(2), deviceOf(rs.getLong(2))), address(rs.getString(3)), rs.getString(4),
                "d".equalsIgnoreCase(rs.getString(5)), rs.getLong(6), rs.getInt(7), rs.getString(4).startsWith("."),
                attributes("node_file_attr", "file_id", rs.getLong(1))), nodes());
    }

    /**
     * Hands each web page that the scans found on the endpoints in scope to the handler: the
     * service, address, port, page, link type (1 direct, 2 found, 3 other), response code and path.
     */
    public void websiteListing(IWebsiteListingHandler handler) throws SQLException, ReportException
    {
        query("SELECT st.svc_name, (SELECT HOST(a.addr_ip) FROM node_addr_ip a WHERE a.node_id = e.node_id LIMIT 1), e.ep_port,"
            + " wp.web_id, wp.disc_link_type, wp.resp_code, wp.path FROM ep_webs x JOIN web_pages wp ON wp.web_id = x.web_id"
            + " JOIN node_ep e ON e.ep_id = x.ep_id LEFT JOIN service_types st ON st.svc_id = e.svc_id"
            + " WHERE e.node_id = ANY (?) ORDER BY 2, e.ep_port, wp.path", rs -> handler.handleWebsiteListing(m_context,
                rs.getString(1), address(rs.getString(2)), rs.getInt(3), rs.getInt(4), rs.getInt(5), rs.getInt(6),
                rs.getString(7)), nodes());
    }

    /**
     * Hands each policy rule result of the nodes in scope to the evaluation: node, address, rule,
     * policy, result and proof.
     */
    public void policyEvaluations(IPolicyEvalResultHandler handler) throws SQLException, ReportException
    {
        listPolicyEvaluations(handler::handlePolicyEvalResult);
    }

    /**
     * The policy evaluations of both report kinds.
     */
    protected interface PolicySink
    {
        void handle(ILegacyReportCreationContext context, long id, IAddress<?> address, int policyElementID, int policyID,
            int result, String proof) throws ReportException;
    }

    protected void listPolicyEvaluations(PolicySink handler) throws SQLException, ReportException
    {
        query("SELECT p.node_id, (SELECT HOST(a.addr_ip) FROM node_addr_ip a WHERE a.node_id = p.node_id LIMIT 1), p.pe_id,"
            + " pe.pol_id, p.status, p.proof FROM node_pol_eval p JOIN policy_element pe USING (pe_id) WHERE p.node_id = ANY (?)"
            + " ORDER BY p.node_id, pe.pol_id, p.pe_id", rs -> handler.handle(m_context, listingID(rs.getLong(1), deviceOf(rs.getLong(1))),
                address(rs.getString(2)), rs.getInt(3), rs.getInt(4), rs.getInt(5), rs.getString(6)), nodes());
    }

    /**
     * @return for each node in scope, the counts of its critical, severe and moderate
     *         vulnerabilities
     */
    protected Map<Long, int[]> severityTotals() throws SQLException
    {
        Map<Long, int[]> totals = new LinkedHashMap<Long, int[]>();
        rows("SELECT node_id, vcnt_crit, vcnt_sev, vcnt_mod FROM node_synopsis WHERE node_id = ANY (?)",
            rs -> totals.put(rs.getLong(1), new int[] { rs.getInt(2), rs.getInt(3), rs.getInt(4) }), nodes());
        return totals;
    }

    /**
     * Hands each node in scope to the PCI summary: address, names, operating system (-1 for none)
     * and its counts of vulnerabilities by severity.
     */
    public void pciDeviceSynopsis(PCIExecutiveSummary summary) throws SQLException, ReportException
    {
        listPCIDevices((context, address, names, osID, totals) -> summary.handlePCIDeviceSynopsis(context, address, names, osID,
            totals));
    }

    /**
     * The PCI device summaries of both report kinds.
     */
    protected interface PCISynopsisSink
    {
        void handle(ILegacyReportCreationContext context, IAddress<?> address, List<String> names, long osID, int[] totals)
            throws ReportException;
    }

    protected void listPCIDevices(PCISynopsisSink summary) throws SQLException, ReportException
    {
        Map<Long, int[]> totals = severityTotals();
        query("SELECT n.node_id, (SELECT HOST(a.addr_ip) FROM node_addr_ip a WHERE a.node_id = n.node_id LIMIT 1) AS addr,"
            + " COALESCE(s.os_id, -1) FROM nodes n LEFT JOIN node_synopsis s USING (node_id) WHERE n.node_id = ANY (?)"
            + " ORDER BY addr", rs -> {
                int[] total = totals.get(rs.getLong(1));
                summary.handle(m_context, address(rs.getString(2)),
                    new ArrayList<String>(java.util.Arrays.asList(getNodeNames(rs.getLong(1)))), rs.getLong(3),
                    total == null ? new int[3] : total);
            }, nodes());
    }

    /**
     * @return the condition that keeps the findings of vulnerabilities in the SANS top 20
     *         categories of the year
     */
    protected static String sansCondition()
    {
        return "EXISTS (SELECT 1 FROM vuln_tags vt JOIN vtag_defs t USING (vtag_id) WHERE vt.vuln_id = f.vuln_id"
            + " AND t.vtag_name LIKE ?)";
    }

    /**
     * Hands each node in scope to the SANS synopsis, with its count of findings in each of the
     * categories (vulnerability tags of the category's name and the year's suffix).
     */
    public void sansDeviceSynopsis(String[] categories, ISANSTop20DeviceSynopsisHandler handler, String yearSuffix)
        throws SQLException, ReportException
    {
        Map<Long, int[]> counts = new LinkedHashMap<Long, int[]>();
        for (Long node : m_deviceByNode.keySet())
            counts.put(node, new int[categories.length]);
        for (int i = 0; i < categories.length; i++)
        {
            int index = i;
            rows("SELECT f.node_id, COUNT(*) FROM (" + FINDINGS + ") f WHERE EXISTS (SELECT 1 FROM vuln_tags vt JOIN vtag_defs t"
                + " USING (vtag_id) WHERE vt.vuln_id = f.vuln_id AND t.vtag_name IN (?, ?)) GROUP BY f.node_id",
                rs -> counts.get(rs.getLong(1))[index] = rs.getInt(2), nodes(), nodes(), categories[i],
                categories[i] + yearSuffix);
        }
        query("SELECT n.node_id, (SELECT HOST(a.addr_ip) FROM node_addr_ip a WHERE a.node_id = n.node_id LIMIT 1) AS addr,"
            + " COALESCE(s.os_id, -1) FROM nodes n LEFT JOIN node_synopsis s USING (node_id) WHERE n.node_id = ANY (?)"
            + " ORDER BY addr", rs -> {
                IAddress<?> address = address(rs.getString(2));
                if (address instanceof IPAddress)
                    handler.handleDeviceSynopsis(m_context, (IPAddress) address,
                        new ArrayList<String>(java.util.Arrays.asList(getNodeNames(rs.getLong(1)))), rs.getLong(3), categories,
                        counts.get(rs.getLong(1)));
            }, nodes());
    }

    /**
     * Hands each finding in scope of a SANS top 20 vulnerability of the year to the listing.
     */
    public void sansReportCard(IVulnListingHandler handler, String yearSuffix) throws SQLException, ReportException
    {
        listSANSVulns(handler::handleVulnListing, yearSuffix);
    }

    protected void listSANSVulns(ListingSink handler, String yearSuffix) throws SQLException, ReportException
    {
        findings(nodes(), sansCondition(), BY_NODE, (rs, node, device, vuln, address, status) -> handler.handle(m_context, listingID(node, device), vuln,
            (short) rs.getInt("severity"), address, rs.getString("svc_name"), (byte) rs.getShort("ep_proto"),
            rs.getInt("ep_port"), status, proof(rs.getString("proof")), (byte) 0, yearSuffix), "%" + yearSuffix);
    }

    /**
     * Adds the count of findings and of devices with findings of each SANS top 20 category of the
     * year to the statistics.
     */
    public void sansStatistics(SANSTop20Statistics statistics, String yearSuffix) throws SQLException
    {
        rows("SELECT t.vtag_name, COUNT(*), COUNT(DISTINCT f.dev_id) FROM (" + FINDINGS + ") f JOIN vuln_tags vt"
            + " ON vt.vuln_id = f.vuln_id JOIN vtag_defs t ON t.vtag_id = vt.vtag_id WHERE t.vtag_name LIKE ? GROUP BY t.vtag_name",
            rs -> {
                String name = rs.getString(1);
                statistics.addStatistics(name.substring(0, name.length() - yearSuffix.length()), rs.getInt(2), rs.getInt(3));
            }, nodes(), nodes(), "%" + yearSuffix);
    }

    /**
     * The daily risk history of the assets: the asset, the day and its risk score that day.
     */
    protected static final String RISK_HISTORY = "asset_risk_history";

    /**
     * @return the last day up to the end that the risk history of the assets in scope holds,
     *         from the start, or null when it holds none
     */
    public Date getHistoryEndDate(Date start, Date end) throws SQLException
    {
        Date[] last = new Date[1];
        rows("SELECT MAX(history_date) FROM " + RISK_HISTORY + " WHERE asset_id = ANY (?) AND history_date BETWEEN ? AND ?",
            rs -> last[0] = rs.getDate(1), devices(), day(start), day(end));
        return last[0];
    }

    protected Array devices() throws SQLException
    {
        return longs(new LinkedHashSet<Long>(m_deviceByNode.values()));
    }

    protected static java.sql.Date day(Date date)
    {
        return new java.sql.Date(date.getTime());
    }

    /**
     * @return the asset count, total risk score and day of the assets in scope, each day from
     *         the start to the end
     */
    public RiskScrollableResults getAggregateAssetsHistory(Date start, Date end) throws SQLException
    {
        return riskHistory("SELECT CAST(COUNT(*) AS INTEGER), CAST(SUM(risk_score) AS REAL), history_date FROM " + RISK_HISTORY
            + " WHERE asset_id = ANY (?) AND history_date BETWEEN ? AND ? GROUP BY history_date ORDER BY history_date", devices(),
            day(start), day(end));
    }

    protected RiskScrollableResults riskHistory(String sql, Object... params) throws SQLException
    {
        PreparedStatement ps = m_conn.prepareStatement(sql);
        for (int i = 0; i < params.length; i++)
            ps.setObject(i + 1, params[i]);
        return new RiskScrollableResults(ps.executeQuery());
    }

    /**
     * A kind of collection of assets whose risk a trend shows: the SQL of the names of its
     * collections (coll_id, coll_name), of their members (coll_id, asset_id) and whether those
     * members are kept by day (member_day), so that a day counts the members of that day.
     */
    protected static final class AssetCollections
    {
        final String m_names;
        final String m_members;
        final boolean m_byDay;

        AssetCollections(String names, String members, boolean byDay)
        {
            m_names = names;
            m_members = members;
            m_byDay = byDay;
        }
    }

    protected static final AssetCollections ASSETS = new AssetCollections(
        "(SELECT dn.dev_id AS coll_id, COALESCE(MIN(nn.name), MIN(HOST(a.addr_ip))) AS coll_name FROM device_nodes dn"
            + " LEFT JOIN node_name nn ON nn.node_id = dn.node_id LEFT JOIN node_addr_ip a ON a.node_id = dn.node_id"
            + " GROUP BY dn.dev_id)", "(SELECT DISTINCT dev_id AS coll_id, dev_id AS asset_id FROM device_nodes)", false);
    protected static final AssetCollections SITES = new AssetCollections("(SELECT site_id AS coll_id, site_name AS coll_name FROM sites)",
        "(SELECT site_id AS coll_id, dev_id AS asset_id FROM site_devices)", false);
    protected static final AssetCollections ASSET_GROUPS = new AssetCollections(
        "(SELECT group_id AS coll_id, group_name AS coll_name FROM asset_groups)",
        "(SELECT group_id AS coll_id, asset_id FROM asset_group_assets)", false);
    protected static final AssetCollections ASSET_GROUPS_BY_DAY = new AssetCollections(ASSET_GROUPS.m_names,
        "(SELECT group_id AS coll_id, asset_id, membership_date AS member_day FROM asset_group_membership)", true);
    protected static final AssetCollections TAGS = new AssetCollections("(SELECT tag_id AS coll_id, tag_name AS coll_name FROM tags)",
        "(SELECT tag_id AS coll_id, asset_id FROM tag_assets)", false);
    protected static final AssetCollections TAGS_BY_DAY = new AssetCollections(TAGS.m_names,
        "(SELECT tag_id AS coll_id, asset_id, membership_date AS member_day FROM tag_membership)", true);

    /**
     * @return the SQL that joins the members of the collections to the risk history (h) of the
     *         assets in scope (the first parameter)
     */
    protected static String riskOfMembers(AssetCollections collections, String members, String history)
    {
        return collections.m_members + " " + members + " JOIN " + RISK_HISTORY + " " + history + " ON " + history + ".asset_id = "
            + members + ".asset_id" + (collections.m_byDay ? " AND " + members + ".member_day = " + history + ".history_date" : "")
            + " WHERE " + history + ".asset_id = ANY (?)";
    }

    /**
     * @return the daily asset count, risk score, name and ID of the collections whose assets in
     *         scope had the highest risk on the end day, at most the count of them, from the start
     *         to the end, by collection and day
     */
    protected RiskScrollableResults highestRiskHistory(AssetCollections collections, Date start, Date end, int count)
        throws SQLException
    {
        return riskHistory("SELECT CAST(COUNT(*) AS INTEGER), CAST(SUM(h.risk_score) AS REAL), h.history_date, c.coll_name,"
            + " CAST(c.coll_id AS BIGINT) FROM " + collections.m_names + " c, " + riskOfMembers(collections, "m", "h")
            + " AND m.coll_id = c.coll_id AND h.history_date BETWEEN ? AND ? AND c.coll_id IN (SELECT m2.coll_id FROM "
            + riskOfMembers(collections, "m2", "h2") + " AND h2.history_date = ? GROUP BY m2.coll_id"
            + " ORDER BY SUM(h2.risk_score) DESC LIMIT ?) GROUP BY h.history_date, c.coll_name, c.coll_id"
            + " ORDER BY c.coll_id, h.history_date", devices(), day(start), day(end), devices(), day(end), count);
    }

    /**
     * @return the collection whose assets in scope gained the most risk from the start day to
     *         the end day, with its asset count on the end day, or an empty RiskData
     */
    protected RiskData highestRiskDelta(AssetCollections collections, Date start, Date end) throws SQLException
    {
        RiskData[] data = { new RiskData() };
        rows("SELECT CAST(COUNT(*) FILTER (WHERE h.history_date = ?) AS INTEGER),"
            + " CAST(SUM(CASE WHEN h.history_date = ? THEN h.risk_score ELSE -h.risk_score END) AS REAL), c.coll_name, c.coll_id"
            + " FROM " + collections.m_names + " c, " + riskOfMembers(collections, "m", "h")
            + " AND m.coll_id = c.coll_id AND h.history_date IN (?, ?) GROUP BY c.coll_name, c.coll_id ORDER BY 2 DESC LIMIT 1",
            rs -> data[0] = new RiskData(rs.getInt(1), rs.getFloat(2), end, rs.getString(3), rs.getLong(4)), day(end), day(end),
            devices(), day(start), day(end));
        return data[0];
    }

    public RiskData getHighestRiskAssetDelta(Date start, Date end) throws SQLException
    {
        return highestRiskDelta(ASSETS, start, end);
    }

    public RiskData getHighestRiskSiteDelta(Date start, Date end) throws SQLException
    {
        return highestRiskDelta(SITES, start, end);
    }

    public RiskData getHighestRiskAssetGroupDelta(Date start, Date end) throws SQLException
    {
        return highestRiskDelta(ASSET_GROUPS, start, end);
    }

    public RiskData getHighestRiskTagDelta(Date start, Date end) throws SQLException
    {
        return highestRiskDelta(TAGS, start, end);
    }

    public RiskScrollableResults getHighestRiskAssetsHistory(Date start, Date end, int count) throws SQLException
    {
        return highestRiskHistory(ASSETS, start, end, count);
    }

    public RiskScrollableResults getHighestRiskSitesHistory(Date start, Date end, int count) throws SQLException
    {
        return highestRiskHistory(SITES, start, end, count);
    }

    public RiskScrollableResults getHighestRiskAssetGroupsHistory(Date start, Date end, int count) throws SQLException
    {
        return highestRiskHistory(ASSET_GROUPS, start, end, count);
    }

    public RiskScrollableResults getHighestRiskTagsHistory(Date start, Date end, int count) throws SQLException
    {
        return highestRiskHistory(TAGS, start, end, count);
    }

    /**
     * @return the risk history of the asset groups, each day counting the members the group had
     *         that day
     */
    public RiskScrollableResults getAssetGroupMembershipHistory(Date start, Date end, int count) throws SQLException
    {
        return highestRiskHistory(ASSET_GROUPS_BY_DAY, start, end, count);
    }

    /**
     * @return the risk history of the asset groups, each day counting the members the group has
     *         now
     */
    public RiskScrollableResults getCurrentAssetGroupMembershipHistory(Date start, Date end, int count) throws SQLException
    {
        return highestRiskHistory(ASSET_GROUPS, start, end, count);
    }

    public RiskScrollableResults getTagMembershipHistory(Date start, Date end, int count) throws SQLException
    {
        return highestRiskHistory(TAGS_BY_DAY, start, end, count);
    }

    public RiskScrollableResults getCurrentTagMembershipHistory(Date start, Date end, int count) throws SQLException
    {
        return highestRiskHistory(TAGS, start, end, count);
    }
}
