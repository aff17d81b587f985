/*
 * Turns each row of a report-generation query into a ReportSummary for one fixed report
 * configuration. The constructor resolves that configuration's reports directory once, and mapRow
 * combines it with each row's report ID and format to locate the report file.
 */
package com.belbeno.nexpose.report;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.report.ReportID;

import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

import org.springframework.jdbc.core.RowMapper;

public class ReportSummaryRowMapper implements RowMapper<ReportSummary> {
    private final ReportConfigID m_configID;
    private final Path m_reportsDir;

    public ReportSummaryRowMapper(final Path reportsBaseDir, final SiloID siloID, final ReportConfigID reportConfigID) {
        // Base directory and silo only serve to resolve the directory below, so they are checked,
        // not stored.
        Objects.requireNonNull(reportsBaseDir, "The base reports directory must be defined.");
        Objects.requireNonNull(siloID, "The silo must be defined.");

        m_configID = Objects.requireNonNull(reportConfigID, "The report configuration ID cannot be null.");
        m_reportsDir = ReportPathAssembler.getReportConfigDir(reportsBaseDir, siloID, m_configID);
    }

    @Override
    public ReportSummary mapRow(final ResultSet rs, final int rowNum) throws SQLException {
        final ReportID reportID = new ReportID(rs.getInt("rgen_id"));
        // An unknown status code makes fromCode throw IllegalArgumentException, which aborts
        // mapping of this row.
        final ReportStatus status = ReportStatus.fromCode(rs.getString("status"));
        final long generatedOn = rs.getTimestamp("tstamp").getTime();
        final ReportFormat format = ReportFormat.fromExporterName(rs.getString("rexp_name"));
        final Path reportPath = ReportPathAssembler.getReportFile(m_reportsDir, reportID, format);
        // A size of zero or less makes ReportSummary.getSize read the file's size instead.
        final long size = rs.getLong("size");

        return new ReportSummary(m_configID, reportID, status, generatedOn, format, reportPath, size);
    }
}
