/*
 * Prepares the migration; the service calls it only after its validation checks pass.
 */
package com.belbeno.nexpose.migration;

public interface IDBMigrator
{
    void prepareDBMigration();
}
