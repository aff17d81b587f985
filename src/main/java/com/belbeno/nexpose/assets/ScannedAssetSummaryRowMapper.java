package com.belbeno.nexpose.assets;

import com.belbeno.spring.jdbc.mapper.SortablePaginatedRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Row mapper for a scanned asset summary (like a node or whatever).
 *
 */
public class ScannedAssetSummaryRowMapper extends SortablePaginatedRowMapper<ScannedAssetSummary> {
    public static final String DEFAULT_SORT_COLUMN ="completed";
	public static final String DEFAULT_SORT_PREFERENCE =DEFAULT_SORT_COLUMN+":DESC";
	/**
	 * This tag marks an id as a database node id, and ScannedAssetSummary.getNodeID parses the id
	 * back only for this tag.
	 */
	public static final String NODE_DATABASE_IDENTIFIER = "database";

	/**
	 * Constructor
	 */
	public ScannedAssetSummaryRowMapper(){
		// Property names here follow the ScannedAssetSummary getters, such as hostName and
		// vulnerabilityCount. "completed" sorts on scan_end even though the summary exposes no
		// completed value.
		super(
			map("scanID").to("scan_id"),
			map("nodeID").to("node_id"),
			map("ipAddress").to("ip"),
			map("hostName").to("hostname"),
			map("operatingSystem").to("os_desc"),
			map("vulnerabilityCount").to("vuln_count"),
			map("completed").to("scan_end"),
			map("duration").to("duration"),
			map("scanStatus").to("scan_status"),
            map("scanEngineName").to("engine_name")
		);
	}

	/**
	 * Row mapping processor, from Result Set to Scan Asset Summary data object
	 * @param rs Result set to process
	 * @return A Scan Asset Summary data object based on a database row
	 * @throws SQLException
	 */
	@Override
	@SuppressWarnings("NonJREEmulationClassesInClientCode")
	protected ScannedAssetSummary processRow(ResultSet rs) throws SQLException {
		// node_id is passed as a string and tagged with NODE_DATABASE_IDENTIFIER, so getNodeID can
		// turn it back into a number. dev_id becomes the asset ID, and a NULL duration is read as
		// 0.
		return new ScannedAssetSummary(
				getString(rs, "node_id"),
                NODE_DATABASE_IDENTIFIER,
				getString(rs, "dev_id"),
				getString(rs, "ip"),
				getString(rs, "hostname"),
				getString(rs, "os_desc"),
				getInt(rs, "vuln_count"),
				rs.getLong("duration"),
				getString(rs, "scan_status"),
				getLong(rs, "scan_id"),
				getBoolean(rs, "is_mobile"),
				getString(rs, "engine_name")
		);
	}
}
