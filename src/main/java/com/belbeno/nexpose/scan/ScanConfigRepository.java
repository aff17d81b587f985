/*
 * Stores and loads scan configurations and the per-schedule scan details of sites by running named
 * SQL statements through the inherited query executor, and every ID it builds is tied to the silo
 * from the silo ID provider. A full load reads one config row for its template ID and engine,
 * resolves the template through the scan template repository, looks up the owning site, and then
 * has a Quartz repeater builder attach blackouts and schedules from the scheduler service. The
 * three collaborators are injected through setters and must be set before any loading method that
 * uses them runs. The scheduled-scan lookups key on a schedule and site, or on a scan, and read
 * their single value through nullable row mappers.
 */
package com.belbeno.nexpose.scan;

import com.belbeno.contracts.Contracts;
import com.belbeno.editions.LicensedOption;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.nsc.scan.ScanConfigID;
import com.belbeno.nex.nsc.scan.ScanTemplateID;
import com.belbeno.nex.nsc.scan.dao.ScanConfigIDRowMapper;
import com.belbeno.nex.nsc.scan.dao.ScanTemplateIDRowMapper;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.nsc.site.dao.SiteIDRowMapper;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.nex.system.silo.SiloSetting;
import com.belbeno.nexpose.admin.AdministrationRepository;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.scheduler.QuartzRepeaterBuilder;
import com.belbeno.nexpose.scheduler.ScanScheduleID;
import com.belbeno.nexpose.scheduler.ScanScheduleIDRowMapper;
import com.belbeno.nexpose.scheduler.SchedulerService;
import com.belbeno.nexpose.scheduler.TimezoneID;
import com.belbeno.nexpose.scheduler.TimezoneIDRowMapper;
import com.belbeno.scan.config.BaseScanTemplate;
import com.belbeno.spring.jdbc.mapper.IntegerRowMapper;
import com.belbeno.spring.jdbc.mapper.StringRowMapper;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.stereotype.Repository;

import static com.belbeno.spring.jdbc.query.parameters.Parameters.params;

@Repository
public class ScanConfigRepository extends DatabaseRepository<ScanConfigRepository>
{
    /**
     * Turns a template ID string into a full template for every config load.
     */
    private ScanTemplateRepository m_scanTemplateRepository;
    /**
     * Read only by isGlobalControlScanEnabled, to fetch the silo settings.
     */
    private AdministrationRepository m_adminRepository;
    /**
     * Handed to a new QuartzRepeaterBuilder each time schedules are attached to a loaded config.
     */
    private SchedulerService m_schedulerService;

    public void setScanTemplateRepository(ScanTemplateRepository scanTemplateRepository)
    {
        m_scanTemplateRepository = scanTemplateRepository;
    }

    public void setAdministrationRepository(AdministrationRepository adminRepository)
    {
        m_adminRepository = adminRepository;
    }

    public void setSchedulerService(SchedulerService schedulerService)
    {
        m_schedulerService = schedulerService;
    }

    /**
     * Overwrites the engine and template of an existing row, so the config must already carry an
     * ID, as set by createScanConfig or by one of the load methods.
     */
    public void updateScanConfig(ScanConfig scanConfig)
    {
        Objects.requireNonNull(scanConfig, "The scan configuration cannot be null");

        m_queryExecutor.update(getSQL("q_updateScanConfig"), params()
                .set("engineID", scanConfig.getEngine())
                .set("cfgID", scanConfig.getID().getConfigID())
                .set("scanTemplateID", scanConfig.getScanTemplate().getID())
        );
    }

    /**
     * Inserts a row with the engine and template, then writes the new silo-scoped ID back into the
     * passed config as well as returning it, so a later updateScanConfig on the same object
     * targets this row.
     */
    public ScanConfigID createScanConfig(ScanConfig scanConfig)
    {
        Objects.requireNonNull(scanConfig, "The scan configuration parameter cannot be null");

        KeyHolder keyHolder = new GeneratedKeyHolder();

        Parameters parameters = params()
                .set("engineID", scanConfig.getEngine())
                .set("scanTemplateID", scanConfig.getScanTemplate().getID());

        m_queryExecutor.update(getSQL("q_createScanCfg"), parameters, keyHolder);

        // The generated key is read by its column name, and the cast expects the driver to report
        // it as an Integer.
        int cfgID = (int)keyHolder.getKeys().get("cfg_id");

        ScanConfigID scanConfigID = new ScanConfigID(m_siloIDProvider.getID(), cfgID);
        scanConfig.setID(scanConfigID);

        return scanConfigID;
    }

