package com.belbeno.nex.nsc.warehouse;

import com.belbeno.auth.EncryptedCredentials;
import com.belbeno.auth.UserCredentials;
import com.belbeno.scheduler.Repeater;

/**
 * The configuration of the data warehouse export: whether it runs, the database that it writes to and
 * the credentials for it, and its schedule.
 */
public class IdentifiableWarehouseConfig
{
	private final Integer m_id;
	private final boolean m_enabled;
	private final WarehouseDatabaseType m_schemaType;
	private final String m_server;
	private final int m_port;
	private final String m_database;
	private final boolean m_encrypt;
	private final boolean m_validate;
	private final EncryptedCredentials<UserCredentials> m_credentials;
	private final Repeater m_repeater;

	/**
	 * @param id The ID of the stored configuration, or {@code null} for one not stored yet.
	 * @param credentials The credentials, or {@code null} to keep those of the stored configuration.
	 * @param repeater The schedule of the export, or {@code null} when it runs on no schedule.
	 */
	public IdentifiableWarehouseConfig(Integer id, boolean enabled, WarehouseDatabaseType schemaType, String server, int port,
		String database, boolean encrypt, boolean validate, EncryptedCredentials<UserCredentials> credentials, Repeater repeater)
	{
		m_id = id;
		m_enabled = enabled;
		m_schemaType = schemaType;
		m_server = server;
		m_port = port;
		m_database = database;
		m_encrypt = encrypt;
		m_validate = validate;
		m_credentials = credentials;
		m_repeater = repeater;
	}

	public Integer getID()
	{
		return m_id;
	}

	public boolean isEnabled()
	{
		return m_enabled;
	}

	/**
	 * @return The type of the database of the warehouse schema.
	 */
	public WarehouseDatabaseType getSchemaType()
	{
		return m_schemaType;
	}

	public String getServer()
	{
		return m_server;
	}

	public int getPort()
	{
		return m_port;
	}

	public String getDatabase()
	{
		return m_database;
	}

	public boolean isEncrypt()
	{
		return m_encrypt;
	}

	public boolean isValidate()
	{
		return m_validate;
	}

	public EncryptedCredentials<UserCredentials> getCredentials()
	{
		return m_credentials;
	}

	public Repeater getRepeater()
	{
		return m_repeater;
	}
}
