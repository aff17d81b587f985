/*
 * Turns one row of a discovery-asset query into a DiscoveryAsset and sets up the column aliases
 * its base mapper is built with. processRow always sets the node ID. Each text column is copied
 * only when it is non-empty, so missing values leave the asset's own defaults in place. The IP
 * text is parsed into an IPAddress, and the discovery type is stored as that type's default
 * connection name rather than as the raw column text.
 */
package com.belbeno.nexpose.discovery;

import com.google.common.base.Strings;
import com.belbeno.net.IPAddress;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nex.nsc.site.discovery.DiscoveryType;
import com.belbeno.spring.jdbc.mapper.SortablePaginatedRowMapper;
import com.belbeno.spring.jdbc.mapper.column.ColumnMapping;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

public class DiscoveryAssetRowMapper extends SortablePaginatedRowMapper<DiscoveryAsset> {

    public DiscoveryAssetRowMapper() {
        // Each pair links a field name to a SQL column, and several names share one column: four
        // names ("timeFound", "discoveredTime", "scan_time", "ver_time") all resolve to scan_time,
        // and three resolve to addr_mac.
        super(new ColumnMapping[]{map("assetIP").to("addr_ip"), map("addr_ip").to("addr_ip"), map("assetName").to("name"),
                map("name").to("name"), map("primary_name").to("dev_name"), map("macAddr").to("addr_mac"),
                map("addr_mac").to("addr_mac"), map("mac_address").to("addr_mac"), map("timeFound").to("scan_time"),
                map("discoveredTime").to("scan_time"), map("scan_time").to("scan_time"),
                map("ver_time").to("scan_time"), map("assetID").to("node_id"),
                map("discoverySourceName").to("discovery_name"), map("discoverySourceType").to("discovery_type"),
                map("discovery_name").to("discovery_name"), map("discovery_type").to("discovery_type")
        });
    }

    @Override
    public DiscoveryAsset processRow(ResultSet resultSet) throws SQLException {
        // Both checks run before any column is read: a null result set throws
        // NullPointerException, and a closed one throws IllegalArgumentException.
        Objects.requireNonNull(resultSet, "ResultSet must not be null");
        if (resultSet.isClosed()) throw new IllegalArgumentException("ResultSet must not be closed");

        DiscoveryAsset asset = new DiscoveryAsset();
        // JDBC getLong returns 0 for SQL NULL, so a row without a node_id still yields NodeID(0)
        // rather than failing.
        asset.setNodeID(new NodeID(resultSet.getLong("node_id")));
        final String addr = resultSet.getString("addr_ip");
        if(!Strings.isNullOrEmpty(addr)) {
            try {
                // An address that IPAddress rejects is dropped silently, and the asset is returned
                // without an IP address.
                asset.setIPAddress(new IPAddress(addr));
            } catch (InvalidAddressException ignore) {
            }
        }
        if(!Strings.isNullOrEmpty(resultSet.getString("name")))
            asset.setName(resultSet.getString("name"));
        if(!Strings.isNullOrEmpty(resultSet.getString("addr_mac")))
            asset.setMACAddress(resultSet.getString("addr_mac"));
        if(!Strings.isNullOrEmpty(resultSet.getString("discovery_name")))
            asset.setSourceName(resultSet.getString("discovery_name"));
        if(!Strings.isNullOrEmpty(resultSet.getString("discovery_type"))) {
            // The stored source type is the connection name that DiscoveryType supplies, not the
            // column text itself.
            DiscoveryType type = DiscoveryType.valueOf(resultSet.getString("discovery_type"));
            if(type != null) asset.setSourceType(type.getDefaultConnectionName());
        }
        // Neither discovered nor last_seen appears in the alias table. Each is read through
        // getTimeStamp only when its string form is non-empty.
        if(!Strings.isNullOrEmpty(resultSet.getString("discovered")))
            asset.setDiscoveryTime(getTimeStamp(resultSet, "discovered"));
        if(!Strings.isNullOrEmpty(resultSet.getString("last_seen")))
            asset.setTimeLastSeen(getTimeStamp(resultSet, "last_seen"));
        return asset;
    }
}