    /**
     * Fetches the engine's config IDs first, then fully loads each one through
     * getScanConfig(ScanConfigID), so each config costs its own set of queries. An entry can be
     * null when that overload finds no config row or no site.
     */
    public List<ScanConfig> getScanConfigs(EngineID engineID)
    {
        List<ScanConfig> scanConfigs = new ArrayList<>();

        List<ScanConfigID> scanConfigIDs = m_queryExecutor.query(getSQL("q_getScanConfigIdsByEngineID"),
                params().set("engineID", engineID), new ScanConfigIDRowMapper(m_siloIDProvider.getID()));

        for (ScanConfigID scanConfigID : scanConfigIDs)
            scanConfigs.add(getScanConfig(scanConfigID));

        return scanConfigs;
    }

    /**
     * Returns null when the config row is missing or no site owns the config; otherwise it returns
     * the config with its blackouts and schedules attached.
     */
    public ScanConfig getScanConfig(ScanConfigID scanConfigID)
    {
        int configID = scanConfigID.getConfigID();

        Parameters params = params().set("configID", configID);

        SqlRowSet rowSet = m_queryExecutor.queryForRowSet(getSQL("q_scanConfig"), params);

        if (!rowSet.next())
            return null;

        String scanTemplateID = rowSet.getString("stmpl_id");

        // A missing engine is represented by -1
        int engineID = rowSet.getInt("seng_id");
        // getInt returns 0 for SQL NULL, so wasNull is what tells a null column apart from a real
        // engine 0.
        if (rowSet.wasNull())
            engineID = -1;

        BaseScanTemplate scanTemplate = m_scanTemplateRepository.getScanTemplate(scanTemplateID);

        ScanConfig scanConfig = new ScanConfig(scanTemplate, engineID);
        scanConfig.setID(new ScanConfigID(m_siloIDProvider.getID(), configID));

        // This reuses the configID parameters. Without an owning site there is nothing to build
        // schedules from, so the whole load yields null.
        SiteID siteID = m_queryExecutor.query(getSQL("q_siteIDForConfig"), params,
                new SiteIDRowMapper().nullableObject());
        if (siteID == null)
            return null;

        return addSchedulesToConfigAndReturn(scanConfig, siteID);
    }

    /**
     * Resolves the config through the scan, then delegates to the int overload, which includes
     * schedules. It throws IllegalArgumentException when the scan is null or has no config.
     */
    public ScanConfig getScanConfig(ScanID scanID)
    {
        if(scanID == null)
            throw new IllegalArgumentException("The scan ID parameter cannot be null");

        ScanConfigID scanConfigID = getScanConfigID(scanID);
        if(scanConfigID == null)
            throw new IllegalArgumentException("The scan configuration ID " + scanConfigID + " cannot be found.");

        return getScanConfig(scanConfigID.getConfigID());
    }

    /**
     * Same lookup as getScanConfig(ScanID) but without schedules. A null scanID is rejected inside
     * getScanConfigID.
     */
    public ScanConfig getScanConfigWithoutSchedules (ScanID scanID)
    {
        ScanConfigID scanConfigID = getScanConfigID(scanID);
        if(scanConfigID == null)
            throw new IllegalArgumentException("The scan configuration ID cannot be found.");

        return getScanConfigWithoutSchedules(scanConfigID.getConfigID());
    }

