package com.belbeno.nexpose.report;

/**
 * The database servers that a database export report can write to, with the short name that
 * report configurations use for each.
 */
public enum DatabaseType
{
    MICROSOFT_SQL_SERVER("mssql"),
    ORACLE("oracle"),
    MYSQL("mysql");

    private final String m_value;

    DatabaseType(String value)
    {
        m_value = value;
    }

    public String getValue()
    {
        return m_value;
    }
}
