/*
 * Builds a PolicyCheckResultSummary from each result row. Required columns give the result ID,
 * status, proof and node. Nullable columns give endpoint, port, site and IP. Scan ID, rule scope
 * and rule ID are read only when the query selected those columns, so one mapper serves queries
 * with different select lists.
 */
package com.belbeno.nexpose.policy;

import com.belbeno.nex.domain.policy.type.PolicyCheckResultType;
import com.belbeno.nex.nsc.asset.endpoint.EndpointID;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.spring.jdbc.mapper.BaseRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This is the row mapper for the various result queries
 */
public class PolicyCheckResultRowMapper extends BaseRowMapper<PolicyCheckResultSummary>
{

    /** default constructor */
    public PolicyCheckResultRowMapper()
    {
    }

    /**
     * {@inheritDoc}
     * @see com.belbeno.spring.jdbc.mapper.BaseRowMapper#processRow(java.sql.ResultSet)
     */
    @Override
    protected PolicyCheckResultSummary processRow(ResultSet resultSet) throws SQLException
    {
        long resultID = resultSet.getLong("result_id");
        // If the status byte yields a null type, or result_id is -1 with a type other than N/A,
        // the summary constructor throws.
        PolicyCheckResultType resultType = PolicyCheckResultType.fromPolicyCheckResultStatus(resultSet.getByte("status"));
        String proof = resultSet.getString("proof");
        NodeID nodeID = new NodeID(resultSet.getLong("node_id"));

        long endpoint = resultSet.getLong("ep_id");
        EndpointID endpointID = null;
        // An ep_id of 0, which JDBC getLong also returns for SQL NULL, means no endpoint.
        if (endpoint > 0)
        {
            endpointID = new EndpointID(endpoint);
        }

        Integer endpointPort = getInt(resultSet, "ep_port");
        // Missing or non-positive ports become -1, the summary's no-port value. For example,
        // ep_port 0 becomes -1, while 22 stays 22.
        if (endpointPort == null || endpointPort.intValue() < 1)
        {
            endpointPort = -1;
        }

        Integer siteID = getInt(resultSet, "site_id");
        SiteID site = null;
        if (siteID != null)
        {
            site = new SiteID(siteID);
        }
        String siteName = getString(resultSet, "site_name");
        String ipAddress = getString(resultSet, "ip_address");

        PolicyCheckResultSummary toReturn = new PolicyCheckResultSummary(resultType, proof, nodeID, endpointID, endpointPort.intValue(), site, siteName, ipAddress, resultID);

        // Reading an absent column would raise SQLException, so each optional column is checked
        // against the base mapper's column set first.
        if (m_resultSetColumns.contains("scan_id"))
        {
            long scanID = resultSet.getLong("scan_id");
            toReturn.setScanID(new ScanID(scanID));
        }

        // Add rule multi-tenancy scope to the result
        if (m_resultSetColumns.contains("rule_scope"))
        {
            MultiTenancyScope ruleScope = MultiTenancyScope.getMultiTenancyScope(resultSet.getString("rule_scope"));
            toReturn.setRuleScope(ruleScope);
        }

        // Add rule ID to the result
        if (m_resultSetColumns.contains("rule_id"))
        {
            // getLong turns a NULL rule_id into 0, the same value an unset summary field holds.
            long ruleID = resultSet.getLong("rule_id");
            toReturn.setRuleID(ruleID);
        }

        return toReturn;
    }
}
