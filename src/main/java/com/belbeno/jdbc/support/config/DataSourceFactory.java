package com.belbeno.jdbc.support.config;

import java.sql.SQLException;

import javax.sql.DataSource;

import com.belbeno.jdbc.migration.SchemaMigrationUnit;

/**
 * Makes the data source of a schema, migrated to its latest version.
 */
public interface DataSourceFactory
{
    DataSource createDataSource(SchemaMigrationUnit migrationUnit) throws SQLException;
}
