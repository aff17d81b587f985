package com.belbeno.nexpose.assets;

import com.google.common.base.Strings;
import com.belbeno.assessment.policy.PolicySummary;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nex.nsc.asset.os.OperatingSystemID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.nexpose.node.Node;
import com.belbeno.spring.jdbc.mapper.SortablePaginatedRowMapper;
import com.belbeno.spring.jdbc.mapper.column.ColumnMapping;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Objects;

/**
 * Maps one query row to an Asset. Optional columns are read through the getX helpers, and a null
 * result is treated as the column being absent.
 */
public class AssetRowMapper extends SortablePaginatedRowMapper<Asset> {
    /**
     * The ID of the silo to which the assets belong.
     */
    private final SiloID m_siloID;

    /**
     * The list of columns that must exist in order to create a {@link PolicySummary}.
     */
    private static String[] ms_requiredPolicySummaryColumns = {"scope", "benchmark_name", "benchmark_version", "policy_name",
        "title", "passed_rules_count", "failed_rules_count", "na_rules_count"};

    /**
     * Create an instance that has the built in column mapping.
     *
     * @param siloID The ID of the silo that this asset belongs to. This will only consume the value of
     *         this parameter if it is a silo benchmark otherwise it will be ignored.
     */
    public AssetRowMapper(final SiloID siloID) {
        // Several external names can resolve to the same result column. For example, primary_ip,
        // addr_ip and assetIP all map to dev_ip.
        super(new ColumnMapping[]{
            map("primary_ip").to("dev_ip"),
            map("addr_ip").to("dev_ip"),
            map("assetIP").to("dev_ip"),
            map("primary_name").to("dev_name"),
            map("name").to("dev_name"),
            map("os_desc").to("os_desc"),
            map("expl_cnt").to("expl_cnt"),
            map("mal_cnt").to("mal_cnt"),
            map("riskscore").to("riskscore"),
            map("vuln_count").to("vuln_count"),
            map("policy_compliance_result").to("policy_compliance_result"),
            map("policy_compliance").to("policy_compliance"),
            map("end_time").to("scan_end_time"),
            map("dev_id").to("dev_id"),
            map("product").to("product"),
            map("sources").to("sources"),
            map("site_name").to("site_name"),
            map("assessment_status").to("assessment_status"),
            map("ep_port").to("port")
        });
        // The silo is required even though only silo-scoped policy benchmarks use it.
        m_siloID = Objects.requireNonNull(siloID, "The silo ID parameter cannot be null");
    }

