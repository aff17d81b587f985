package com.belbeno.nex.system.db.schema.rdm;

/**
 * The versions of the reporting data model that report templates and SQL queries are written
 * against, oldest first.
 */
public enum ReportingDataModelVersion
{
	V1_0_0("1.0.0"),
	V1_1_0("1.1.0"),
	V2_0_0("2.0.0");

	private final String m_version;

	private ReportingDataModelVersion(String version)
	{
		m_version = version;
	}

	/**
	 * @param version A version such as "1.1.0".
	 * @throws IllegalArgumentException For an unknown version.
	 */
	public static ReportingDataModelVersion fromString(String version)
	{
		for (ReportingDataModelVersion value : values())
		{
			if (value.m_version.equals(version == null ? null : version.trim()))
				return value;
		}
		throw new IllegalArgumentException("Unknown reporting data model version: " + version);
	}

	/**
	 * @return The version as templates name it, such as "1.1.0".
	 */
	@Override
	public String toString()
	{
		return m_version;
	}
}
