package com.belbeno.nexpose.report;

import com.belbeno.nex.nsc.report.ReportTemplateID;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Simple data object for exposing a report configuration to a programmatic
 * application interface.
 */
public class ReportConfigSummary implements Comparable<ReportConfigSummary>
{
	/**
	 * User ID of the owner as given; the constructor applies no range check to it.
	 */
	private int m_owner;
	private String m_name;
	private ReportConfigID m_id;
	private ReportExporterConfig m_exporter;
	private ReportTemplateID m_reportTemplateID;
	private ReportSummary m_mostRecentReportSummary;
	private ReportFrequency m_reportFrequency;

	/** Whether this report is licensable */
	private boolean m_isLicensable = true;

	/**
	 * Constructor
	 * @param id Report ID
	 * @param name Report name
	 * @param owner User configured as report owner
	 * @param reportTemplateID
	 * @param exporter
	 * @param reportFrequency
	 * @param mostRecentReportSummary
	 */
	public ReportConfigSummary(final ReportConfigID id,
							   final String name,
							   final int owner,
							   final ReportTemplateID reportTemplateID,
							   final ReportExporterConfig exporter,
							   final ReportFrequency reportFrequency,
							   final ReportSummary mostRecentReportSummary)
	{
		// Every argument except owner and mostRecentReportSummary must be non-null. Checks run in
		// this order, so the first null found decides the message.
		if (reportTemplateID == null)
		{
			throw new IllegalArgumentException("The report template ID parameter cannot be null");
		}
		else if (id == null)
		{
			throw new IllegalArgumentException("The report config ID parameter cannot be null");
		}
		else if (name == null)
		{
			throw new IllegalArgumentException("The report name parameer cannot be null");
		}
		else if (reportFrequency == null)
		{
			throw new IllegalArgumentException("The report frequency parameter cannot be null");
		}
		else if (exporter == null)
		{
			throw new IllegalArgumentException("The report exporter config parameter cannot be null");
		}

		m_exporter = exporter;
		m_reportTemplateID = reportTemplateID;
		m_reportFrequency = reportFrequency;
		m_owner = owner;
		m_name = name;
		m_id = id;
		// May be null; for example, the row mapper passes null when the report has never been
		// generated.
		m_mostRecentReportSummary = mostRecentReportSummary;
	}

	/**
	 * @return The ID associated with the user who owns the report configuration.
	 */
	public int getOwner()
	{
		return m_owner;
	}

	/**
	 * @return The name of the report.
	 */
	public String getName()
	{
		return m_name;
	}

	/**
	 * @return The ID of the report configuration.
	 */
	public ReportConfigID getID()
	{
		return m_id;
	}

	/**
	 * @return The frequency at which the report is automatically generated.
	 */
	public ReportFrequency getReportFrequency()
	{
		return m_reportFrequency;
	}

	public ReportExporterConfig getExporterConfig()
	{
		return m_exporter;
	}

	/**
	 * @return TRUE if the report exporter is a database exporter.
	 */
	public boolean isDatabaseExport()
	{
		// Cannot throw on m_exporter, because the constructor rejects a null exporter.
		return m_exporter.getFormat() == ReportFormat.DB;
	}

	/**
	 * @return The ID for the reports template.
	 */
	public ReportTemplateID getReportTemplateID()
	{
		return m_reportTemplateID;
	}

	/**
	 * @return The most recently generated report summary.
	 */
	public ReportSummary getMostRecentReportSummary()
	{
		return m_mostRecentReportSummary;
	}

	/**
	 * @return TRUE if the report relies on a licensable feature.
	 */
	public boolean isLicensable()
	{
		return m_isLicensable;
	}

	/**
	 * Set whether this report relies on a licensable feature.
	 * @param licensable
	 */
	public void setLicensable(boolean licensable)
	{
		m_isLicensable = licensable;
	}

	@Override
	public int hashCode()
	{
		// Uses the same two fields that equals compares, so equal summaries get equal hashes. The
		// class itself is appended as well.
		final HashCodeBuilder hcb = new HashCodeBuilder();
		hcb.append(m_id);
		hcb.append(m_name);
		hcb.append(ReportConfigSummary.class);
		return hcb.toHashCode();
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (obj == null)
		{
			return false;
		}
		else if (obj == this)
		{
			return true;
		}

		if (obj instanceof ReportConfigSummary)
		{
			final ReportConfigSummary that = (ReportConfigSummary) obj;
			// Both fields are non-null after construction, so these calls cannot throw.
			return m_id.equals(that.m_id) &&
				   m_name.equals(that.m_name);
		}

		return false;
	}

	@Override
	public int compareTo(final ReportConfigSummary that)
	{
		// Orders by config ID alone; the name plays no part, although equals also compares names.
		return m_id.compareTo(that.m_id);
	}
}
