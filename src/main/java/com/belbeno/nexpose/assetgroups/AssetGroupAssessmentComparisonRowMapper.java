/*
 * Turns a result set of dated asset-group assessment rows into a comparison of two snapshots. The
 * anonymous row mapper reads one row into a group assessment and wraps it with the row's day. The
 * extractor reads at most two rows and ignores any later ones.
 */
package com.belbeno.nexpose.assetgroups;

import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nexpose.assessments.AssessmentSnapshot;
import com.belbeno.nexpose.assessments.AssessmentSummaryComparison;
import com.belbeno.spring.jdbc.mapper.BaseRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

public class AssetGroupAssessmentComparisonRowMapper implements ResultSetExtractor<AssessmentSummaryComparison> {

	@Override
	public AssessmentSummaryComparison extractData(ResultSet rs) throws SQLException, DataAccessException {
		AssessmentSnapshot latest = null;
		AssessmentSnapshot previous = null;
		BaseRowMapper<AssessmentSnapshot> rowMapper = new BaseRowMapper<AssessmentSnapshot>() {
			@Override
			protected AssessmentSnapshot processRow(ResultSet rs) throws SQLException {
				AssetGroupAssessment summary = new AssetGroupAssessment(new AssetGroupID(rs.getInt("group_id")), getString(rs, "name"));
				summary.setVulnerabilities(getLong(rs, "vulnerabilities"));
				summary.setCriticalVulnerabilities(getLong(rs, "critical_vulnerabilities"));
				summary.setSevereVulnerabilities(getLong(rs, "severe_vulnerabilities"));
				summary.setModerateVulnerabilities(getLong(rs, "moderate_vulnerabilities"));
				summary.setAssets(getLong(rs, "assets"));
				summary.setRiskScore(getDouble(rs, "risk_score"));
				summary.setAverageRiskScore(getDouble(rs, "average_risk_score"));
				return new AssessmentSnapshot(rs.getDate("day"),summary);
			}
		};
		
		int row = 0;
		// Roles come only from row order: the first row becomes latest and the second becomes
		// previous. With no rows both snapshots stay null; with one row only previous stays null.
		if (rs.next()) { latest = rowMapper.mapRow(rs, row++); }
        if (rs.next()) { previous = rowMapper.mapRow(rs, row++); }
		return new AssessmentSummaryComparison(previous, latest);
	}
}
