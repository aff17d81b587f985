/*
 * Turns each database row describing a generated report into a ReportOutputInfo. The report's
 * on-disk path is rebuilt from the silo and root directory given at construction, together with
 * the row's report ID, config ID and exporter name.
 */
package com.belbeno.nexpose.report;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.report.ReportID;

import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

import org.springframework.jdbc.core.RowMapper;

public final class ReportOutputInfoRowMapper implements RowMapper<ReportOutputInfo>
{
    private final SiloID m_siloID;
    private final Path m_reportRootDirectory;

    ReportOutputInfoRowMapper(final SiloID siloID, final Path reportRootDirectory)
    {
        m_siloID = Objects.requireNonNull(siloID, "Silo information must be provided.");
        m_reportRootDirectory = Objects.requireNonNull(reportRootDirectory, "Report root directory must be provided.");
    }

    @Override
    public ReportOutputInfo mapRow(ResultSet rs, int num) throws SQLException
    {
        final ReportID reportID = new ReportID(rs.getInt("rgen_id"));
        final ReportConfigID configID = new ReportConfigID(m_siloID, rs.getInt("rpt_id"));
        // The stored exporter name is resolved through fromExporterName, so an unknown name makes
        // mapRow throw IllegalArgumentException rather than SQLException.
        final ReportFormat format = ReportFormat.fromExporterName(rs.getString("rexp_name"));

        // For the DB format, which has no default file name, the resulting file is the report
        // directory itself.
        final Path reportPath = ReportPathAssembler.getReportFile(m_reportRootDirectory, m_siloID, configID, reportID, format);

        return new ReportOutputInfo(configID, reportPath.toFile(), reportID);
    }
}
