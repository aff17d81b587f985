/*
 * Gives each discovery-asset column three names: a message key for export headings, the name the
 * front end uses, and the SQL column or alias the back end uses. The front-end and back-end names
 * are read through the IColumnMapping getters, and the export key has its own deprecated getter.
 * Some back-end names are built by AttributeColumn.getSortAlias when the enum is first loaded, so
 * they follow whatever alias form that helper produces.
 */
package com.belbeno.nexpose.nsc.controller;

import com.belbeno.nex.domain.database.querybuilder.discovery.AttributeColumn;

/**
 * This enum maps the frontend and export keys for the back end SQL columns for discovery assets
 */
public enum DiscoveryAssetColumnMappings implements IColumnMapping
{
    /**
     * Arguments follow constructor order: export key, then front-end name, then back-end name. The
     * first six constants describe discovery configuration rows, and their back-end names match
     * the columns in the all-discovery-configs default sort.
     */
    DISCOVERY_CONFIG_FQDN_ADDRESS("discoveryConfigAddressExportName.label", "address", "addr_id"),
    DISCOVERY_CONFIG_NAME("discoveryConfigNameExportName.label", "name", "name"),
    DISCOVERY_CONFIG_PORT("discoveryConfigPortExportName.label", "port", "port"),
    DISCOVERY_CONFIG_PROTOCOL("discoveryConfigProtocolExportName.label", "protocol", "protocol"),
    DISCOVERY_CONFIG_USER_NAME("discoveryConfigUserNameExportName.label", "userName", "user_name"),
    DISCOVERY_CONFIG_CONNECTION_STATUS("discoveryConnectionStatusExportName.label", "connectedStatus", ""),
    UUID("assetUUIDExportName.label", "UUID", "UUID"),
    IPADDRESS("assetIPAddressExportName.label", "IPAddress", "ipAddress"),
    DISCOVERY_MAC("discovered.asset.mac.csv", "MACAddress", "macAddress"),
    DISCOVERY_DATE("discovered.asset.date.csv", "date", "date"),
    DISCOVERY_SOURCE_TYPE("discovered.asset.source.type.csv", "date", "date"),
    DISCOVERY_SOURCE_NAME("discovered.asset.source.name.csv", "date", "date"),
    /**
     * These back-end names are not literals but aliases that getSortAlias builds from an attribute
     * name, so they stay in step with that helper rather than with a fixed string.
     */
    DATACENTER("assetDataCenterExportName.label", "datacenter", AttributeColumn.getSortAlias("Datacenter")),
    HOST("assetHostExportName.label", "host", AttributeColumn.getSortAlias("HostSystem")),
    CLUSTER("assetClusterExportName.label", "cluster", AttributeColumn.getSortAlias("Cluster")),
    RESOURCEPOOL("assetResourcePoolExportName.label", "resourcePool", AttributeColumn.getSortAlias("ResourcePool")),
    OSNAME("assetDiscoveryOSNameExportName.label", "OSName", AttributeColumn.getSortAlias("operatingSystem")),
    DISCOVERED_ASSET_NAME("assetVMNameExportName.label", "assetDiscoveryName", AttributeColumn.getSortAlias("vmname")),
    /**
     * From here the back-end names are literals again. INSTANCE_NAME passes the raw "vmname",
     * while DISCOVERED_ASSET_NAME above passes the alias built from it, so the two resolve to
     * different names unless getSortAlias returns its input.
     */
    STATUS("assetStatusExportName.label", "powerStatus", "PowerStatus"),
    REGION("assetRegionExport.label", "region", "Region"),
    INSTANCE_NAME("assetInstanceNameExport.label", "instanceName", "vmname"),
    INSTANCE_TYPE("assetInstanceTypeExport.label", "instanceType", "InstanceType"),
    INSTANCE_STATE("assetInstanceStateExport.label", "instanceState", "InstanceState"),
    AVAILABILITY_ZONE("assetAvailabilityZoneExport.label", "availabilityZone", "AvailabilityZone"),
    INSTANCE_ID("assetInstanceIDExport.label", "instanceID", "InstanceID"),
    VPC_ID("assetVpcIDExport.label", "vpcID", "VpcID"),
    /**
     * Event-history columns. scan_end is also the default sort key of the events-history entry in
     * DiscoveryAssetColumnSort.
     */
    DISCOVERY_ASSET_EVENT_SCAN_END("assetEventScanEndDate.label", "eventDate", "scan_end"),
    DISCOVERY_ASSET_EVENT_ASSET_NAME("assetEventAssetName.label", "assetName", AttributeColumn.getSortAlias("asset_name")),
    DISCOVERY_ASSET_EVENT_DESCRIPTION("assetEventDescription.label", "eventDescription", "event_type"),
    DISCOVERY_ASSET_EVENT_ATTRIBUTE_VALUE("assetEventAttributeValue.label", "attributeValue", "attr_value"),
    DISCOVERY_ASSET_EVENT_CONNECTION_FQDN("assetEventConnectionFQDN.label", "connectionFQDN", "unique_id"),
    DISCOVERY_ASSET_EVENT_CONNECTION_NAME("assetEventConnectionName.label", "connectionName", "connection_name"),
    DEVICE_USER_DISPLAY_NAME("deviceUserDisplayName.label", "deviceUserDisplayName", "deviceUserDisplayName"),
    DEVICE_LAST_SYNC_TIME("deviceLastSyncTime.label", "deviceLastSyncTime", "deviceLastSyncTime"),
    COUNT_OF_VMs("countOfVMsExportName.label", "discoveredAssets", "countOfVMs"),
    SITE_NAME("siteNameExportName.label", "siteName", "site_name"),
    SCANNED_COUNT("scannedCountExportName.label", "scannedCount", "scannedCount"),
    VCONNECTION_NAME("discoveryConnectionExportName.label", "discoveryConnectionName", "discoveryConnectionName"),
    MAC_ADDRESS("macAddress.label", "macAddress", "macAddress");

    /**
     * Message key used for export headings. Like the other two fields, it is fixed per constant at
     * class load and never changes.
     */
    private final String m_exportKey;
    /**
     * Name the front end uses for this column.
     */
    private final String m_frontEndColumnName;
    /**
     * SQL column name or alias that the back end selects or sorts by for this column.
     */
    private final String m_backEndColumnName;

    /**
     * Only this getter exposes the export key, because IColumnMapping does not declare it.
     */
    @Deprecated
    public String getExportColumnKey()
    {
        return m_exportKey;
    }

    @Override
    public String getFrontEndColumnName()
    {
        return m_frontEndColumnName;
    }

    @Override
    public String getBackEndColumnName()
    {
        return m_backEndColumnName;
    }

    /**
     * Stores the three names as given, with no null or empty checks.
     */
    DiscoveryAssetColumnMappings(String exportKey, String frontEndColumnName, String backEndColumnName)
    {
        m_exportKey = exportKey;
        m_frontEndColumnName = frontEndColumnName;
        m_backEndColumnName = backEndColumnName;
    }
}
