package com.belbeno.nex.system.db.schema.upgrade;

import com.belbeno.nex.system.db.schema.SiloSchema;

import java.sql.Connection;

/**
 * An upgrade of the schema of each silo to a version.
 */
public interface IDBSiloUpgrade
{
	/**
	 * @return The schema version that the upgrade brings a silo to.
	 */
	DBUpgradeVersion getVersion();

	/**
	 * Upgrades the silo's schema.
	 *
	 * @throws DBUpgradeException If the upgrade fails.
	 */
	void upgrade(Connection connection, SiloSchema schema) throws DBUpgradeException;
}
