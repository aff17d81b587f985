package com.belbeno.nex.nsc.warehouse;

/**
 * The types of database that the data warehouse export writes to.
 */
public enum WarehouseDatabaseType
{
	POSTGRESQL("postgresql");

	private final String m_name;

	WarehouseDatabaseType(String name)
	{
		m_name = name;
	}

	public String getName()
	{
		return m_name;
	}

	/**
	 * @return The JDBC URL of the database; with {@code encrypt} the connection uses SSL, and with
	 *         {@code validate} the server's certificate must be signed by a trusted authority.
	 */
	public String getJdbcURL(String server, int port, String database, boolean encrypt, boolean validate)
	{
		String url = "jdbc:postgresql://" + server + ":" + port + "/" + database;
		if (encrypt)
			url += "?ssl=true&sslmode=" + (validate ? "verify-full" : "require");
		return url;
	}

	/**
	 * @return The type of the name (in any case).
	 * @throws IllegalArgumentException If no type has the name.
	 */
	public static WarehouseDatabaseType getType(String name)
	{
		for (WarehouseDatabaseType type : values())
			if (type.m_name.equalsIgnoreCase(name))
				return type;
		throw new IllegalArgumentException("Unknown warehouse database type: " + name);
	}
}
