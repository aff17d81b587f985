package com.belbeno.nex.system.db.schema.rdm;

import com.belbeno.db.postgres.Postgres;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.system.db.schema.Schema;

/**
 * The temporary schema, and the database user of the same name, that hold the reporting data model
 * of one run of a report.
 */
public class RDMSchema extends Schema
{
	/** The start of the name of every reporting data model schema. */
	private static final String SCHEMA_PREFIX = "rdm_";

	/**
	 * @param siloID The silo of the report.
	 * @param instanceID The ID of the run of the report.
	 */
	public RDMSchema(SiloID siloID, String instanceID)
	{
		this(SCHEMA_PREFIX + siloID.getID() + "_" + instanceID);
	}

	/**
	 * @param name The name of an existing schema.
	 */
	public RDMSchema(String name)
	{
		super(Postgres.canonicalizeName(name));
	}
}
