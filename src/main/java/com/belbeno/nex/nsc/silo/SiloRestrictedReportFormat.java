package com.belbeno.nex.nsc.silo;

/**
 * A report format that a silo profile withholds, by the name of its exporter.
 */
public class SiloRestrictedReportFormat
{
	private final String m_exporterName;

	public SiloRestrictedReportFormat(String exporterName)
	{
		m_exporterName = exporterName;
	}

	public String getExporterName()
	{
		return m_exporterName;
	}
}