    /**
     * Returns the cfg_id of the first matching row as a silo-scoped ID, or null when the scan has
     * no config row.
     */
    public ScanConfigID getScanConfigID (ScanID scanID)
    {
        if(scanID == null)
            throw new IllegalArgumentException("The scan ID parameter cannot be null");

        Parameters params = params().set("scanID", scanID);

        SqlRowSet rowSet = m_queryExecutor.queryForRowSet(getSQL("q_cfgIDForScan"), params);
        if (rowSet.next())
            return new ScanConfigID(m_siloIDProvider.getID(), rowSet.getInt("cfg_id"));

        return null;
    }

    /**
     * Builds the config through getScanConfigWithoutSchedules, so the template also gets the
     * global control flag. It returns null when no site owns the config, even if the config row
     * exists. Schedules are attached only when the config was found.
     */
    public ScanConfig getScanConfig(int configID)
    {
        ScanConfig scanConfig = getScanConfigWithoutSchedules(configID);

        Parameters params = params().set("configID", configID);

        SiteID siteID = m_queryExecutor.query(getSQL("q_siteIDForConfig"), params,
                new SiteIDRowMapper().nullableObject());
        if (siteID == null)
            return null;

        if (scanConfig != null)
            scanConfig = addSchedulesToConfigAndReturn(scanConfig, siteID);

        return scanConfig;
    }

    /**
     * Loads the config row and its template without touching the scheduler, and returns null when
     * the row is missing.
     */
    public ScanConfig getScanConfigWithoutSchedules(int configID)
    {
        Parameters params = params().set("configID", configID);

        SqlRowSet rowSet = m_queryExecutor.queryForRowSet(getSQL("q_scanConfig"), params);

        if (!rowSet.next())
            return null;

        String scanTemplateID = rowSet.getString("stmpl_id");

        int engineID = rowSet.getInt("seng_id");
        if (rowSet.wasNull())
            engineID = -1;

        BaseScanTemplate scanTemplate = m_scanTemplateRepository.getScanTemplate(scanTemplateID);
        // The template's global control flag is set from the license and the silo setting each
        // time it is loaded.
        scanTemplate.setGlobalControlsScanEnabled(isGlobalControlScanEnabled());

        ScanConfig scanConfig = new ScanConfig(scanTemplate, engineID);
        scanConfig.setID(new ScanConfigID(m_siloIDProvider.getID(), configID));

        return scanConfig;
    }

    /**
     * Ignores the template stored on the config row and uses the given template instead, while
     * keeping the stored engine. It returns null when the config row or its owning site is
     * missing.
     */
    public ScanConfig getScanConfigWithTemplate(int configID, ScanTemplateID scanTemplateID)
    {
        Parameters params = params().set("configID", configID);

        SqlRowSet rowSet = m_queryExecutor.queryForRowSet(getSQL("q_scanConfig"), params);

        if (!rowSet.next())
            return null;

        int engineID = rowSet.getInt("seng_id");
        if (rowSet.wasNull())
            engineID = -1;

        BaseScanTemplate scanTemplate = m_scanTemplateRepository.getScanTemplate(scanTemplateID.getID());
        scanTemplate.setGlobalControlsScanEnabled(isGlobalControlScanEnabled());

        ScanConfig scanConfig = new ScanConfig(scanTemplate, engineID);
        scanConfig.setID(new ScanConfigID(m_siloIDProvider.getID(), configID));

        SiteID siteID = m_queryExecutor.query(getSQL("q_siteIDForConfig"), params,
                new SiteIDRowMapper().nullableObject());
        if (siteID == null)
            return null;

        return addSchedulesToConfigAndReturn(scanConfig, siteID);
    }

