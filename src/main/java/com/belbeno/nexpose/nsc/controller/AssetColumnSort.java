package com.belbeno.nexpose.nsc.controller;

/**
 * This enum maps which are the default sort SQL columns for the asset tables
 */
public enum AssetColumnSort implements IColumnSort
{
    /**
     * Default sorts are comma-separated "column:flag" pairs of back-end columns, with 1 (ascending)
     * or -1 (descending) as the direction flag. Asset listings put the riskiest assets first.
     */
    ALL_ASSETS("all-assets", "riskscore:-1"),
    SITE_ASSETS("site-assets", "riskscore:-1"),
    GROUP_ASSETS("group-assets", "riskscore:-1"),
    OS_ASSETS("os-assets", "riskscore:-1"),
    ALL_TAG_ASSETS("all-tag-assets", "riskscore:-1"),
    UNMANAGED_ASSETS("unmanaged-assets", "riskscore:-1"),
    ASSETFILTER("assetfilter", "riskscore:-1"),
    SITEFILTER("sitefilter", "riskscore:-1"),
    SOFTWARE_ASSETS("software-assets", "primary_ip:1"),
    SERVICE_ASSETS("service-assets", "primary_ip:1"),
    POLICY_ASSET_LISTING("policy-asset-listing", "primary_ip:1"),
    POLICY_RULE_ASSET_LISTING("policy-rule-asset-listing", "primary_ip:1");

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
     * @return the constant of the table, or null for a table name that none has.
     */
    public static AssetColumnSort getColumnSort(String tableName)
    {
        for (AssetColumnSort sort : values())
        {
            if (sort.m_tableName.equals(tableName))
            {
                return sort;
            }
        }
        return null;
    }

    AssetColumnSort(String tableName, String defaultColumnName)
    {
        m_tableName = tableName;
        m_defaultColumns = defaultColumnName;
    }
}
