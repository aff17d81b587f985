/*
 * Maps one result-set row to a Node for NodeRepository's queries; when an optional ID column is
 * NULL, that ID stays null.
 */
package com.belbeno.nexpose.node;

import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.spring.jdbc.mapper.BaseRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;

public class NodeRowMapper extends BaseRowMapper<Node> {
	@Override
	public Node processRow(ResultSet rs) throws SQLException {
		Node node = new Node(new NodeID(getLong(rs, "node_id")));
		// A NULL dev_id leaves the asset ID null; the column is read twice, once for the check and
		// once for the value.
		node.setAssetID(getLong(rs, "dev_id") == null ? null : new AssetID(getLong(rs, "dev_id")));
		node.setScanID(getLong(rs, "scan_id") == null ? null : new ScanID(getLong(rs, "scan_id")));
		node.setSiteID(getInt(rs, "site_id") == null ? null : new SiteID(getInt(rs, "site_id")));
		node.setScanStart(getDate(rs, "scan_start"));
		node.setScanEnd(getDate(rs, "scan_end"));
		// scan_end is read twice, as a date and as a timestamp, so both node fields come from one
		// column.
		node.setScanEndTimestamp(getTimeStamp(rs, "scan_end"));
		String nodeStatus = getString(rs, "node_status");
		// The status is set only when present, and only its first character is stored.
		if (nodeStatus != null) {
			node.setStatus(nodeStatus.charAt(0));
		}
		String scanStatus = getString(rs, "scan_status");
		if (scanStatus != null) {
			node.setScanStatus(scanStatus.charAt(0));
		}
		return node;
	}
}