    /**
     * Records the name, template, timezone, scan, user and engine for one schedule of a site. The
     * silo ID is bound as the schedname parameter.
     */
    public void insertScheduledScanDetails(SiloID siloID, ScanScheduleID scheduleID, SiteID siteID,
                                           ScanTemplateID scanTemplateID, ScanID scanID,
                                           TimezoneID timezoneID, String scanName, EngineID engineID, String username)
    {
        Contracts.nonNullValue(siloID, "The siloID parameter cannot be null.");
        Contracts.nonNullValue(scheduleID, "The scheduleID parameter cannot be null.");
        Contracts.nonNullValue(siteID, "The siteID parameter cannot be null.");
        Contracts.nonNullValue(scanTemplateID, "The template parameter cannot be null.");
        Contracts.nonNullValue(timezoneID, "The timezone parameter cannot be null.");

        // scanID is dereferenced here without a prior check, so a null scanID throws
        // NullPointerException. scanName, username and engineID are passed through as given.
        Parameters params = params()
            .set("schedname", siloID.getID())
            .set("scanname", scanName)
            .set("schedID", scheduleID.getID())
            .set("siteID", siteID.getID())
            .set("scantemplate", scanTemplateID.getID())
            .set("scantimezone", timezoneID.getID())
            .set("scanID", scanID.getID())
            .set("username", username)
            .set("engineID", engineID);

        m_queryExecutor.update(getSQL("q_insertScheduledScanDetails"), params);
    }

    /**
     * Gives the template stored for this schedule and site, or null when no row matches.
     */
    public ScanTemplateID getScheduledScanTemplate(ScanScheduleID scheduleID, SiteID siteID)
    {
        Contracts.nonNullValue(scheduleID, "The scheduleID parameter cannot be null.");
        Contracts.nonNullValue(siteID, "The siteID parameter cannot be null.");

        Parameters params = params()
                .set("scheduleID", scheduleID)
                .set("siteID", siteID);

        return m_queryExecutor.query(getSQL("q_templateForScheduledScan"), params,
                new ScanTemplateIDRowMapper("scan_template").nullableObject());
    }

    /**
     * Gives the engine stored for this schedule and site, or null when no row matches.
     */
    public EngineID getEngineForScheduledScan(ScanScheduleID scheduleID, SiteID siteID)
    {
        Contracts.nonNullValue(scheduleID, "The scheduleID parameter cannot be null.");
        Contracts.nonNullValue(siteID, "The siteID parameter cannot be null.");

        Parameters params = params()
                .set("scheduleID", scheduleID)
                .set("siteID", siteID);

        return m_queryExecutor.query(getSQL("q_engineForScheduledScan"), params,
                new EngineIDRowMapper("engine_id").nullableObject());
    }

    /**
     * Finds the engine through the scan's most recent schedule entry, as the
     * q_engineForLastSchedule statement selects it, or null when none exists.
     */
    public EngineID getEngineForScheduledScan(ScanID scanID)
    {
        Contracts.nonNullValue(scanID, "The scanID parameter cannot be null.");

        Parameters params = params()
                .set("scanID", scanID);

        return m_queryExecutor.query(getSQL("q_engineForLastSchedule"), params,
                new EngineIDRowMapper("engine_id").nullableObject());
    }

    /**
     * Gives the template of the scheduled-scan entry that refers to this scan, or null when there
     * is none.
     */
    public ScanTemplateID getScheduledScanTemplateForScanID(ScanID scanID)
    {
        Contracts.nonNullValue(scanID, "The scanID parameter cannot be null.");

        Parameters params = params()
                .set("scanID", scanID);

        return m_queryExecutor.query(getSQL("q_templateForScheduledScanID"), params,
                new ScanTemplateIDRowMapper("scan_template").nullableObject());
    }

    /**
     * Maps a scan back to the schedule of this site that launched it, or null when there is none.
     */
    public ScanScheduleID getScheduledScanIDForScanID(ScanID scanID, SiteID siteID)
    {
        Contracts.nonNullValue(scanID, "The scanID parameter cannot be null.");
        Contracts.nonNullValue(siteID, "The siteID parameter cannot be null.");

        Parameters params = params()
                .set("scanID", scanID)
                .set("siteID", siteID);

        return m_queryExecutor.query(getSQL("q_scheduleIDForScheduledScanID"), params,
                new ScanScheduleIDRowMapper().nullableObject());
    }

