/*
 * Maps one result row to a group assessment and translates public sort field names into SQL column
 * names. The repository uses one instance for both jobs: getColumnName supplies the sort column,
 * and processRow reads each returned row. The average risk score is not read here, so it stays
 * null.
 */
package com.belbeno.nexpose.assetgroups;

import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.spring.jdbc.mapper.BaseRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class AssetGroupAssessmentRowMapper extends BaseRowMapper<AssetGroupAssessment> {
	public static final String DEFAULT_SORT_COLUMN = "vulnerabilities";
	/**
	 * Only values from this map can reach the sort text, because getColumnName never returns the
	 * caller's string itself.
	 */
	private static Map<String,String> ms_columnMappings = new HashMap<>();
	static {
		ms_columnMappings.put("groupID", "group_id");
		ms_columnMappings.put("name", "name");
		ms_columnMappings.put("vulnerabilities", "vulnerabilities");
		ms_columnMappings.put("criticalVulnerabilities", "critical_vulnerabilities");
		ms_columnMappings.put("severeVulnerabilities", "severe_vulnerabilities");
		ms_columnMappings.put("moderateVulnerabilities", "moderate_vulnerabilities");
		ms_columnMappings.put("assets", "assets");
		ms_columnMappings.put("riskScore", "risk_score");
	};
	
	public String getColumnName (String column) {
    	// An unknown or null field name falls back to the vulnerabilities column; for example
    	// "foo" gives "vulnerabilities" and "riskScore" gives "risk_score".
    	return ms_columnMappings.containsKey(column) ? ms_columnMappings.get(column) : ms_columnMappings.get(DEFAULT_SORT_COLUMN);
    }

	@Override
	protected AssetGroupAssessment processRow(ResultSet rs) throws SQLException {
		AssetGroupAssessment summary = new AssetGroupAssessment(new AssetGroupID(rs.getInt("group_id")), getString(rs, "name"));
		summary.setVulnerabilities(getLong(rs, "vulnerabilities"));
		summary.setCriticalVulnerabilities(getLong(rs, "critical_vulnerabilities"));
		summary.setSevereVulnerabilities(getLong(rs, "severe_vulnerabilities"));
		summary.setModerateVulnerabilities(getLong(rs, "moderate_vulnerabilities"));
		summary.setAssets(getLong(rs, "assets"));
		summary.setRiskScore(getDouble(rs, "risk_score"));
		return summary;
	}
}
