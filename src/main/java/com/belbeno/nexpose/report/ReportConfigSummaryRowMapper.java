package com.belbeno.nexpose.report;

import com.belbeno.contracts.Contracts;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.report.ReportID;
import com.belbeno.nex.nsc.report.ReportTemplateID;
import com.belbeno.spring.jdbc.mapper.SortablePaginatedRowMapper;
import com.belbeno.spring.jdbc.mapper.column.ColumnMapping;

import java.io.File;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Spring RowMapper which easily converts canonical {@link ReportConfigSummary}
 * data from the result of an SQL SELECT query.
 */
public class ReportConfigSummaryRowMapper extends SortablePaginatedRowMapper<ReportConfigSummary>
{
	/** The default sort key. */
	public static final String DEFAULT_SORT_COLUMN = "mostRecentReport";

	/** The default sort key, with direction (ascending/descending). */
	public static final String DEFAULT_SORT_PREFERENCE = DEFAULT_SORT_COLUMN + ":DESC";

	/** The root directory in which reports are saved. */
	private final File m_reportRootDirectory;

	/** The {@code SiloID} we are mapping the results for. */
	private final SiloID m_siloID;

	/**
	 * Constructor with the report root directory.
	 *
	 * @param reportRootDirectory
	 *      The report directory.
	 * @param siloID The {@link SiloID} we are mapping the results for.
	 */
	public ReportConfigSummaryRowMapper(final File reportRootDirectory, final SiloID siloID)
	{
		// Maps client sort keys to SQL columns. reportName sorts by rpt_name, and
		// mostRecentReport, the default sort key, sorts by tstamp.
		super(new ColumnMapping[] { map("reportName").to("rpt_name"), map("mostRecentReport").to("tstamp") });

		m_reportRootDirectory = Contracts.nonNullValue(reportRootDirectory, "report directory");
		m_siloID = Contracts.nonNullValue(siloID, "silo ID");
	}

	@Override
	protected ReportConfigSummary processRow(final ResultSet rs) throws SQLException
	{
		final ReportTemplateID templateID = new ReportTemplateID(rs.getString("rtmpl_id"));
		final ReportConfigID configID = new ReportConfigID(m_siloID, rs.getInt("rpt_id"));
		final ReportFormat format = ReportFormat.fromExporterName(rs.getString("rexp_name"));
		ReportSummary mostRecentReportSummary = null;

		// getInt returns 0 for SQL NULL, so wasNull is what marks a report that was never
		// generated. In that case the summary stays null.
		final int mostRecentReportGenerationID = rs.getInt("rgen_id");
		if (!rs.wasNull())
		{
			// Uses the exporter of that particular generation, which can differ from the config's
			// current format read above.
			final ReportFormat lastUsedFormat = ReportFormat.fromExporterName(rs.getString("last_used_exporter"));
			final ReportID generatedID = new ReportID(mostRecentReportGenerationID);
			final ReportStatus status = ReportStatus.fromCode(rs.getString("status"));
			final long now = rs.getTimestamp("tstamp").getTime();
			final Path reportPath = ReportPathAssembler.getReportFile(m_reportRootDirectory.toPath(),
																	  m_siloID, configID, generatedID,
																	  lastUsedFormat);

			mostRecentReportSummary = new ReportSummary(configID, generatedID, status, now, lastUsedFormat,
														reportPath, 0l);
		}

		// A null rpt_name, or a null result from the template or frequency lookups, makes the
		// constructor throw IllegalArgumentException.
		return new ReportConfigSummary(configID, rs.getString("rpt_name"), rs.getInt("created_by"), templateID,
									   new ReportExporterConfig(format),
									   ReportFrequency.fromID(rs.getString("rpt_freq")),
									   mostRecentReportSummary);
	}
}
