package com.belbeno.nex.system.db.schema;

import com.belbeno.db.postgres.ISchema;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A database schema of the console that every silo shares.
 */
public class Schema implements ISchema
{
	/** The content shared by every silo. */
	public static final Schema GLOBAL_SCHEMA = new Schema(SchemaType.GLOBAL.toString());

	/** The administration of the console. */
	public static final Schema ADMIN_SCHEMA = new Schema(SchemaType.ADMIN.toString());

	/** The system catalog of the database. */
	public static final Schema CATALOG_SCHEMA = new Schema("pg_catalog");

	/** The silo tables that are partitioned by date. */
	public static final Set<String> PARTITIONED_TABLES =
			Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList("asset_history", "site_history", "asset_group_history")));

	private final String m_name;

	protected Schema(String name)
	{
		m_name = name;
	}

	@Override
	public String getName()
	{
		return m_name;
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
