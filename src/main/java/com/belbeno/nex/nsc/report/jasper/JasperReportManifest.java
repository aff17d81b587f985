package com.belbeno.nex.nsc.report.jasper;

import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * The manifest of a Jasper report template package: the version of the reporting data model that its
 * queries read, the version of the report engine that it was made for, its main report (a ".jrxml" file of
 * the package) and the base name of its default resource bundle, if any.
 */
public class JasperReportManifest
{
	public static final String DATA_MODEL_VERSION_ATTR = "Data-Model-Version";
	public static final String REPORT_ENGINE_VERSION_ATTR = "Report-Engine-Version";
	public static final String MAIN_REPORT_ATTR = "Main-Report";
	public static final String RESOURCE_BUNDLE_ATTR = "Resource-Bundle";

	private final Attributes m_attributes;

	public JasperReportManifest(Manifest manifest)
	{
		m_attributes = manifest.getMainAttributes();
	}

	public String getDataModelVersion()
	{
		return m_attributes.getValue(DATA_MODEL_VERSION_ATTR);
	}

	public String getReportEngineVersion()
	{
		return m_attributes.getValue(REPORT_ENGINE_VERSION_ATTR);
	}

	public String getMainReport()
	{
		return m_attributes.getValue(MAIN_REPORT_ATTR);
	}

	/**
	 * @return The base name of the default resource bundle, or {@code null} when the package has none.
	 */
	public String getResourceBundle()
	{
		return m_attributes.getValue(RESOURCE_BUNDLE_ATTR);
	}
}
