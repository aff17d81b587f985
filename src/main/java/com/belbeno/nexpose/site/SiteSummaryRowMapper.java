/*
 * Maps one JDBC result row to a SiteSummary by reading eight named columns: the counts as ints,
 * the risk score as a double and the PCI status as a string.
 */
package com.belbeno.nexpose.site;

import com.belbeno.spring.jdbc.mapper.BaseRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;

public class SiteSummaryRowMapper extends BaseRowMapper<SiteSummary>
{
    @Override
    protected SiteSummary processRow(ResultSet rs) throws SQLException
    {
        SiteSummary ss = new SiteSummary();
        ss.setExploitsCount(rs.getInt("exploits_count"));
        ss.setMetasploitExploitsCount(rs.getInt("metasploit_exploits_count"));
        ss.setMalwareKitsCount(rs.getInt("malware_kits_count"));
        // The risk score column is named riskscore, with no underscore, unlike the other columns;
        // per JDBC, an SQL NULL here reads as 0.0, as the counts read as 0.
        ss.setRiskScore(rs.getDouble("riskscore"));
        ss.setPciStatus(rs.getString("pci_status"));
        ss.setVulnInstanceCount(rs.getInt("total_vuln_instance"));
        ss.setVulnerabilitiesWithMalwareKitsCount(rs.getInt("vulnerabilities_with_malware_kits_count"));
        ss.setVulnerabilitiesWithExploitsCount(rs.getInt("vulnerabilities_with_exploits_count"));
        return ss;
    }
}
