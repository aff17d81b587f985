/*
 * Two persisted sort settings for the OVAL and policy file tables: each pairs a table name with a
 * default sort of "column:value", and both default to sorting by ovalName with value 1.
 */
package com.belbeno.nexpose.nsc.controller;

/**
 * The instance names for the persisted settings on the user.
 */
public enum OvalColumnSort implements IColumnSort {

    OVAL_FILE_TABLE("oval-files", "ovalName:1"),

    POLICY_FILE_TABLE("policy-files", "ovalName:1");

    private final String m_tableName;
    private final String m_defaultColumns;

    @Override
    public String getTableName() {
        return m_tableName;
    }

    @Override
    public String getDefaultColumnSort() {
        return m_defaultColumns;
    }

    private OvalColumnSort(final String tableName, final String defaultColumns) {
        m_tableName = tableName;
        m_defaultColumns = defaultColumns;
    }

}
