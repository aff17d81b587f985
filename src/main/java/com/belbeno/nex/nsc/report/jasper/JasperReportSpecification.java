package com.belbeno.nex.nsc.report.jasper;

import com.belbeno.nex.nsc.report.ReportTemplateID;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * What one generation of a Jasper report needs: its template, where the template's files are, where the
 * report goes and in what format, its parameters, locale and time zone, whether its pages are virtualized,
 * and the connection that its queries read.
 */
public class JasperReportSpecification
{
	private final ReportTemplateID m_id;
	private boolean m_virtualized;
	private JasperReportFormat m_reportFormat;
	private String m_reportRootLocation;
	private String m_reportOutputLocation;
	private Map<String, Object> m_passedParams = new HashMap<>();
	private Locale m_reportLocale = Locale.getDefault();
	private TimeZone m_timeZone = TimeZone.getDefault();
	private Connection m_reportConnection;

	public JasperReportSpecification(ReportTemplateID id)
	{
		m_id = id;
	}

	public ReportTemplateID getID()
	{
		return m_id;
	}

	public boolean isVirtualized()
	{
		return m_virtualized;
	}

	public void setVirtualized(boolean virtualized)
	{
		m_virtualized = virtualized;
	}

	public JasperReportFormat getReportFormat()
	{
		return m_reportFormat;
	}

	public void setReportFormat(JasperReportFormat reportFormat)
	{
		m_reportFormat = reportFormat;
	}

	/**
	 * @return The directory that holds the directories of the templates' files.
	 */
	public String getReportRootLocation()
	{
		return m_reportRootLocation;
	}

	public void setReportRootLocation(String reportRootLocation)
	{
		m_reportRootLocation = reportRootLocation;
	}

	/**
	 * @return The file that the report is written to.
	 */
	public String getReportOutputLocation()
	{
		return m_reportOutputLocation;
	}

	public void setReportOutputLocation(String reportOutputLocation)
	{
		m_reportOutputLocation = reportOutputLocation;
	}

	public Map<String, Object> getPassedParams()
	{
		return m_passedParams;
	}

	public void setPassedParams(Map<String, Object> passedParams)
	{
		m_passedParams = passedParams;
	}

	public Locale getReportLocale()
	{
		return m_reportLocale;
	}

	public void setReportLocale(Locale reportLocale)
	{
		m_reportLocale = reportLocale;
	}

	public TimeZone getTimeZone()
	{
		return m_timeZone;
	}

	public void setTimeZone(TimeZone timeZone)
	{
		m_timeZone = timeZone;
	}

	public Connection getReportConnection()
	{
		return m_reportConnection;
	}

	public void setReportConnection(Connection reportConnection)
	{
		m_reportConnection = reportConnection;
	}
}
