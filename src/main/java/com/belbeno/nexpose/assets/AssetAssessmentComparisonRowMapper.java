/*
 * Turns the first two rows of a query into dated AssessmentSnapshots and pairs them in an
 * AssessmentSummaryComparison. Each row becomes an AssetAssessment holding the vulnerability
 * counts and the risk score. For mobile hosts, the IP comes from MobileDeviceUtil instead of the
 * asset_ip column.
 */
package com.belbeno.nexpose.assets;

import com.belbeno.fingerprint.HostType;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nexpose.assessments.AssessmentSnapshot;
import com.belbeno.nexpose.assessments.AssessmentSummaryComparison;
import com.belbeno.nexpose.mobile.MobileDeviceUtil;
import com.belbeno.spring.jdbc.mapper.BaseRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

public class AssetAssessmentComparisonRowMapper implements ResultSetExtractor<AssessmentSummaryComparison> {

    @Override
    public AssessmentSummaryComparison extractData(ResultSet rs) throws SQLException, DataAccessException {
        BaseRowMapper<AssessmentSnapshot> rowMapper = new BaseRowMapper<AssessmentSnapshot>() {
            @Override
            protected AssessmentSnapshot processRow(ResultSet rs) throws SQLException {
                // getInt returns 0 for SQL NULL, so a missing host type is looked up as id 0.
                final Integer hostType = rs.getInt("host_type_id");
                String assetIP = getString(rs, "asset_ip");
                if (hostType != null && HostType.fromId(hostType) == HostType.MOBILE) {
                    assetIP = MobileDeviceUtil.getMobileDeviceIP();
                }
                AssetAssessment assessment = new AssetAssessment(new AssetID(rs.getLong("asset_id")),
                        getString(rs, "asset_name"),
                        assetIP);

                assessment.setVulnerabilities(getLong(rs, "vulnerabilities"));
                assessment.setCriticalVulnerabilities(getLong(rs, "critical_vulnerabilities"));
                assessment.setSevereVulnerabilities(getLong(rs, "severe_vulnerabilities"));
                assessment.setModerateVulnerabilities(getLong(rs, "moderate_vulnerabilities"));
                assessment.setRiskScore(getDouble(rs, "risk_score"));

                return new AssessmentSnapshot(rs.getDate("day"), assessment);
            }
        };

        // With no rows both snapshots stay null, and with one row only snapshotA is set. Rows
        // after the second are never read.
        AssessmentSnapshot snapshotA = null;
        AssessmentSnapshot snapshotB = null;
        if (rs.next()) {
            snapshotA = rowMapper.mapRow(rs, 0);
        }
        if (rs.next()) {
            snapshotB = rowMapper.mapRow(rs, 1);
        }

        // The second row read is passed as the first argument and the first row read as the
        // second.
        return new AssessmentSummaryComparison(snapshotB, snapshotA);
    }

}
