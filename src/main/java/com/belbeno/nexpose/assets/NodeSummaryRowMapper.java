package com.belbeno.nexpose.assets;

import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.spring.jdbc.mapper.SortablePaginatedRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

/**
 * A row mapper that maps a Node
 *
 */
public class NodeSummaryRowMapper extends SortablePaginatedRowMapper<NodeSummary> {
	/**
	 * The "completed" property is mapped to scan_end below, so the default order shows the most
	 * recent scan end first.
	 */
	public static final String DEFAULT_SORT_COLUMN ="completed";
	public static final String DEFAULT_SORT_PREFERENCE =DEFAULT_SORT_COLUMN+":DESC";

	/**
	 * Constructor
	 */
	public NodeSummaryRowMapper(){
		// These keys are the sortable property names and the column each one sorts on. is_mobile
		// and view_site are read in processRow but have no entry here.
		super(
			map("scanID").to("scan_id"),
			map("nodeID").to("node_id"),
			map("ipAddress").to("ip"),
			map("hostname").to("hostname"),
			map("operatingSystem").to("os_desc"),
			map("vulnCount").to("vuln_count"),
			map("completed").to("scan_end"),
			map("duration").to("duration"),
			map("scanStatus").to("scan_status"),
			map("siteName").to("site_name"),
			map("scanEngineName").to("engine_name"),
			map("siteID").to("site_id")
		);
	}

	/**
	 * Row mapping processor, from Result Set to Node Summary data object
	 * @param rs Result set to process
	 * @return A Node Summary data object based on a data base row
	 * @throws SQLException
	 */
	@Override
	@SuppressWarnings("NonJREEmulationClassesInClientCode")
	protected NodeSummary processRow(ResultSet rs) throws SQLException {
		// The three IDs are checked with requireNonNull so that a NULL column fails with a message
		// naming it. Duration is read with ResultSet.getLong, which gives 0 for SQL NULL.
		return new NodeSummary(
			new ScanID(Objects.requireNonNull(getLong(rs,"scan_id"),"The scan id from the database can't be null")),
			new NodeID(Objects.requireNonNull(getLong(rs,"node_id"),"The node id from the database can't be null")),
			getString(rs, "ip"),
			getString(rs, "hostname"),
			getString(rs, "os_desc"),
			getInt(rs, "vuln_count"),
			getTimeStamp(rs, "scan_end"),
			rs.getLong("duration"),
			getString(rs, "scan_status"),
			getBoolean(rs, "is_mobile"),
			getString(rs, "engine_name"),
			new SiteID(Objects.requireNonNull(getInt(rs,"site_id"),"The site id from the database can't be null.")),
			getString(rs, "site_name"),
			getBoolean(rs, "view_site")
		);
	}

}
