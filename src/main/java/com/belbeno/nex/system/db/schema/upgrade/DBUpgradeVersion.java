package com.belbeno.nex.system.db.schema.upgrade;

import com.belbeno.model.identity.typesafe.TypeSafeIntegerID;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A version of the database schema.
 */
public class DBUpgradeVersion extends TypeSafeIntegerID
{
	/** The property of the schema version in a database properties file. */
	private static final String VERSION_PROPERTY = "version";

	public DBUpgradeVersion(int version)
	{
		super(version);
	}

	/**
	 * Reads the schema version from the {@value #VERSION_PROPERTY} property of a properties file.
	 *
	 * @throws IOException If the file cannot be read or has no version.
	 */
	public DBUpgradeVersion(File propertiesFile) throws IOException
	{
		super(readVersion(propertiesFile));
	}

	private static int readVersion(File propertiesFile) throws IOException
	{
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(propertiesFile))
		{
			properties.load(in);
		}
		String version = properties.getProperty(VERSION_PROPERTY);
		if (version == null)
			throw new IOException("No " + VERSION_PROPERTY + " in " + propertiesFile + ".");
		try
		{
			return Integer.parseInt(version.trim());
		}
		catch (NumberFormatException e)
		{
			throw new IOException("The " + VERSION_PROPERTY + " in " + propertiesFile + " is not a number.", e);
		}
	}
}