    /**
     * Gives the scan name stored for this schedule and site, or null when no row matches.
     */
    public String getScanName(ScanScheduleID scheduleID, SiteID siteID)
    {
        Contracts.nonNullValue(scheduleID, "The scheduleID parameter cannot be null.");
        Contracts.nonNullValue(siteID, "The siteID parameter cannot be null.");

        Parameters params = params()
                .set("scheduleID", scheduleID)
                .set("siteID", siteID);

        return m_queryExecutor.query(getSQL("q_nameForScheduledScan"), params,
                new StringRowMapper("scan_name").nullableObject());
    }

    /**
     * Gives the user recorded for this schedule and site, or null when no row matches.
     */
    public String getScheduleUsername(ScanScheduleID scheduleID, SiteID siteID)
    {
        Contracts.nonNullValue(scheduleID, "The scheduleID parameter cannot be null.");
        Contracts.nonNullValue(siteID, "The siteID parameter cannot be null.");

        Parameters params = params()
                .set("scheduleID", scheduleID)
                .set("siteID", siteID);

        return m_queryExecutor.query(getSQL("q_usernameForScheduledScan"), params,
                new StringRowMapper("username").nullableObject());
    }

    /**
     * Gives the timezone stored for this schedule and site, or null when no row matches.
     */
    public TimezoneID getTimezoneForSchedule(ScanScheduleID scheduleID, SiteID siteID)
    {
        Contracts.nonNullValue(scheduleID, "The scheduleID parameter cannot be null.");
        Contracts.nonNullValue(siteID, "The siteID parameter cannot be null.");

        Parameters params = params()
                .set("scheduleID", scheduleID)
                .set("siteID", siteID);

        return m_queryExecutor.query(getSQL("q_timezoneForScheduledScan"), params,
                new TimezoneIDRowMapper().nullableObject());
    }

    /**
     * Wraps the site_id of every row, in result order, into a list, which is empty when no
     * schedule uses the template.
     */
    public ArrayList<SiteID> getSitesWithSchedulesUsingTemplate(ScanTemplateID scanTemplateID)
    {
        return m_queryExecutor.query(getSQL("q_getSitesWithSchedulesUsingTemplate"),
                params().set("templateID", scanTemplateID.getID()), (final ResultSet resultSet) -> {

            final ArrayList<SiteID> siteIDs = new ArrayList<>();

            while (resultSet.next())
                siteIDs.add(new SiteID(resultSet.getInt("site_id")));

            return siteIDs;
        });
    }

    /**
     * Same collection as getSitesWithSchedulesUsingTemplate, keyed on engine.
     */
    public ArrayList<SiteID> sitesWithSchedulesUsingEngine(EngineID engineID)
    {
        return  m_queryExecutor.query(getSQL("q_sitesWithSchedulesUsingEngine"),
                params().set("engineID", engineID.getID()), (final ResultSet resultSet) ->{

                    final ArrayList<SiteID> siteIDs = new ArrayList<>();

                    while (resultSet.next())
                        siteIDs.add(new SiteID(resultSet.getInt("site_id")));

                    return siteIDs;
                });
    }

    /**
     * Takes the largest returned sched_id, and returns 0 when there are no rows. For example, rows
     * 3, 7 and 5 give 7. Because the search starts at 0, IDs of 0 or below never win.
     */
    public int getLastScheduleID(SiteID siteID)
    {
        List<Integer> scheduleIDs = m_queryExecutor.query(getSQL("q_getLastScheduleID"), params()
                        .set("siteID", siteID), new IntegerRowMapper("sched_id"));

        int scheduleID = 0;
        for (int id : scheduleIDs)
        {
            if (id > scheduleID)
                scheduleID = id;
        }

        return scheduleID;
    }

    /**
     * Contracts.nonNullValue returns the scan ID it checks, so a null scan fails before the query
     * runs. The result is null when no row matches.
     */
    public ScanTemplateID getScanTemplateUsingScanID(ScanID scanID)
    {
        return m_queryExecutor.query(getSQL("q_getScanTemplateUsingScanID"), params().set("scanID",
                        Contracts.nonNullValue(scanID, "scan ID")),
                        new ScanTemplateIDRowMapper("scan_template").nullableObject());
    }

