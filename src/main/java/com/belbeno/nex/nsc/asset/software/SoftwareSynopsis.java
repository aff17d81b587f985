package com.belbeno.nex.nsc.asset.software;

import com.belbeno.csv.CSVColumnMapping;

/**
 * A row of the software inventory: a stored software fingerprint and the number of assets that run it.
 */
public class SoftwareSynopsis
{
	private final SoftwareID m_id;
	private final String m_program;
	private final String m_vendor;
	private final String m_version;
	private final String m_type;
	private final int m_assetCount;

	/**
	 * @param program The name of the software, such as its product.
	 */
	public SoftwareSynopsis(SoftwareID id, String program, String vendor, String version, String type, int assetCount)
	{
		m_id = id;
		m_program = program;
		m_vendor = vendor;
		m_version = version;
		m_type = type;
		m_assetCount = assetCount;
	}

	public SoftwareID getID()
	{
		return m_id;
	}

	@CSVColumnMapping(name = "program", order = 1)
	public String getProgram()
	{
		return m_program;
	}

	@CSVColumnMapping(name = "vendor", order = 2)
	public String getVendor()
	{
		return m_vendor;
	}

	@CSVColumnMapping(name = "version", order = 3)
	public String getVersion()
	{
		return m_version;
	}

	@CSVColumnMapping(name = "type", order = 4)
	public String getType()
	{
		return m_type;
	}

	@CSVColumnMapping(name = "assetCount", order = 5)
	public int getAssetCount()
	{
		return m_assetCount;
	}
}
