package com.belbeno.nex.system.db.schema;

/**
 * The kinds of database schema of the console; each is named as it stands in SQL.
 */
public enum SchemaType
{
	/** The content shared by every silo. */
	GLOBAL("nxglobal"),
	/** The administration of the console: silos, users and settings. */
	ADMIN("nxadmin"),
	/** The data of one silo. */
	SILO("nxsilo");

	private final String m_name;

	private SchemaType(String name)
	{
		m_name = name;
	}

	/**
	 * @return The name of the schema in SQL.
	 */
	@Override
	public String toString()
	{
		return m_name;
	}
}