    /**
     * Uses the first row's last_scan_id. When there are no rows it returns ScanID(-1) as a marker
     * rather than null, so callers must test for -1.
     */
    public ScanID getLastScheduledScanID(SiloID siloID, SiteID siteID, ScanScheduleID scanScheduleID)
    {
        Contracts.nonNullValue(siloID, "The siloID parameter cannot be null.");
        Contracts.nonNullValue(scanScheduleID, "The scheduleID parameter cannot be null.");
        Contracts.nonNullValue(siteID, "The siteID parameter cannot be null.");

        List<Integer> scanIDList = m_queryExecutor.query(getSQL("q_getLastScheduledScanID"), params()
                        .set("schedname", siloID)
                        .set("schedID", scanScheduleID)
                        .set("siteID", siteID),
                new IntegerRowMapper("last_scan_id"));

        if (scanIDList.size() > 0)
            return new ScanID(scanIDList.get(0));

        return new ScanID(-1L);
    }

    /**
     * Deletes the stored details for this site's schedule. The insert, update and lookup methods
     * above all work on these stored details.
     */
    public void removeScheduledScanDetails(SiteID siteID, ScanScheduleID scheduleID)
    {
        Contracts.nonNullValue(siteID, "The siteID parameter cannot be null.");
        Contracts.nonNullValue(scheduleID, "The scheduleID parameter cannot be null.");

        m_queryExecutor.update(getSQL("q_removeScheduledScanTemplates"), params()
                .set("siteID", siteID)
                .set("scheduleID", scheduleID));
    }

    /**
     * Points the stored schedule entry of this silo, site and schedule at the given scan, which
     * getLastScheduledScanID later reads back.
     */
    public void updateScheduledScanID(ScanID scanID, SiloID siloID, SiteID siteID, ScanScheduleID scheduleID)
            throws SQLException
    {
        Contracts.nonNullValue(siloID, "The siloID parameter cannot be null.");
        Contracts.nonNullValue(scheduleID, "The scheduleID parameter cannot be null.");
        Contracts.nonNullValue(siteID, "The siteID parameter cannot be null.");
        Contracts.nonNullValue(scanID, "The template parameter cannot be null.");

        m_queryExecutor.update(getSQL("q_updateScheduledScanID"), params()
                .set("schedname", siloID)
                .set("schedID", scheduleID)
                .set("siteID", siteID)
                .set("scanID", scanID));
    }

    /**
     * Gives the base repository its concrete type for chained calls.
     */
    @Override
    protected ScanConfigRepository self()
    {
        return this;
    }

    /**
     * Uses a fresh builder on each call and adds blackouts before the schedule. Callers receive
     * whatever addQuartzSchedule returns.
     */
    private ScanConfig addSchedulesToConfigAndReturn(ScanConfig scanConfig, SiteID siteID)
    {
        QuartzRepeaterBuilder repeaterBuilder = new QuartzRepeaterBuilder(m_schedulerService);
        repeaterBuilder.addQuartzBlackout(scanConfig, m_siloIDProvider.getID(), siteID);
        return repeaterBuilder.addQuartzSchedule(scanConfig, m_siloIDProvider.getID(), siteID);
    }

    /**
     * Returns true only when a feature set exists, the CENTRICS option is licensed and the silo's
     * CONTROL_SCAN_ENABLED setting parses as true. A missing setting parses as false. Any
     * Throwable is logged and turned into false, so template loading never fails because of this
     * check.
     */
    private boolean isGlobalControlScanEnabled()
    {
        try
        {
            FeatureSet featureSet = FeatureSet.getFeatureSet();
            if(featureSet == null)
                return false;

            if(featureSet.isLicensedOption(LicensedOption.CENTRICS) == false)
                return false;

            Map<SiloSetting, String> settings = m_adminRepository.getSiloSettings();
            String enabledControlScansEntry = settings.get(SiloSetting.CONTROL_SCAN_ENABLED);
            return Boolean.parseBoolean(enabledControlScansEntry);
        }
        catch (Throwable e)
        {
            LoggerConstants.DEFAULT_LOGGER.error("There was a problem retrieving silo setting", e);
        }

        return false;
    }
}
