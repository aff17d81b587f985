package com.belbeno.nex.system.db.schema;

import com.belbeno.db.postgres.Postgres;
import com.belbeno.multitenant.silo.SiloID;

/**
 * The database schema that holds a silo's data, and the database user that administers it.
 */
public class SiloSchema extends Schema
{
	/** The start of the name of every silo schema, such as "nxsilo_default". */
	private static final String SCHEMA_PREFIX = "nxsilo_";

	/** The end of the name of a silo's administrator user. */
	private static final String ADMIN_USER_SUFFIX = "_admin";

	private final SiloID m_id;

	public SiloSchema(SiloID id)
	{
		super(SCHEMA_PREFIX + id.getID());
		m_id = id;
	}

	public SiloID getID()
	{
		return m_id;
	}

	/**
	 * @return The name of the schema: "nxsilo_" and the silo ID as an unquoted identifier.
	 */
	@Override
	public String getName()
	{
		return Postgres.canonicalizeName(SCHEMA_PREFIX + m_id.getID());
	}

	/**
	 * @return The name of the database user that administers the silo's schema.
	 */
	public String getAdminUser()
	{
		return Postgres.canonicalizeName(SCHEMA_PREFIX + m_id.getID() + ADMIN_USER_SUFFIX);
	}
}
