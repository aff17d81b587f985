/*
 * Builds the asset manager data source on the default silo's database. It migrates the given
 * unit's schema there, using the silo's admin user. It then returns a data source scoped to that
 * schema. Migration finishes before the data source is returned, and any SQLException propagates
 * to the caller.
 */
package com.belbeno.nexpose.assetmanager;

import com.belbeno.jdbc.migration.DataSourceMigrationManager;
import com.belbeno.jdbc.migration.SchemaMigrationUnit;
import com.belbeno.jdbc.support.SchemaScopedDataSource;
import com.belbeno.jdbc.support.config.DataSourceFactory;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.system.db.schema.SiloSchema;
import com.belbeno.nexpose.datastore.DBManager;

import java.sql.SQLException;

import javax.sql.DataSource;

public class AssetManagerDataSourceFactory implements DataSourceFactory {

  @Override
  public DataSource createDataSource(final SchemaMigrationUnit migrationUnit) throws SQLException {

    // The default silo's data source and admin user
    final DataSource siloDataSource = DBManager.getSiloDataSourceForCI(SiloID.DEFAULT_SILO_ID);
    // The silo's admin user name is passed into the migration unit, so the schema is migrated as
    // that user.
    final String siloUsername = new SiloSchema(SiloID.DEFAULT_SILO_ID).getAdminUser();

    // Migrate the schema through the silo data source.
    final SchemaMigrationUnit siloMigrationUnit =
        new SchemaMigrationUnit(migrationUnit.getSchemaName(), migrationUnit.getLocation(), siloUsername, siloDataSource);

    // The manager is built on the admin data source, while the unit itself carries the default
    // silo's data source.
    final DataSourceMigrationManager manager = new DataSourceMigrationManager(DBManager.getAdminDataSource());
    manager.addMigrationUnit(siloMigrationUnit);
    manager.migrate();

    // Scoped to the same schema name that was just migrated.
    return new SchemaScopedDataSource(siloDataSource, siloMigrationUnit.getSchemaName());
  }
}
