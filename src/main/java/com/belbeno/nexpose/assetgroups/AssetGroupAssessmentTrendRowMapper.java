/*
 * Groups dated assessment rows by asset group into one trend per group. The anonymous row mapper
 * finds or creates the group's trend by group ID, builds a summary from the row's figures, and
 * appends it with the row's day. extractData drives the mapper over every row and returns the
 * collected trends.
 */
package com.belbeno.nexpose.assetgroups;

import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nexpose.assessments.AssessmentSummary;
import com.belbeno.spring.jdbc.mapper.BaseRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

public class AssetGroupAssessmentTrendRowMapper implements ResultSetExtractor<Collection<AssetGroupAssessmentTrend>> {
	public static final String DEFAULT_SORT_COLUMN = "vulnerabilities";
	private static Map<String,String> ms_columnMappings = new HashMap<>();
	static {
		ms_columnMappings.put("siteID", "site_id");
		ms_columnMappings.put("name", "name");
		ms_columnMappings.put("vulnerabilities", "vulnerabilities");
		ms_columnMappings.put("criticalVulnerabilities", "critical_vulnerabilities");
		ms_columnMappings.put("severeVulnerabilities", "severe_vulnerabilities");
		ms_columnMappings.put("moderateVulnerabilities", "moderate_vulnerabilities");
		ms_columnMappings.put("assets", "assets");
		ms_columnMappings.put("riskScore", "risk_score");
	};
	
	/**
	 * An unknown or null field name falls back to the vulnerabilities column.
	 */
	public String getColumnName (String column) {
    	return ms_columnMappings.containsKey(column) ? ms_columnMappings.get(column) : ms_columnMappings.get(DEFAULT_SORT_COLUMN);
    }
	
	@Override
	public Collection<AssetGroupAssessmentTrend> extractData(ResultSet rs) throws SQLException, DataAccessException {
		// A HashMap keeps no order, so the trends come back in no set group order. Lookup with a
		// freshly built ID relies on the equals and hashCode of AssetGroupID.
		Map<AssetGroupID,AssetGroupAssessmentTrend> trends = new HashMap<>();
		BaseRowMapper<Void> rowMapper = new BaseRowMapper<Void>() {
			@Override
			protected Void processRow(ResultSet rs) throws SQLException {
				AssetGroupAssessmentTrend summary = null;
				AssetGroupID groupID = new AssetGroupID(rs.getInt("group_id"));
				if (trends.containsKey(groupID)) {
					summary = trends.get(groupID);
				} else {
					// The name comes from the first row seen for a group; the names on later rows
					// of that group are ignored.
					summary = new AssetGroupAssessmentTrend(new AssetGroupID(rs.getInt("group_id")), getString(rs, "name"));
					trends.put(groupID, summary);
				}
				
				AssessmentSummary assessment = new AssessmentSummary();
				assessment.setVulnerabilities(getLong(rs, "vulnerabilities"));
				assessment.setCriticalVulnerabilities(getLong(rs, "critical_vulnerabilities"));
				assessment.setSevereVulnerabilities(getLong(rs, "severe_vulnerabilities"));
				assessment.setModerateVulnerabilities(getLong(rs, "moderate_vulnerabilities"));
				assessment.setAssets(getLong(rs, "assets"));
				assessment.setRiskScore(getDouble(rs, "risk_score"));
				assessment.setAverageRiskScore(getDouble(rs, "average_risk_score"));
				// Snapshots are appended in row arrival order, so the query's ordering decides the
				// time order within each trend.
				summary.addAssessment(rs.getDate("day"), assessment);
				return null;
			}
		};
		int row = 0;
		// The mapper returns null and works only by filling the trends map; the counter just
		// supplies each row's index.
		while (rs.next()) { rowMapper.mapRow(rs, row++); }
		return trends.values();
	}
}
