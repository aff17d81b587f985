/*
 * Names each discovery-asset table and gives it a default SQL sort string through the IColumnSort
 * getters. getDiscoveryAssetColumnSort maps a DiscoveryType to one of these table names.
 */
package com.belbeno.nexpose.nsc.controller;

import com.belbeno.nex.domain.database.querybuilder.discovery.AttributeColumn;
import com.belbeno.nex.nsc.site.discovery.DiscoveryType;

/**
 * This enum maps which are the default sort SQL columns for discovery assets
 */
public enum DiscoveryAssetColumnSort implements IColumnSort
{
    /**
     * Each default sort is a comma-separated list of column:number pairs. Here there are three
     * pairs, and they use the same columns as the discovery-config back-end names in
     * DiscoveryAssetColumnMappings.
     */
    ALL_DISCOVERY_CONFIGS("all-discovery-configs", "name:-1,user_name:-1,addr_id:1"),
    DISCOVERY_ASSET_EVENT_HISTORY("events-history", "scan_end:1"),
    /**
     * The sort column is built with the same getSortAlias("vmname") call as the
     * DISCOVERED_ASSET_NAME back-end name, so the two resolve to the same alias.
     */
    ASSETDISCOVERY("assetdiscovery", AttributeColumn.getSortAlias("vmname") + ":1"),
    ASSETDISCOVERYAWS("assetdiscoveryAWS", AttributeColumn.getSortAlias("vmname") + ":1"),
    ASSETDISCOVERYACTIVESYNC("assetdiscoveryACTIVESYNC", "name:1"),
    ASSETDISCOVERYDHCP("assetdiscoveryDHCP", "name:1"),
    ASSETDISCOVERYSONAR("assetdiscoverySONAR", "name:1"),
    SITE_STATISTICS("site-statistics", "site_name:1");

    private final String m_tableName;
    private final String m_defaultColumns;

    @Override
    public String getTableName()
    {
        return m_tableName;
    }
    @Override
    public String getDefaultColumnSort()
    {
        return m_defaultColumns;
    }

    /**
     * The three ActiveSync types share one table. Any type not listed falls through to the generic
     * assetdiscovery table. A null type throws NullPointerException, because switching on a null
     * enum does.
     */
    public static String getDiscoveryAssetColumnSort(final DiscoveryType type)
    {
        switch (type)
        {
            case AWS:
                return ASSETDISCOVERYAWS.getTableName();
            case ACTIVESYNC:
            case ACTIVESYNC_POWERSHELL:
            case ACTIVESYNC_OFFICE365:
                return ASSETDISCOVERYACTIVESYNC.getTableName();
            case DHCP_SERVICE:
                return ASSETDISCOVERYDHCP.getTableName();
            case SONAR:
                return ASSETDISCOVERYSONAR.getTableName();
            default:
                return ASSETDISCOVERY.getTableName();
        }
    }

    DiscoveryAssetColumnSort(String tableName, String defaultColumnName)
    {
        m_tableName = tableName;
        m_defaultColumns = defaultColumnName;
    }
}