    @Override
    public Asset processRow(ResultSet rs) throws SQLException {
        // dev_id, os_id and riskscore are read directly, so every query using this mapper must
        // supply them.
        final Asset asset = new Asset(new AssetID(rs.getLong("dev_id")));
        asset.setAssetOSID(new OperatingSystemID(rs.getLong("os_id")));
        asset.setRiskScore(rs.getFloat("riskscore"));

        // the original risk score is optional
        final Float originalRiskScore = getFloat(rs, "raw_riskscore");
        if (originalRiskScore != null) {
            asset.setOriginalRiskScore(originalRiskScore);
        }

        // Some queries do not include exploit or malware count, so assume they are 0.
        final Integer exploitCnt = getInt(rs, "expl_cnt");
        asset.setExploitCount(exploitCnt == null ? 0 : exploitCnt);

        final Integer malwareCnt = getInt(rs, "mal_cnt");
        asset.setMalwareCount(malwareCnt == null ? 0 : malwareCnt);

        // Use 'vuln_count' if present, otherwise add up vcnt_mod, vcnt_sev and vcnt_crit.
        // If neither is in the query then don't set any value
        final Integer vulnCount = getInt(rs, "vuln_count");
        if (vulnCount != null) {
            asset.setVulnCount(vulnCount);
        } else {
            final Integer vcntMods = getInt(rs, "vcnt_mod");
            final Integer vcntSevs = getInt(rs, "vcnt_sev");
            final Integer vcntCrits = getInt(rs, "vcnt_crit");
            // The sum is set only when all three counts are present, e.g. 2 + 5 + 1 gives 8. With
            // any one missing, no vulnerability count is set.
            if (vcntMods != null && vcntSevs != null && vcntCrits != null) {
                asset.setVulnCount(rs.getInt("vcnt_mod") + rs.getInt("vcnt_sev") + rs.getInt("vcnt_crit"));
            }
        }

        Integer port = getInt(rs, "port");
        if (port != null) {
            asset.setPort(port);
        }

        asset.setProductName(getString(rs, "product"));

        //need to handle potential null scan_id value
        final Long scanID = getLong(rs, "scan_id");
        if (scanID != null) {
            asset.setScanID(new ScanID(scanID));
        }

        asset.setAssetOSName(getString(rs, "os_desc"));

        // A null or empty IP leaves the asset's IP unset.
        String assetIP = rs.getString("dev_ip");
        if (!Strings.isNullOrEmpty(assetIP)) {
            asset.setAssetIP(assetIP);
        }

        // Primary name has precedence over name
        String name = getString(rs, "display_primary_name");
        // display_primary_name wins when present; otherwise dev_name is used.
        asset.setAssetName(name == null ? rs.getString("dev_name") : name);

        asset.setMacAddr(getString(rs, "addr_mac"));

        asset.setLastScanDate(getTimeStamp(rs, "scan_end_time"));

        // Fall back through the available risk factor columns until one is set.
        asset.setRiskFactor(getFloat(rs, "riskfactor"));
        // The fallback order is riskfactor, then riskfactor_from_site_devices, then
        // riskfactor_from_site.
        if (asset.getRiskFactor() == null) {
            asset.setRiskFactor(getFloat(rs, "riskfactor_from_site_devices"));
        }
        if (asset.getRiskFactor() == null) {
            asset.setRiskFactor(getFloat(rs, "riskfactor_from_site"));
        }

        asset.setAssetCPEName(getString(rs, "asset_cpe_name"));

        final PolicySummary policySummary = extractPolicySummary(rs);
        if (policySummary != null) {
            // A node is built only when the policy columns exist. Then node_id and scan_id are
            // read directly, and JDBC yields 0 for a SQL NULL long.
            final Date scanDate = rs.getDate("scan_end_time");
            final NodeID nodeID = new NodeID(rs.getLong("node_id"));
            final Node node = new Node(nodeID);
            node.setScanEnd(scanDate);
            node.setScanID(new ScanID(rs.getLong("scan_id")));
            node.addPolicyID(policySummary.getPolicyID());
            asset.addNode(node);

            policySummary.addNodeID(nodeID);
            policySummary.setDate(scanDate);
            asset.addPolicySummary(policySummary);
        }

        Integer hostTypeID = getInt(rs, "host_type_id");
        if (hostTypeID != null) {
            asset.setHostTypeFromID(hostTypeID);
        }

        // JDBC getBoolean returns false for SQL NULL, so a missing status counts as not assessed.
        Boolean assessed = rs.getBoolean("assessment_status");
        asset.setAssessed(assessed);

        return asset;
    }

    /**
     * Extract the {@link PolicySummary} from the result set. This will be determined by whether all the required
     * fields are present. The method determines whether a <code>null</code> value is returned or a non-null value.
     *
     * @param rs The result set that has the asset as the current row.
     * @return Either a non-null {@link PolicySummary} instance or <code>null</code> in the case where there is not
     * enough information to create one.
     * @throws SQLException Thrown if there is a problem retrieving values from the result set.
     */
    private PolicySummary extractPolicySummary(final ResultSet rs) throws SQLException {
        // All eight policy columns must be in the result set; one missing column means no summary
        // is built.
        if (m_resultSetColumns.containsAll(Arrays.asList(ms_requiredPolicySummaryColumns))) {
            final MultiTenancyScope scope = MultiTenancyScope.getMultiTenancyScope(rs.getString("scope"));
            // A GLOBAL scope gives a benchmark ID with no silo. Any other scope uses this mapper's
            // silo.
            final SiloID siloID = (MultiTenancyScope.GLOBAL.equals(scope)) ? null : m_siloID;
            final PolicyBenchmarkID benchmarkID = new PolicyBenchmarkID(rs.getString("benchmark_name").trim(),
                rs.getString("benchmark_version").trim(), siloID);
            final PolicyID policyID = new PolicyID(benchmarkID, rs.getString("policy_name"));
            final PolicySummary policySummary = new PolicySummary(policyID, rs.getString("title"));
            policySummary.setRulesPassedCount(rs.getInt("passed_rules_count"));
            policySummary.setRulesFailedCount(rs.getInt("failed_rules_count"));
            policySummary.setRulesNACount(rs.getInt("na_rules_count"));

            // A rule compliant or not applicable host is considered a pass
            if (policySummary.isRuleCompliant() || policySummary.isNotApplicable()) {
                policySummary.incrementAssetPassCount();
            } else {
                policySummary.incrementAssetFailCount();
            }
            return policySummary;
        }
        return null;
    }
}
