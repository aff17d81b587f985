package com.belbeno.nexpose.report;

import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.nsc.report.ReportID;
import com.belbeno.nex.nsc.scan.ScanConfigID;
import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.nexpose.oem.IOEMConfigProvider;

import java.io.File;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;

import static com.belbeno.spring.jdbc.query.parameters.Parameters.noParams;
import static com.belbeno.spring.jdbc.query.parameters.Parameters.params;

/**
 * Stores report configurations of the silo and the reports generated from them.
 */
public class ReportRepository extends DatabaseRepository<ReportRepository>
{
    private File m_reportRootDirectory;
    private ReportTemplateRepository m_reportTemplateRepository;
    private IOEMConfigProvider m_oemConfigProvider;

    /** Maps a row holding a report configuration ID of the silo. */
    private final RowMapper<ReportConfigID> m_configIDMapper =
        (ResultSet rs, int rowNum) -> new ReportConfigID(m_siloIDProvider.getID(), rs.getInt("config_id"));

    /**
     * Sets the directory that generated reports are stored under.
     */
    public ReportRepository setReportRootDirectory(File reportRootDirectory)
    {
        m_reportRootDirectory = reportRootDirectory;
        return this;
    }

    public ReportRepository setReportTemplateRepository(ReportTemplateRepository reportTemplateRepository)
    {
        m_reportTemplateRepository = reportTemplateRepository;
        return this;
    }

    public ReportRepository setOemConfigProvider(IOEMConfigProvider oemConfigProvider)
    {
        m_oemConfigProvider = oemConfigProvider;
        return this;
    }

    /**
     * @return the report configurations that are generated when a scan completes.
     */
    public Collection<ReportConfigID> getScanTriggeredReportIDs()
    {
        return m_queryExecutor.query(getSQL("q_getScanTriggeredReportIDs"), noParams(), m_configIDMapper);
    }

    /**
     * @return the report configurations that are generated when a scan of the configuration
     *         completes.
     */
    public Collection<ReportConfigID> getScanTriggeredReportIDs(ScanConfigID scanConfigID)
    {
        return m_queryExecutor.query(getSQL("q_getScanTriggeredReportIDsForScanConfig"),
            params().set("scanConfigID", scanConfigID.getConfigID()), m_configIDMapper);
    }

    /**
     * @return the report configurations that are generated on a schedule.
     */
    public Collection<ReportConfigID> getScheduledReportIDs()
    {
        return m_queryExecutor.query(getSQL("q_getScheduledReportIDs"), noParams(), m_configIDMapper);
    }

    /**
     * @return the names of the report configurations that report on the policy.
     */
    public Collection<String> getReportNames(PolicyID policyID)
    {
        return m_queryExecutor.queryForList(getSQL("q_getReportNamesForPolicy"), params().set("policyID", policyID), String.class);
    }

    /**
     * Removes the report configuration with its generated reports.
     */
    public void removeReportConfig(ReportConfigID reportConfigID)
    {
        m_queryExecutor.update(getSQL("q_removeReportConfig"), params().set("configID", reportConfigID.getConfigID()));
    }

    /**
     * @return true if the report was found and its status set.
     */
    public boolean updateReportStatus(ReportConfigID reportConfigID, ReportID reportID, ReportStatus status)
    {
        return m_queryExecutor.update(getSQL("q_updateReportStatus"), params()
            .set("configID", reportConfigID.getConfigID())
            .set("reportID", reportID)
            .set("status", status.getCode())) > 0;
    }

    /**
     * Stores the size of the generated report, in bytes.
     */
    public void cacheReportSize(ReportConfigID reportConfigID, ReportID reportID, long sizeBytes)
    {
        m_queryExecutor.update(getSQL("q_cacheReportSize"), params()
            .set("configID", reportConfigID.getConfigID())
            .set("reportID", reportID)
            .set("size", sizeBytes));
    }

    /**
     * @return the reports generated before the date.
     */
    public Collection<ReportID> getReportsGeneratedBefore(Date date)
    {
        return m_queryExecutor.query(getSQL("q_getReportsGeneratedBefore"), params().set("date", date),
            (ResultSet rs, int rowNum) -> new ReportID(rs.getInt("report_id")));
    }

    /**
     * @return the date of the oldest asset history, or null when there is none.
     */
    public Date getMinimumAssetHistoryDate()
    {
        List<Date> dates = m_queryExecutor.query(getSQL("q_getMinimumAssetHistoryDate"), noParams(),
            (ResultSet rs, int rowNum) -> rs.getDate("min_date"));
        return dates.isEmpty() ? null : dates.get(0);
    }

    /**
     * @return true if a report configuration exports to a database.
     */
    public boolean isDBExportEnabled()
    {
        return Boolean.TRUE.equals(m_queryExecutor.getBoolean(getSQL("q_isDBExportEnabled"), noParams()));
    }

    /**
     * @return the number of report configurations of each report template, by template ID.
     */
    public Map<String, Integer> getReportCountPerReportTemplate()
    {
        return countsBy("q_getReportCountPerReportTemplate");
    }

    /**
     * @return the number of SQL query export report configurations in scan scope, by data model
     *         version.
     */
    public Map<String, Integer> getSQLExportReportVersionCountInScanScope()
    {
        return countsBy("q_getSQLExportReportVersionCountInScanScope");
    }

    /**
     * @return the number of report configurations whose scope is a scan.
     */
    public int getReportCountInScanScope()
    {
        return m_queryExecutor.getInteger(getSQL("q_getReportCountInScanScope"), noParams());
    }

    /**
     * @return the number of policy report configurations whose scope is a scan.
     */
    public int getPolicyReportCountInScanScope()
    {
        return m_queryExecutor.getInteger(getSQL("q_getPolicyReportCountInScanScope"), noParams());
    }

    private Map<String, Integer> countsBy(String queryName)
    {
        final Map<String, Integer> counts = new LinkedHashMap<>();
        m_queryExecutor.query(getSQL(queryName), noParams(), (ResultSet rs) -> {
            counts.put(rs.getString("name"), rs.getInt("count"));
        });
        return counts;
    }

    @Override
    protected ReportRepository self()
    {
        return this;
    }
}
