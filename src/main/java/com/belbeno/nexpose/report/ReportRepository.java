package com.belbeno.nexpose.report;

import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.domain.policy.dao.PolicySurrogateID;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nex.nsc.report.ReportID;
import com.belbeno.nex.nsc.scan.ScanConfigID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.nsc.tag.TagID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.paging.Page;
import com.belbeno.nex.system.paging.PageCriteria;
import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.admin.GlobalDistributionID;
import com.belbeno.nexpose.oem.IOEMConfigProvider;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.io.File;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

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
    public Collection<String> getReportNames(PolicySurrogateID policyID)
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
    public Set<ReportID> getReportsGeneratedBefore(Date date)
    {
        return new LinkedHashSet<>(m_queryExecutor.query(getSQL("q_getReportsGeneratedBefore"), params().set("date", date),
            (ResultSet rs, int rowNum) -> new ReportID(rs.getInt("report_id"))));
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

    // //////////////////////////////////////////////////////////////////////////
    // Report configurations
    // //////////////////////////////////////////////////////////////////////////

    /** The kinds of the values that a report configuration lists beside its own row. */
    private static final String ITEM_SITE = "site";
    private static final String ITEM_GROUP = "group";
    private static final String ITEM_TAG = "tag";
    private static final String ITEM_ASSET = "asset";
    private static final String ITEM_SCAN = "scan";
    private static final String ITEM_USER = "user";
    private static final String ITEM_RECIPIENT = "recipient";
    private static final String ITEM_FILTER = "filter";
    private static final String ITEM_EXPORTER_PROPERTY = "exporter-property";
    private static final String ITEM_PARAMETER = "parameter";

    /** Maps a row holding a user who may own or read reports. */
    private static final RowMapper<User> USER_MAPPER = (ResultSet rs, int rowNum) -> {
        User user = new User(rs.getInt("user_id"));
        user.setUserName(rs.getString("login_name"));
        user.setFullName(rs.getString("full_name"));
        user.setEmail(rs.getString("email"));
        return user;
    };

    /**
     * Stores a new report configuration with its scope, access list, recipients and settings.
     *
     * @return the ID that the configuration was given.
     */
    public ReportConfigID createReportConfig(ReportConfig reportConfig)
    {
        ReportConfigID configID = m_queryExecutor.insert(getSQL("q_createReportConfig"), configParameters(reportConfig), m_configIDMapper);
        reportConfig.setID(configID);
        saveItems(configID, reportConfig);
        return configID;
    }

    /**
     * Stores the settings, scope, access list and recipients of an existing report configuration.
     */
    public void updateReportConfig(ReportConfig reportConfig)
    {
        m_queryExecutor.update(getSQL("q_updateReportConfig"), configParameters(reportConfig).set("configID", reportConfig.getID().getConfigID()));
        m_queryExecutor.update(getSQL("q_removeReportConfigItems"), params().set("configID", reportConfig.getID().getConfigID()));
        saveItems(reportConfig.getID(), reportConfig);
    }

    /**
     * @return the report configuration with its scope, access list and settings, or null when
     *         there is none.
     */
    public ReportConfig getReportConfig(ReportConfigID reportConfigID)
    {
        List<ReportConfig> configs = m_queryExecutor.query(getSQL("q_getReportConfig"), params().set("configID", reportConfigID.getConfigID()),
            new ReportConfigRowMapper(m_siloIDProvider.getID(), m_reportTemplateRepository));
        if (configs.isEmpty())
            return null;

        ReportConfig config = configs.get(0);
        config.setExporterConfig(new ReportExporterConfig(ReportFormat.fromExporterName(
            m_queryExecutor.getString(getSQL("q_getReportConfigExporter"), params().set("configID", reportConfigID.getConfigID())))));
        m_queryExecutor.query(getSQL("q_getReportConfigItems"), params().set("configID", reportConfigID.getConfigID()), (ResultSet rs) -> {
            String value = rs.getString("item_value");
            String key = rs.getString("item_key");
            switch (rs.getString("item_type"))
            {
                case ITEM_SITE: config.addSite(new SiteID(Integer.valueOf(value))); break;
                case ITEM_GROUP: config.addAssetGroup(new AssetGroupID(Integer.valueOf(value))); break;
                case ITEM_TAG: config.addTag(new TagID(Integer.valueOf(value))); break;
                case ITEM_ASSET: config.addAsset(new AssetID(Long.valueOf(value))); break;
                case ITEM_SCAN: config.addScan(new ScanID(Long.parseLong(value))); break;
                case ITEM_USER: config.addUser(Integer.parseInt(value)); break;
                case ITEM_RECIPIENT: config.addRecipient(value); break;
                case ITEM_FILTER: config.addFilter(key, value); break;
                case ITEM_EXPORTER_PROPERTY: config.setExporterProperty(key, value); break;
                case ITEM_PARAMETER: config.addParameter(key, value); break;
                default: break;
            }
        });
        return config;
    }

    /**
     * @return the ID of the report configuration of the name, or null when there is none.
     */
    public ReportConfigID getReportConfigID(String name)
    {
        List<ReportConfigID> ids = m_queryExecutor.query(getSQL("q_getReportConfigID"), params().set("name", name), m_configIDMapper);
        return ids.isEmpty() ? null : ids.get(0);
    }

    /**
     * @return the summaries of the report configurations of the silo.
     */
    public Collection<ReportConfigSummary> getReportConfigSummaries()
    {
        return m_queryExecutor.query(getSQL("q_getReportConfigSummaries"), noParams(), summaryMapper());
    }

    /**
     * @return the summaries of the report configurations that the user owns.
     */
    public Collection<ReportConfigSummary> getReportConfigSummaries(int userID)
    {
        return m_queryExecutor.query(getSQL("q_getReportConfigSummariesForOwner"), params().set("userID", userID), summaryMapper());
    }

    /**
     * @return the page of the summaries of the report configurations whose names contain the text.
     */
    public Page<ReportConfigSummary> getReportConfigSummaries(PageCriteria pageCriteria, String text)
    {
        ReportConfigSummaryRowMapper mapper = summaryMapper();
        List<ReportConfigSummary> summaries = m_queryExecutor.query(getSQL("q_getReportConfigSummaryPage", pageCriteria, mapper), params()
            .set("text", "%" + (text == null ? "" : text) + "%")
            .set("limit", pageCriteria.getRowsPerPage())
            .set("offset", pageCriteria.getStartIndex()), mapper);
        return Page.buildPage(mapper.getTotalPaginationCount(), summaries, pageCriteria);
    }

    /**
     * @return the summary of the report configuration, or null when there is none.
     */
    public ReportConfigSummary getReportConfigSummary(ReportConfigID reportConfigID)
    {
        return first(m_queryExecutor.query(getSQL("q_getReportConfigSummary"), params().set("configID", reportConfigID.getConfigID()), summaryMapper()));
    }

    /**
     * @return the summary of the report configuration that generated the report, or null when
     *         there is none.
     */
    public ReportConfigSummary getReportConfigSummary(ReportID reportID)
    {
        return first(m_queryExecutor.query(getSQL("q_getReportConfigSummaryForReport"), params().set("reportID", reportID), summaryMapper()));
    }

    /**
     * @return the summaries of the reports generated from the configuration, newest first.
     */
    public Collection<ReportSummary> getReportSummaries(ReportConfigID reportConfigID)
    {
        return m_queryExecutor.query(getSQL("q_getReportSummaries"), params().set("configID", reportConfigID.getConfigID()),
            new ReportSummaryRowMapper(m_reportRootDirectory.toPath(), m_siloIDProvider.getID(), reportConfigID));
    }

    /**
     * @return the IDs of the report configurations that the user owns.
     */
    public Collection<ReportConfigID> getReportConfigIDs(UserID ownerID)
    {
        return m_queryExecutor.query(getSQL("q_getReportConfigIDsForOwner"), params().set("userID", ownerID.getID()), m_configIDMapper);
    }

    /**
     * @return the number of report configurations that the user owns.
     */
    public int getReportConfigCount(UserID ownerID)
    {
        return getReportConfigIDs(ownerID).size();
    }

    /**
     * Gives the report configurations of one user to another.
     */
    public void reassignReportConfigs(UserID fromUserID, UserID toUserID)
    {
        m_queryExecutor.update(getSQL("q_reassignReportConfigs"), params().set("fromUserID", fromUserID.getID()).set("toUserID", toUserID.getID()));
    }

    // //////////////////////////////////////////////////////////////////////////
    // Generated reports
    // //////////////////////////////////////////////////////////////////////////

    /**
     * Records a report that starts to generate from the configuration.
     *
     * @return the ID of the report.
     */
    public ReportID createReport(ReportConfig reportConfig)
    {
        return m_queryExecutor.insert(getSQL("q_createReport"), params()
            .set("configID", reportConfig.getID().getConfigID())
            .set("status", ReportStatus.STARTED.getCode())
            .set("exporter", reportConfig.getExporterConfig().getFormat().getExporterName())
            .set("date", new Date()), (ResultSet rs, int rowNum) -> new ReportID(rs.getInt("rgen_id")));
    }

    /**
     * @return the reports of the configuration that are generating.
     */
    public Set<ReportID> getGeneratingReports(ReportConfigID reportConfigID)
    {
        return new LinkedHashSet<>(m_queryExecutor.query(getSQL("q_getReportsWithStatus"), params()
            .set("configID", reportConfigID.getConfigID())
            .set("status", ReportStatus.STARTED.getCode()), (ResultSet rs, int rowNum) -> new ReportID(rs.getInt("rgen_id"))));
    }

    /**
     * @return the configuration and file of the generated report, or null when there is none.
     */
    public ReportOutputInfo getReportOutputInfomation(ReportID reportID)
    {
        return first(m_queryExecutor.query(getSQL("q_getReportOutput"), params().set("reportID", reportID), (ResultSet rs, int rowNum) -> {
            ReportConfigID configID = new ReportConfigID(m_siloIDProvider.getID(), rs.getInt("rpt_id"));
            ReportFormat format = ReportFormat.fromExporterName(rs.getString("rexp_name"));
            return new ReportOutputInfo(configID, ReportPathAssembler.getReportFile(m_reportRootDirectory.toPath(), configID.getSiloID(),
                configID, new ReportID(rs.getInt("rgen_id")), format).toFile(), reportID);
        }));
    }

    /**
     * Removes the record of the generated report.
     *
     * @return true if the report was found.
     */
    public boolean removeReport(ReportID reportID)
    {
        return m_queryExecutor.update(getSQL("q_removeReport"), params().set("reportID", reportID)) > 0;
    }

    /**
     * @return the report formats that this console may not generate.
     */
    public Collection<ReportFormat> getRestrictedReportFormats()
    {
        List<ReportFormat> formats = new ArrayList<>();
        for (String id : m_queryExecutor.queryForList(getSQL("q_getRestrictedReportFormats"), noParams(), String.class))
        {
            ReportFormat format = ReportFormat.fromID(id);
            if (format != null)
                formats.add(format);
        }
        return formats;
    }

    /**
     * @return the assets that carry the tags of the configuration's scope.
     */
    public List<AssetID> getReportTagAssets(ReportConfigID reportConfigID)
    {
        return m_queryExecutor.query(getSQL("q_getReportTagAssets"), params().set("configID", reportConfigID.getConfigID()),
            (ResultSet rs, int rowNum) -> new AssetID(rs.getLong("asset_id")));
    }

    // //////////////////////////////////////////////////////////////////////////
    // Owners, readers and distribution
    // //////////////////////////////////////////////////////////////////////////

    /**
     * @return the users of the silo who may own report configurations.
     */
    public List<User> getEligibleReportOwners()
    {
        return m_queryExecutor.query(getSQL("q_getEligibleReportOwners"), noParams(), USER_MAPPER);
    }

    /**
     * @return the users of the silo who may be given access to reports.
     */
    public Collection<User> getEligibleReportUsers()
    {
        return m_queryExecutor.query(getSQL("q_getEligibleReportUsers"), noParams(), USER_MAPPER);
    }

    /**
     * @return the users on the access list of the configuration.
     */
    public Collection<User> getReportConfigUsers(ReportConfigID reportConfigID)
    {
        return m_queryExecutor.query(getSQL("q_getReportConfigUsers"), params().set("configID", reportConfigID.getConfigID()).set("itemType", ITEM_USER), USER_MAPPER);
    }

    /**
     * @return the user of the ID, or null when there is none.
     */
    public User getReportOwner(int userID)
    {
        return first(m_queryExecutor.query(getSQL("q_getReportOwner"), params().set("userID", userID), USER_MAPPER));
    }

    /**
     * @return the e-mail addresses of the users who may see every asset of the configuration's
     *         scope.
     */
    public Collection<String> getScopeAuthorizedRecipients(ReportConfigID reportConfigID)
    {
        return m_queryExecutor.queryForList(getSQL("q_getScopeAuthorizedRecipients"), params().set("configID", reportConfigID.getConfigID()), String.class);
    }

    /**
     * @return the global distribution that sends the configuration's reports, or null when there is
     *         none.
     */
    public GlobalDistributionID getDistributionForReport(ReportConfigID reportConfigID)
    {
        return first(m_queryExecutor.query(getSQL("q_getDistributionForReport"), params().set("configID", reportConfigID.getConfigID()),
            (ResultSet rs, int rowNum) -> new GlobalDistributionID(rs.getInt("distribution_id"))));
    }

    /**
     * Sends the configuration's reports through the global distribution.
     */
    public void saveReportDistribution(ReportConfigID reportConfigID, GlobalDistributionID distributionID)
    {
        removeDistributionsForReport(reportConfigID);
        m_queryExecutor.update(getSQL("q_saveReportDistribution"), params()
            .set("configID", reportConfigID.getConfigID())
            .set("distributionID", distributionID.getID()));
    }

    /**
     * Stops sending the configuration's reports through any global distribution.
     */
    public void removeDistributionsForReport(ReportConfigID reportConfigID)
    {
        m_queryExecutor.update(getSQL("q_removeDistributionsForReport"), params().set("configID", reportConfigID.getConfigID()));
    }

    private ReportConfigSummaryRowMapper summaryMapper()
    {
        return new ReportConfigSummaryRowMapper(m_reportRootDirectory, m_siloIDProvider.getID());
    }

    private Parameters configParameters(ReportConfig config)
    {
        return params()
            .set("name", config.getName())
            .set("templateID", config.getTemplate().getID().getID())
            .set("exporter", config.getExporterConfig().getFormat().getExporterName())
            .set("frequency", config.getReportFrequency() == null ? null : config.getReportFrequency().getID())
            .set("deliveryBits", config.deliveryFlags())
            .set("smtpRelay", config.getSMTPServer())
            .set("smtpFrom", config.getEmailSender())
            .set("owner", config.getOwner())
            .set("timezone", config.getTimezone())
            .set("language", config.getLanguage() == null ? null : config.getLanguage().toLanguageTag())
            .set("adHoc", config.isAdHoc())
            .set("baseline", config.getBaseline());
    }

    private void saveItems(ReportConfigID configID, ReportConfig config)
    {
        saveItems(configID, ITEM_SITE, config.getSites(), id -> String.valueOf(id.getID()));
        saveItems(configID, ITEM_GROUP, config.getAssetGroups(), id -> String.valueOf(id.getID()));
        saveItems(configID, ITEM_TAG, config.getTags(), id -> String.valueOf(id.getID()));
        saveItems(configID, ITEM_ASSET, config.getAssets(), id -> String.valueOf(id.getID()));
        saveItems(configID, ITEM_SCAN, config.getScans(), id -> String.valueOf(id.getID()));
        saveItems(configID, ITEM_USER, config.getUsers(), String::valueOf);
        saveItems(configID, ITEM_RECIPIENT, config.getRecipients(), String::valueOf);
        for (Map.Entry<String, List<String>> filter : config.getFilters().entrySet())
        {
            for (String value : filter.getValue())
                saveItem(configID, ITEM_FILTER, filter.getKey(), value);
        }
        for (Iterator<String> names = config.exporterPropertyNames(); names.hasNext();)
        {
            String name = names.next();
            saveItem(configID, ITEM_EXPORTER_PROPERTY, name, config.getExporterProperty(name));
        }
        for (Map.Entry<String, String> parameter : config.getParameters().entrySet())
            saveItem(configID, ITEM_PARAMETER, parameter.getKey(), parameter.getValue());
    }

    private <T> void saveItems(ReportConfigID configID, String type, Collection<T> values, Function<T, String> toValue)
    {
        for (T value : values)
            saveItem(configID, type, null, toValue.apply(value));
    }

    private void saveItem(ReportConfigID configID, String type, String key, String value)
    {
        m_queryExecutor.update(getSQL("q_createReportConfigItem"), params()
            .set("configID", configID.getConfigID())
            .set("itemType", type)
            .set("itemKey", key)
            .set("itemValue", value));
    }

    private static <T> T first(List<T> values)
    {
        return values.isEmpty() ? null : values.get(0);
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
