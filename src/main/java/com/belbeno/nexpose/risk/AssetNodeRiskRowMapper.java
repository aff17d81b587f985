/*
 * Builds an AssetNodeRisk from one row and replaces SQL NULLs with defaults: a missing
 * vulnerability count becomes 0, a missing criticality or device-class weight becomes 1.0f, and a
 * missing node_id becomes a null NodeID.
 */
package com.belbeno.nexpose.risk;

import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.spring.jdbc.mapper.BaseRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;

public class AssetNodeRiskRowMapper extends BaseRowMapper<AssetNodeRisk> {

	@Override
	protected AssetNodeRisk processRow(final ResultSet rs) throws SQLException {
		// Kept boxed so that NULL can be told apart from zero. For example, a row with vcnt_sev
		// NULL and vcnt_crit 3 gives severe 0 and critical 3.
		final Integer moderateVulnerabilities = getInt(rs, "vcnt_mod");
		final Integer severeVulnerabilities = getInt(rs, "vcnt_sev");
		final Integer criticalVulnerabilities = getInt(rs, "vcnt_crit");

		final Float criticalityWeight = getFloat(rs, "riskfactor");
		final Float devClassRiskWeight = getFloat(rs, "device_class_riskfactor");

		final Long nodeID = getLong(rs, "node_id");

		return new AssetNodeRisk(
				new AssetID(getLong(rs, "dev_id")),
				nodeID == null ? null : new NodeID(nodeID),
				moderateVulnerabilities != null ? moderateVulnerabilities : 0,
				severeVulnerabilities != null ? severeVulnerabilities : 0,
				criticalVulnerabilities != null ? criticalVulnerabilities : 0,
				getFloat(rs, "riskscore"),
				criticalityWeight == null ? 1.0f : criticalityWeight,
				devClassRiskWeight == null ? 1.0f : devClassRiskWeight);
	}
}
