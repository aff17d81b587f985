package com.belbeno.nexpose.report;

/**
 * The database servers that a database export report can write to.
 */
public enum DatabaseType
{
    MICROSOFT_SQL_SERVER, ORACLE, MYSQL;
}
