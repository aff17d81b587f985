/*
 * Collects usage statistics into a flat map of string keys to string values. generateStatistics
 * first lets the superclass fill the caller's map. It then builds a Callable that reads counts and
 * settings from repositories and services obtained through the static bean providers, wraps it in
 * a SiloTask for the default silo under the system user, runs it on the shared task executor and
 * waits for its result before merging it in. Several helpers pass a callback to forEachSilo and
 * add each run's result to a running total kept in a local map that was seeded with zeros. Counts
 * and flags are stored as decimal or boolean strings, grouped counts as JSON text from json-lib,
 * and missing data as an empty string, "-1" or an absent key. Three nested enums turn alert filter
 * bit masks and severity thresholds into the labels that the engine alert statistics count.
 */
package com.belbeno.nexpose.nsc;

import com.google.common.base.Strings;
import com.belbeno.lang.Pair;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.SiloTask;
import com.belbeno.multitenant.user.SystemUserID;
import com.belbeno.nex.domain.asset.AssetRepository;
import com.belbeno.nex.domain.statistics.StatisticConstants;
import com.belbeno.nex.domain.tag.TagRepository;
import com.belbeno.nex.nsc.site.discovery.DiscoveryType;
import com.belbeno.nex.nsc.user.UserRepository;
import com.belbeno.nex.nsc.warehouse.IdentifiableWarehouseConfig;
import com.belbeno.nex.nsc.warehouse.WarehouseExportEvent;
import com.belbeno.nex.nsc.warehouse.WarehouseService;
import com.belbeno.nex.system.notification.ProductNotification;
import com.belbeno.nex.system.notification.ProductNotificationID;
import com.belbeno.nex.system.silo.ISiloExecutor;
import com.belbeno.nex.system.silo.SiloServiceException;
import com.belbeno.nex.system.silo.SiloSetting;
import com.belbeno.nexpose.admin.AdministrationRepository;
import com.belbeno.nexpose.alert.IAlertFilter;
import com.belbeno.nexpose.alert.IAlertSettings;
import com.belbeno.nexpose.alert.IScanAlertFilter;
import com.belbeno.nexpose.alert.IVulnerabilityAlertFilter;
import com.belbeno.nexpose.credentials.repo.ScanCredentialRepository;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.nsc.legacy.NSCAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.policy.PolicyStatisticsRepository;
import com.belbeno.nexpose.report.ReportRepository;
import com.belbeno.nexpose.scan.UnlicensedScanTemplateException;
import com.belbeno.nexpose.site.Site;
import com.belbeno.nexpose.site.SiteService;
import com.belbeno.nexpose.site.repo.SiteRepositoryException;
import com.belbeno.nexpose.site.service.SiteServiceException;
import com.belbeno.updater.UpdateStatisticsGenerator;

import java.io.File;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.sf.json.JSONSerializer;

/**
 * NSC component statistic generator.
 */
public class NSCUsageStatisticsGenerator extends UpdateStatisticsGenerator
{
    /**
     * Usage statistic keys.
     */
    public static final String STATS_LAST_USER_LOGIN_TIME = "nexpose.usage.last.user.login.time";
    /**
     * Each constant in this block is used as a key in the string map that generateStatistics
     * fills. The string value, not the constant name, is what lands in that map, so editing a
     * value changes the key that is emitted, while renaming a constant changes nothing in the
     * output.
     */
    public static final String STATS_LAST_SCAN_TIME = "nexpose.usage.last.scan.time";
    public static final String STATS_ASSETS_WITH_VULN_RESULTS = "nexpose.usage.assets.with.vuln.results";
    public static final String STATS_ASSETS_WITH_POLICY_RESULTS = "nexpose.usage.assets.with.policy.results";
    /**
     * The three asset-result keys and the scanned-address key get their values from totals summed
     * over every run of the forEachSilo callback in generateStatistics, not from a single
     * repository read.
     */
    public static final String STATS_ASSETS_WITH_POLICY_OR_VULN_RESULTS =
            "nexpose.usage.assets.with.policy.or.vuln.results";
    public static final String STATS_SCANNED_ADDRESS = "nexpose.usage.scanned.addresses";
    public static final String STATS_CUSTOM_SCAN_TEMPLATES = "nexpose.usage.custom.scan.templates";
    public static final String STATS_USER_NOTIFICATIONS_DISMISSED = "nexpose.usage.notifications.users.dismissed";
    public static final String STATS_USER_NOTIFICATIONS_READ = "nexpose.usage.notifications.users.read";
    public static final String STATS_SHARED_CREDENTIALS = "nexpose.usage.shared.credentials";
    public static final String STATS_SITES_PER_SCAN_TEMPLATE = "nexpose.usage.site.per.scan.template";
    public static final String STATS_ASSET_GROUPS = "nexpose.usage.asset.groups";
    /**
     * Stored as the JSON form of the user repository's per-role count map, so its inner keys are
     * whatever role names that map holds.
     */
    public static final String STATS_USERS_PER_ROLE = "nexpose.usage.users.per.role";
    public static final String STATS_SCAN_ENGINES = "nexpose.usage.scan.engines";
    public static final String STATS_SCAN_ENGINES_INITIATED_CONNECTION =
            "nexpose.usage.scan.engines.initiated.connection";
    /**
     * Filled from the SCAN_COUNT entry of the scan repository's statistics map, next to the
     * last-scan-time and web-scan entries of the same map.
     */
    public static final String STATS_SCANS = "nexpose.usage.scans";
    public static final String STATS_REPORTS_PER_TEMPLATE = "nexpose.usage.reports.per.template";
    public static final String STATS_DATABASE_EXPORT_ENABLED = "nexpose.usage.dbExportEnabled";
    public static final String STATS_WAREHOUSE_EXPORT_CONFIGURED = "nexpose.usage.warehouse.export.configured";
    public static final String STATS_WAREHOUSE_EXPORT_ENABLED = "nexpose.usage.warehouse.export.enabled";
    public static final String STATS_WAREHOUSE_EXPORT_SCHEMA_TYPE = "nexpose.usage.warehouse.export.schema.type";
    public static final String STATS_WAREHOUSE_EXPORT_SCHEDULE = "nexpose.usage.warehouse.export.schedule";
    public static final String STATS_WAREHOUSE_EXPORT_LAST_EXPORT = "nexpose.usage.warehouse.export.last.exported";
    public static final String STATS_WAREHOUSE_EXPORT_LAST_STATUS = "nexpose.usage.warehouse.export.last.status";
    public static final String STATS_WAREHOUSE_EXPORT_LAST_DURATION = "nexpose.usage.warehouse.export.last.duration";
    public static final String STATS_RISK_MODEL = "nexpose.usage.risk.model";
    public static final String STATS_WEB_SCANS = "nexpose.usage.web.scans";
    public static final String STATS_CUSTOM_REPORT_TEMPLATES = "nexpose.usage.custom.report.templates";
    /**
     * Its value is a JSON object made of the discovery config repository's statistics plus a SONAR
     * entry that is 1 or 0.
     */
    public static final String STATS_FEATURES_ENABLED = "nexpose.usage.features.enabled";
    public static final String STATS_SCREEN_RESOLUTION = "nexpose.usage.screen.resolution";
    public static final String STATS_INCREMENTAL_SCAN_RESULTS = "nexpose.usage.scan.incremental";
    /**
     * The three pool keys are written only when a FeatureSet is available and the pool counting
     * does not throw; otherwise some or all of them are absent from the result.
     */
    public static final String STATS_INTERLEAVING_POOLS_ASSIGNED = "nexpose.usage.scan.pools.interleaving.count";
    public static final String STATS_LOAD_BALANCED_POOLS_ASSIGNED = "nexpose.usage.scan.pools.loadbalanced.count";
    public static final String STATS_ROUND_ROBIN_POOLS_ASSIGNED = "nexpose.usage.scan.pools.roundrobin.count";
    public static final String STATS_ASSETS_PER_HOSTTYPE = "nexpose.usage.assets.by.type";
    public static final String STATS_CROSS_SITE_CORRELATION = "nexpose.usage.cross.site.correlation";
    /**
     * Stored as the JSON form of the asset repository's per-origin count map, read once outside
     * any forEachSilo callback.
     */
    public static final String STATS_ASSET_COUNT_BY_ORIGIN = "nexpose.usage.asset.count.origin";
    public static final String STATS_REPORTS_FOR_SCAN = "nexpose.usage.reports.scope.scan.total";
    public static final String STATS_POLICY_REPORTS_FOR_SCAN =
            "nexpose.usage.reports.scope.scan.total.policyReports";
    /**
     * Not a complete key: each SQL export version returned by the report repository is appended to
     * it, so a version key of "2" produces a key ending in ".v2".
     */
    public static final String STATS_SQL_EXPORT_REPORTS_FOR_SCAN_PREFIX =
            "nexpose.usage.reports.scope.scan.total.sqlExport.v";
    /**
     * Holds the number of times the forEachSilo callback ran in generateSiloCountStat, as a
     * decimal string, or the partial count if that call threw.
     */
    public static final String STATS_SILO_COUNT = "nexpose.usage.silo.count";
    /**
     * Despite reading like a flag, its value is a count, as a decimal string, of the callback runs
     * in which the ICS feed UID setting was non-empty.
     */
    public static final String STATS_ICS_SUBSCRIPTION_ENABLED = "nexpose.usage.calendar.subscription.enabled";
    // Engine Alerts
    public static final String HAS_ENGINE_ALERTS = "nexpose.usage.engine.alerts.exist";
    /**
     * Becomes "true" as soon as one custom scan template reports its Windows service editor as
     * enabled, and "false" otherwise.
     */
    public static final String WINDOWS_SERVICES_ENABLED = "nexpose.usage.windows.services.enabled";
    public static final String ENGINE_ALERTS_ENABLED = "nexpose.usage.engine.alerts.enabled";
    /**
     * The sum of the sizes of the first lists returned by getSiteAlertSettings across all sites;
     * the disabled count below sums the second lists in the same way.
     */
    public static final String NUMBER_OF_ENGINE_ALERTS_ENABLED = "nexpose.usage.engine.alerts.enabled.count";
    public static final String NUMBER_OF_ENGINE_ALERTS_DISABLED = "nexpose.usage.engine.alerts.disabled.count";
    public static final String ENGINE_ALERTS_SCAN_EVENTS_ENABLED = "nexpose.usage.engine.alerts.scanEvents.enabled";
    /**
     * A JSON object of lowercase scan event names to counts. It is left out of the result entirely
     * when no enabled alert produced a scan event type.
     */
    public static final String ENGINE_ALERTS_SCAN_EVENT_TYPES = "nexpose.usage.engine.alerts.scanEvents.types";
    public static final String ENGINE_ALERTS_VULNERABILITY_EVENTS_ENABLED =
            "nexpose.usage.engine.alerts.vulnEvents.enabled";
    /**
     * A JSON object keyed by the VulnerabilityAlertSeverity labels any, severeAndCritical and
     * onlyCritical. It is omitted when no enabled alert had a confirmation level set.
     */
    public static final String ENGINE_ALERTS_VULN_EVENT_SEVERITIES = "nexpose.usage.engine.alerts.vulnEvents.severity";
    public static final String ENGINE_ALERTS_VULN_EVENT_CONFIRMATION =
            "nexpose.usage.engine.alerts.vulnEvents.confirmation";
    public static final String ENGINE_ALERTS_NOTIFICATION_METHODS =
            "nexpose.usage.engine.alerts.notifications.types";

    // Exposure Analytics
    public static final String EXPOSURE_ANALYTICS_ENABLED = "nexpose.usage.ea.enabled";
    /**
     * Written with String.valueOf, so a null UUID from the config is stored as the text "null"
     * rather than being left out.
     */
    public static final String CONSOLE_UUID = "nexpose.usage.console.uuid";
    public static final String STATS_BACKUP_SCHEDULE_ENABLED = "nexpose.usage.backup.scheduled";
    public static final String STATS_MAINTENANCE_SCHEDULE_ENABLED = "nexpose.usage.maintenance.scheduled";

    // Tags
    public static final String NEXPOSE_USAGE_TAGS_CRITICALITY_USED = "nexpose.usage.tags.criticality.used";
    /**
     * The per-type tag keys are also built at run time from a format template in
     * updateTagStatisticsForField, so these values must keep the exact pattern of lowercase type,
     * then field name, for the lookups there to hit a seeded entry.
     */
    public static final String NEXPOSE_USAGE_TAGS_CRITICALITY_ASSETS = "nexpose.usage.tags.criticality.assets";
    public static final String NEXPOSE_USAGE_TAGS_LOCATION_CREATED = "nexpose.usage.tags.location.created";
    public static final String NEXPOSE_USAGE_TAGS_LOCATION_USED = "nexpose.usage.tags.location.used";
    public static final String NEXPOSE_USAGE_TAGS_LOCATION_ASSETS = "nexpose.usage.tags.location.assets";
    public static final String NEXPOSE_USAGE_TAGS_OWNER_CREATED = "nexpose.usage.tags.owner.created";
    public static final String NEXPOSE_USAGE_TAGS_OWNER_USED = "nexpose.usage.tags.owner.used";
    public static final String NEXPOSE_USAGE_TAGS_OWNER_ASSETS = "nexpose.usage.tags.owner.assets";
    public static final String NEXPOSE_USAGE_TAGS_CUSTOM_CREATED = "nexpose.usage.tags.custom.created";
    public static final String NEXPOSE_USAGE_TAGS_CUSTOM_USED = "nexpose.usage.tags.custom.used";
    public static final String NEXPOSE_USAGE_TAGS_CUSTOM_ASSETS = "nexpose.usage.tags.custom.assets";
    /**
     * Overwritten after the silo loop with the sum of the location, owner and custom created
     * counts. Criticality has no created key, so it is not part of that sum.
     */
    public static final String NEXPOSE_USAGE_TAGS_CREATED = "nexpose.usage.tags.created";
    public static final String NEXPOSE_USAGE_TAGS_USED = "nexpose.usage.tags.used";
    public static final String NEXPOSE_USAGE_TAGS_ASSETS = "nexpose.usage.tags.assets";

    // Custom Policy
    public static final String NEXPOSE_USAGE_CUSTOM_CATEGORY = "nexpose.usage.policy.custom.categories";
    /**
     * Each custom policy key is seeded with zero and then increased by the matching
     * PolicyStatisticsRepository count on every run of the forEachSilo callback.
     */
    public static final String NEXPOSE_USAGE_CUSTOM_BENCHMARKS = "nexpose.usage.policy.custom.benchmarks";
    public static final String NEXPOSE_USAGE_CUSTOM_POLICIES = "nexpose.usage.policy.custom.policies";
    public static final String NEXPOSE_USAGE_CUSTOM_GROUPS = "nexpose.usage.policy.custom.groups";
    public static final String NEXPOSE_USAGE_CUSTOM_RULES = "nexpose.usage.policy.custom.rules";
    public static final String NEXPOSE_USAGE_CUSTOM_RULE_CCES = "nexpose.usage.policy.custom.ruleCCEs";
    public static final String NEXPOSE_USAGE_CUSTOM_RULE_CHECKS = "nexpose.usage.policy.custom.checks";
    public static final String NEXPOSE_USAGE_CUSTOM_CHECK_VALUES = "nexpose.usage.policy.custom.values";
    public static final String NEXPOSE_USAGE_CUSTOM_CHECK_VALUE_SELECTORS = "nexpose.usage.policy.custom.valueSelectors";
    public static final String NEXPOSE_USAGE_CUSTOM_POLICY_SCANS = "nexpose.usage.policy.custom.scans";
    public static final String NEXPOSE_USAGE_CUSTOM_POLICY_SCAN_RESULTS = "nexpose.usage.policy.custom.results";
    public static final String NEXPOSE_USAGE_CUSTOM_POLICY_STATISTICS_DURATION =
            "nexpose.usage.policy.custom.statistics.duration";
    // Policies and rules
    public static final String NEXPOSE_USAGE_NEW_POLICY_REPORTS = "nexpose.usage.policy.reports";

    //Credentials
    public static final String STATS_CREDENTIAL_CVS_USED = "nexpose.usage.credential.cvs.used";
    /**
     * Each credential key is paired in generateCredentialStatistics with one service name string
     * passed to getCredentialServiceCount, and these pairings are listed by hand.
     */
    public static final String STATS_CREDENTIAL_FTP_USED = "nexpose.usage.credential.ftp.used";
    public static final String STATS_CREDENTIAL_HTTP_USED = "nexpose.usage.credential.http.used";
    public static final String STATS_CREDENTIAL_AS400_USED = "nexpose.usage.credential.as400.used";
    public static final String STATS_CREDENTIAL_NOTES_USED = "nexpose.usage.credential.notes.used";
    public static final String STATS_CREDENTIAL_TDS_USED = "nexpose.usage.credential.tds.used";
    public static final String STATS_CREDENTIAL_SYBASE_USED = "nexpose.usage.credential.sybase.used";
    public static final String STATS_CREDENTIAL_CIFS_USED = "nexpose.usage.credential.cifs.used";
    public static final String STATS_CREDENTIAL_CIFSHASH_USED = "nexpose.usage.credential.cifshash.used";
    public static final String STATS_CREDENTIAL_ORACLE_USED = "nexpose.usage.credential.oracle.used";
    public static final String STATS_CREDENTIAL_POP_USED = "nexpose.usage.credential.pop.used";
    public static final String STATS_CREDENTIAL_POSTGRESQL_USED = "nexpose.usage.credential.postgresql.used";
    public static final String STATS_CREDENTIAL_REMOTE_EXECUTION_USED =
            "nexpose.usage.credential.remoteExecution.used";
    public static final String STATS_CREDENTIAL_SNMP_USED = "nexpose.usage.credential.snmp.used";
    public static final String STATS_CREDENTIAL_SNMPV3_USED = "nexpose.usage.credential.snmpv3.used";
    public static final String STATS_CREDENTIAL_SSH_USED = "nexpose.usage.credential.ssh.used";
    public static final String STATS_CREDENTIAL_SSHKEY_USED = "nexpose.usage.credential.sshkey.used";
    public static final String STATS_CREDENTIAL_TELNET_USED = "nexpose.usage.credential.telnet.used";
    public static final String STATS_CREDENTIAL_MYSQL_USED = "nexpose.usage.credential.mysql.used";
    public static final String STATS_CREDENTIAL_DB2_USED = "nexpose.usage.credential.db2.used";

    /**
     * Constructor.
     *
     * @param serverStatisticsSettingsFile A <code>File</code> representing the
     *                                     settings file containing the user configured statistic settings.
     */

    public NSCUsageStatisticsGenerator(File serverStatisticsSettingsFile)
    {
        // The settings file goes straight to the superclass; this class keeps no instance state of
        // its own.
        super(serverStatisticsSettingsFile);
    }

    /**
     * This method generates and adds the NSC specific statistics.
     *
     * @param statistics <code>Map</code> containing the statistic category names
     *                   (as keys) and the statistic values (as values).
     * @see UpdateStatisticsGenerator#generateStatistics( Map )
     */
    @Override
    public void generateStatistics(Map<String, String> statistics)
    {
        // The superclass fills the map first, so any key the task below also produces is replaced
        // by the task's value when its result is merged with putAll.
        super.generateStatistics(statistics);
        // Always put everything behind a task.
        final Executor executor =
                NexsharedAvoidUsingMeBeanProvider.getTaskExecutor();

        // If you cannot spawn a task then there is no way to generate statistics to then package up
        // That is need to stop here instead of later on.
        if (executor == null)
        {
            // With no executor the method returns here, and the caller's map holds only what the
            // superclass put in it.
            return;
        }

        // All repository reads happen inside this Callable on an executor thread. Any exception it
        // throws reaches the caller as an ExecutionException from get, and every value it would
        // have produced is then lost.
        final Callable<Map<String, String>> callable =
                new Callable<Map<String, String>>()
                {

                    @Override
                    public Map<String, String> call() throws SiteServiceException
                    {

                        final Map<String, String> returnVals = new HashMap<String, String>();
                        // Start time for the duration logged just before the map is returned.
                        final long start = System.currentTimeMillis();

                        // asset statistics
                        final Map<String, Integer> assetStats = new HashMap<>();
                        // Unlike assetStats, this map is not seeded, so only host types reported
                        // by at least one callback run appear in its JSON.
                        final Map<String, Integer> assetsPerHostType = new HashMap<>();
                        //Pre-put all the asset statistics so the update stats funciton works correctly
                        assetStats.put(StatisticConstants.AssetStatisticTypes.ASSET_WITH_VULN_RESULTS_COUNT, 0);
                        // Seeding zeros ensures the four get(...).toString() calls below find a
                        // value even when the callback never runs or a silo omits a key; without
                        // it they would throw NullPointerException and abort the whole task.
                        assetStats.put(StatisticConstants.AssetStatisticTypes.ASSET_WITH_POLICY_RESULTS_COUNT, 0);
                        assetStats.put(StatisticConstants.AssetStatisticTypes.ASSET_WITH_VULN_OR_POLICY_RESULTS_COUNT, 0);
                        assetStats.put(StatisticConstants.AssetStatisticTypes.IP_COUNT, 0);
                        // Fetched once and reused in every run of the callback below; each run
                        // adds whatever getStatistics returns at that point to the running totals.
                        final AssetRepository assetRepository = NexsharedAvoidUsingMeBeanProvider.getNexAssetRepository();

                        try
                        {
                            // The cast picks ISiloExecutor as the lambda's functional interface.
                            // Each run adds its values to the totals per statistic type; for
                            // example, runs reporting an IP count of 10 and then 5 leave 15 in
                            // assetStats.
                            NexsharedAvoidUsingMeBeanProvider.getSiloService().forEachSilo((ISiloExecutor) () -> {
                                assetRepository.getStatistics().entrySet().stream().forEach(e -> {
                                    Integer v = assetStats.get(e.getKey());
                                    // Needed for keys the repository returns that were not seeded
                                    // above; they start from zero instead of failing to unbox
                                    // null.
                                    if (Objects.isNull(v))
                                    {
                                        v = 0;
                                    }
                                    assetStats.put(e.getKey(), v + e.getValue());
                                });
                                // Host-type counts are merged the same way, so a host type
                                // reported with 3 in one run and 4 in another ends up as 7.
                                assetRepository.getAssetCountPerHostType().entrySet().stream().forEach(hTs -> {
                                    Integer v = assetsPerHostType.get(hTs.getKey());
                                    if (Objects.isNull(v))
                                    {
                                        v = 0;
                                    }
                                    assetsPerHostType.put(hTs.getKey(), v + hTs.getValue());
                                });
                            });
                        }
                        catch (SiloServiceException e)
                        {
                            // On this exception the totals gathered so far are kept and reported,
                            // so the asset values may cover only part of the runs.
                            LoggerConstants.DEFAULT_LOGGER.error("Failed to gather silo statistics", e);
                        }

                        returnVals.put(STATS_ASSETS_WITH_VULN_RESULTS,
                                assetStats.get(StatisticConstants.AssetStatisticTypes.ASSET_WITH_VULN_RESULTS_COUNT).toString());
                        returnVals.put(STATS_ASSETS_WITH_POLICY_RESULTS,
                                assetStats.get(StatisticConstants.AssetStatisticTypes.ASSET_WITH_POLICY_RESULTS_COUNT).toString());
                        returnVals.put(STATS_ASSETS_WITH_POLICY_OR_VULN_RESULTS,
                                assetStats.get(StatisticConstants.AssetStatisticTypes.ASSET_WITH_VULN_OR_POLICY_RESULTS_COUNT).toString());
                        returnVals.put(STATS_SCANNED_ADDRESS,
                                assetStats.get(StatisticConstants.AssetStatisticTypes.IP_COUNT).toString());
                        // json-lib serialises the map as a JSON object; an empty map becomes an
                        // empty object rather than being left out.
                        returnVals.put(STATS_ASSETS_PER_HOSTTYPE, JSONSerializer.toJSON(assetsPerHostType).toString());

                        // user statistics
                        UserRepository userRepository =
                                NexsharedAvoidUsingMeBeanProvider.getUserRepository();
                        // The latest login time across users, or null when the repository has
                        // none.
                        Date lastUserLoginDate = userRepository.getUserLastLogonTime();
                        // A null date is reported as "-1"; otherwise the value is milliseconds
                        // since the epoch from Date.getTime.
                        returnVals.put(STATS_LAST_USER_LOGIN_TIME, lastUserLoginDate == null ?
                                "-1" : String.valueOf(lastUserLoginDate.getTime()));
                        // The per-role counts are written as one JSON object under a single key
                        // rather than as one key per role.
                        returnVals.put(STATS_USERS_PER_ROLE,
                                JSONSerializer.toJSON(userRepository.getUserCountPerRole()).toString());

                        // scan statistics
                        Map<StatisticConstants.ScanStatisticTypes, Long> scanStatistics =
                                NexsharedAvoidUsingMeBeanProvider.getScanRepository().getStatistics();
                        // The scan statistics map must contain these three keys; a missing one
                        // would throw NullPointerException on toString and abort the task,
                        // dropping every value.
                        returnVals.put(STATS_LAST_SCAN_TIME,
                                scanStatistics.get(StatisticConstants.ScanStatisticTypes.LAST_SCAN_TIME).toString());
                        returnVals.put(STATS_SCANS,
                                scanStatistics.get(StatisticConstants.ScanStatisticTypes.SCAN_COUNT).toString());
                        returnVals.put(STATS_WEB_SCANS,
                                scanStatistics.get(StatisticConstants.ScanStatisticTypes.WEB_SCAN_COUNT).toString());
                        // String.valueOf turns the numeric count into its decimal text.
                        returnVals.put(STATS_CUSTOM_SCAN_TEMPLATES, String.valueOf(
                                NexsharedAvoidUsingMeBeanProvider.getScanTemplateRepository().getCustomScanTemplateCount()));
                        ScanCredentialRepository scanCredentialRepository =
                                NexsharedAvoidUsingMeBeanProvider.getScanCredentialRepository();
                        // The shared-credential count comes from the same repository that
                        // generateCredentialStatistics uses later for per-service counts.
                        returnVals.put(STATS_SHARED_CREDENTIALS, String.valueOf(scanCredentialRepository.getSharedCredentialsCount()));
                        // Per-template site counts are written as a JSON object under one key.
                        returnVals.put(STATS_SITES_PER_SCAN_TEMPLATE,
                                JSONSerializer.toJSON(NexsharedAvoidUsingMeBeanProvider.getSiteRepository()
                                        .getSiteCountPerScanTemplate()).toString());

                        returnVals.put(STATS_ASSET_GROUPS,
                                JSONSerializer.toJSON(NexsharedAvoidUsingMeBeanProvider.getAssetGroupRepository()
                                        .getAssetGroupCountPerGroupType()).toString());
                        // The scan engine repository is fetched from the provider separately for
                        // this count and for the engine-initiated connection count below.
                        returnVals.put(STATS_SCAN_ENGINES, String.valueOf(
                                NexsharedAvoidUsingMeBeanProvider.getScanEngineRepository().getScanEngineCount()));
                        returnVals.put(STATS_SCAN_ENGINES_INITIATED_CONNECTION,
                                String.valueOf(NexsharedAvoidUsingMeBeanProvider.getScanEngineRepository()
                                        .getScanEngineInitiatedConnectionCount()));
                        // Reports the incremental scan setting from the global NSC config, as
                        // text.
                        returnVals.put(STATS_INCREMENTAL_SCAN_RESULTS, String.valueOf(NSC.getConfig().getIncrementalScan()));
                        // Delegates to the helper that walks custom scan templates and stops at
                        // the first one with the editor enabled.
                        returnVals.put(WINDOWS_SERVICES_ENABLED, Boolean.toString(isWindowsServiceEditorUsed()));

                        // Asset origin statistics
                        returnVals.put(STATS_ASSET_COUNT_BY_ORIGIN,
                                JSONSerializer.toJSON(assetRepository.getAssetCountByOrigin()).toString());

                        // Exposure Analytics settings statistics
                        returnVals.put(NSCUsageStatisticsGenerator.EXPOSURE_ANALYTICS_ENABLED,
                                String.valueOf(NSCAvoidUsingMeBeanProvider.getExposureAnalyticsSettings().getEaEnabled()));

                        // Console UUID
                        returnVals.put(NSCUsageStatisticsGenerator.CONSOLE_UUID,
                                String.valueOf(NSCAvoidUsingMeBeanProvider.getNSCConfig().getConsoleUuid()));

                        // Pool statistics
                        final FeatureSet featureSet = FeatureSet.getFeatureSet();

                        // Without a FeatureSet the three pool keys are not written and only a
                        // warning is logged.
                        if (featureSet != null)
                        {
                            // One try covers all three counts, so an exception in the second keeps
                            // the first key and drops the other two. Only a message is logged, not
                            // the exception itself.
                            try {
                                SiteService siteService = NexsharedAvoidUsingMeBeanProvider.getSiteService();
                                // Each pool count is computed by the global config from the
                                // feature set and the site service.
                                returnVals.put(STATS_INTERLEAVING_POOLS_ASSIGNED, String.valueOf(NSC.getConfig().getCountInterleavingPools(featureSet, siteService)));
                                returnVals.put(STATS_LOAD_BALANCED_POOLS_ASSIGNED, String.valueOf(NSC.getConfig().getCountNextGenerationEnginePools(featureSet, siteService)));
                                returnVals.put(STATS_ROUND_ROBIN_POOLS_ASSIGNED, String.valueOf(NSC.getConfig().getCountRoundRobinPools(featureSet, siteService)));
                            } catch (Exception e) {
                                LoggerConstants.DEFAULT_LOGGER.warn("Failed to gather pool statistics.");
                            }


                        }
                        else
                        {
                            LoggerConstants.DEFAULT_LOGGER.warn("Feature set is null, could not log pool statistics.");
                        }

                        // risk model
                        String riskModelID = NexsharedAvoidUsingMeBeanProvider.getRiskRepository().getRiskModelID();
                        // A null risk model ID is reported as an empty string so that the key is
                        // always present.
                        returnVals.put(STATS_RISK_MODEL, riskModelID == null ? "" : riskModelID);

                        // custom report templates
                        returnVals.put(STATS_CUSTOM_REPORT_TEMPLATES,
                                String.valueOf(NexsharedAvoidUsingMeBeanProvider.getReportTemplateRepository()
                                        .getCustomReportTemplateCount()));

                        // reports statistics
                        final ReportRepository reportRepository =
                                NexsharedAvoidUsingMeBeanProvider.getReportRepository();
                        // Report counts per template are written as a JSON object; the same
                        // ReportRepository instance is reused for the scan-scope counts further
                        // down.
                        returnVals.put(STATS_REPORTS_PER_TEMPLATE,
                                JSONSerializer.toJSON(reportRepository.getReportCountPerReportTemplate()).toString());
                        // The database export flag is written as "true" or "false".
                        returnVals.put(STATS_DATABASE_EXPORT_ENABLED,
                                String.valueOf(reportRepository.isDBExportEnabled()));

                        // warehouse
                        WarehouseService warehouseService = NSCAvoidUsingMeBeanProvider.getWarehouseService();
                        // A null config means no warehouse export is configured, and every
                        // warehouse value below checks for it before dereferencing.
                        IdentifiableWarehouseConfig warehouseConfig = warehouseService.getConfig();
                        // For example, with a config present but no earlier export, configured is
                        // "true", enabled follows the config flag, schema and schedule are filled,
                        // and the three last-export fields are empty strings.
                        returnVals.put(STATS_WAREHOUSE_EXPORT_CONFIGURED, String.valueOf(warehouseConfig != null));
                        returnVals.put(STATS_WAREHOUSE_EXPORT_ENABLED, String.valueOf(warehouseConfig != null && warehouseConfig.isEnabled()));
                        returnVals.put(STATS_WAREHOUSE_EXPORT_SCHEMA_TYPE, warehouseConfig != null ? warehouseConfig.getSchemaType().getName() : "");
                        // The schedule is the repeater's toString text, or empty when there is no
                        // config or it has no repeater.
                        returnVals.put(STATS_WAREHOUSE_EXPORT_SCHEDULE, warehouseConfig != null && warehouseConfig.getRepeater() != null ? warehouseConfig.getRepeater().toString() : "");
                        // The last export event is looked up by the config's ID only when a config
                        // exists; otherwise it stays null.
                        WarehouseExportEvent lastEvent = warehouseConfig != null ? warehouseService.lastEvent(warehouseConfig.getID()) : null;
                        // ISO_INSTANT renders the event date as an ISO-8601 instant in UTC ending
                        // in Z, or an empty string when there is no event.
                        returnVals.put(STATS_WAREHOUSE_EXPORT_LAST_EXPORT, lastEvent != null ? DateTimeFormatter.ISO_INSTANT.format(lastEvent.getDate()) : "");
                        returnVals.put(STATS_WAREHOUSE_EXPORT_LAST_STATUS, lastEvent != null ? lastEvent.getStatus().name() : "");
                        // The duration's own toString text is used as is, with no unit conversion.
                        returnVals.put(STATS_WAREHOUSE_EXPORT_LAST_DURATION, lastEvent != null ? lastEvent.getDuration().toString() : "");

                        // features
                        final Map<String, Integer> featuresEnabled = new LinkedHashMap<>();
                        // The map returned by the discovery config repository is changed in place
                        // by the next statement, so it must be mutable.
                        Map<String, Integer> discoverFeaturesEnabled =
                                NexsharedAvoidUsingMeBeanProvider.getDiscoveryConfigRepository().getStatistics();
                        // SONAR is set to 1 when a discovery query of that type exists and to 0
                        // otherwise, replacing any SONAR entry the repository already returned.
                        discoverFeaturesEnabled.put(DiscoveryType.SONAR.name(),
                                NexsharedAvoidUsingMeBeanProvider.getSearchCriteriaRepository()
                                        .hasDiscoveryQueryByDiscoveryType(DiscoveryType.SONAR) ? 1 : 0);
                        // Copying into the LinkedHashMap keeps the entries in the order the source
                        // map iterates them.
                        featuresEnabled.putAll(discoverFeaturesEnabled);

                        // The feature map, including the SONAR entry, is stored as a single JSON
                        // object.
                        returnVals.put(STATS_FEATURES_ENABLED,
                                JSONSerializer.toJSON(featuresEnabled).toString());

                        // screen resolution
                        returnVals.put(STATS_SCREEN_RESOLUTION,
                                JSONSerializer.toJSON(NexsharedAvoidUsingMeBeanProvider.getStatisticsRepository()
                                        .getStatistics("resolution")).toString());


                        // notifications
                        Map<String, Integer> usersReadNotifications = new HashMap<>();
                        // Both notification maps are keyed by the notification's inner string ID
                        // and hold user counts.
                        Map<String, Integer> usersDismissedNotifications = new HashMap<>();

                        // The repository is fetched again from the provider for each call; N
                        // notifications lead to 2N count queries in the loop below.
                        List<ProductNotification> productNotifications =
                                NexsharedAvoidUsingMeBeanProvider.getProductNotificationRepository().getProductNotifications();
                        for (ProductNotification productNotification : productNotifications)
                        {
                            // Two notifications sharing the same inner ID would overwrite each
                            // other, and the later one in the list would win.
                            usersReadNotifications.put(productNotification.getID().getID(),
                                    NexsharedAvoidUsingMeBeanProvider.getProductNotificationRepository().getCountOfUsersWhoReadProductNotification(
                                            productNotification.getID()));

                            usersDismissedNotifications.put(productNotification.getID().getID(),
                                    NexsharedAvoidUsingMeBeanProvider.getProductNotificationRepository().getCountOfUsersWhoDismissedProductNotification(
                                            productNotification.getID()));
                        }
                        // An empty notification list still writes both keys, each holding an empty
                        // JSON object.
                        returnVals.put(STATS_USER_NOTIFICATIONS_READ,
                                JSONSerializer.toJSON(usersReadNotifications).toString());
                        returnVals.put(STATS_USER_NOTIFICATIONS_DISMISSED,
                                JSONSerializer.toJSON(usersDismissedNotifications).toString());

                        // Silo settings
                        returnVals.put(STATS_CROSS_SITE_CORRELATION,
                                String.valueOf(NexsharedAvoidUsingMeBeanProvider.getSiloSettingService().isCrossSiteCorrelationEnabled()));

                        // reports statistics
                        final Map<String, Integer> reportsSqlExportCountInScanScope =
                                reportRepository.getSQLExportReportVersionCountInScanScope();

                        // The scan-scope report total and the policy report total come from the
                        // same ReportRepository as the per-template counts.
                        returnVals.put(STATS_REPORTS_FOR_SCAN, String.valueOf(reportRepository.getReportCountInScanScope()));
                        returnVals.put(STATS_POLICY_REPORTS_FOR_SCAN, String.valueOf(reportRepository.getPolicyReportCountInScanScope()));
                        // One key per SQL export version: an entry of version "2" with count 5
                        // writes "5" under the prefix plus "2". The counts must not be null,
                        // because toString is called on them.
                        reportsSqlExportCountInScanScope.entrySet().forEach(
                                (e) -> returnVals.put(STATS_SQL_EXPORT_REPORTS_FOR_SCAN_PREFIX + e.getKey(), e.getValue().toString())
                        );

                        // Administration
                        returnVals.put(STATS_BACKUP_SCHEDULE_ENABLED,
                                Boolean.toString(NexsharedAvoidUsingMeBeanProvider.getAdministrationService().doesBackupExist()));
                        // The backup and maintenance flags report whether the administration
                        // service finds one of each.
                        returnVals.put(STATS_MAINTENANCE_SCHEDULE_ENABLED,
                                Boolean.toString(NexsharedAvoidUsingMeBeanProvider.getAdministrationService().doesMaintenanceExist()));

                        // Silo Count
                        returnVals.put(STATS_SILO_COUNT, generateSiloCountStat());

                        // Calendar ICS subscription
                        returnVals.put(NSCUsageStatisticsGenerator.STATS_ICS_SUBSCRIPTION_ENABLED,
                                generateICSStatistics());

                        // Engine Alerts
                        returnVals.putAll(generateEngineAlertsStats());

                        // Tags
                        returnVals.putAll(generateTagStatistics());
                        // Custom Policies Counts
                        returnVals.putAll(generateCustomPolicyStatistics());

                        // Policies and rules
                        returnVals.putAll(generatePolicyUsageStatistics());
                        // This value is put after generatePolicyUsageStatistics is merged, so it
                        // wins if that map happens to carry the same key; likewise, every later
                        // putAll replaces earlier entries with equal keys.
                        returnVals.put(NEXPOSE_USAGE_NEW_POLICY_REPORTS,
                                JSONSerializer.toJSON(NexsharedAvoidUsingMeBeanProvider.getPolicyStatisticsRepository().getPolicyReportCount()).toString());

                        // Credentials
                        returnVals.putAll(generateCredentialStatistics());

                        // The elapsed time is formatted by LogUtils.withTime from the start
                        // captured at the top of call.
                        LoggerConstants.DEFAULT_LOGGER.info("Done with statistics generation {}.", LogUtils
                                .withTime(start));
                        // The whole result map is serialised to JSON for the trace line; the
                        // argument is built before the call whatever the log level is.
                        LoggerConstants.DEFAULT_LOGGER.trace("Usage Statistics: {}",JSONSerializer.toJSON(returnVals).toString());
                        // The returned map becomes the result of the SiloTask that the caller
                        // waits on below.
                        return returnVals;
                    }
                };
        // Create a SiloTask (name, silo-ID, system-user, callable)
        SiloTask<Map<String, String>> siloTask = new SiloTask<>("statistics-generation-task", SiloID.DEFAULT_SILO_ID,
                SystemUserID.SYSTEM_USER_ID, callable);

        // Run the task on the executor
        executor.execute(siloTask);

        //Lets make sure we actually put the values generated into the statistics that are being sent back
        try
        {
            // get waits until the Callable has finished. On success its entries are merged over
            // the superclass's; on failure none of them are added.
            statistics.putAll(siloTask.get());
        }
        catch (InterruptedException | ExecutionException e)
        {
            // After logging, the method returns normally and the caller's map keeps only the
            // superclass's entries.
            LoggerConstants.DEFAULT_LOGGER.error("Failed to wait for the statistic generation task to complete.", e);
        }
    }

    /**
     * This method generates all the usage statistics related to engine alerts
     *
     * @return a map of engine alert statistics
     */
    protected Map<String, String> generateEngineAlertsStats()
    {
        // Keys whose grouped map stays empty are left out of this result, while the flag and count
        // keys are always written.
        final Map<String, String> returnVals = new HashMap<>();
        // Sites are read directly from the site service, with no forEachSilo callback around the
        // loop as the other helpers use.
        final SiteService siteService = NexsharedAvoidUsingMeBeanProvider.getSiteService();

        // hasAlerts and alertsEnabled are derived after the loop from the two counters, not set
        // inside it.
        boolean hasAlerts = false;
        boolean alertsEnabled = false;

        int enabledAlertCount = 0;
        int disabledAlertCount = 0;

        // Counts per lowercase alerter type over enabled alerts only, filled through
        // incrementCountForKey.
        Map<String, Integer> notificationMethodCounts = new HashMap<>();
        boolean scanEventsEnabled = false;
        Map<String, Integer> scanEventTypeCounts = new HashMap<>();
        boolean vulnEventsEnabled = false;
        Map<String, Integer> severityCounts = new HashMap<>();
        Map<String, Integer> confirmationCounts = new HashMap<>();

        // Every site returned by getAllSites is visited; an error on one site is logged and does
        // not stop the others.
        for (Site site : siteService.getAllSites())
        {
            try
            {
                // The first list of the pair is counted as enabled alerts and the second as
                // disabled; only the first list is inspected for methods and filters.
                Pair<List<IAlertSettings>, List<IAlertSettings>> siteSettings =
                        siteService.getSiteAlertSettings(site.getID());
                enabledAlertCount +=siteSettings.getA().size();
                disabledAlertCount += siteSettings.getB().size();

                // Only enabled alert settings contribute to the notification, scan event,
                // confirmation and severity counts.
                for (IAlertSettings alertSettings : siteSettings.getA()) {
                    // Guava's isNullOrEmpty skips null and empty alerter types. Lowercasing merges
                    // case variants, so "Email" and "email" both count under "email".
                    if (!Strings.isNullOrEmpty(alertSettings.getAlerterType())) {
                        incrementCountForKey(notificationMethodCounts, alertSettings.getAlerterType().toLowerCase());
                    }

                    // The filter is tested against both interfaces on their own, so a filter
                    // implementing both adds to the vulnerability counts and to the scan counts.
                    IAlertFilter filter = alertSettings.getFilter();
                    if (alertSettings.getFilter() instanceof IVulnerabilityAlertFilter) {
                        IVulnerabilityAlertFilter vulnAlertsFilter = (IVulnerabilityAlertFilter) filter;
                        Collection<VulnerabilityAlertConfirmationLevel> vulnerabilityAlertConfirmationLevels =
                                VulnerabilityAlertConfirmationLevel.levelsFromFilter(vulnAlertsFilter);
                        // The or-assignment keeps the flag true once any filter has produced at
                        // least one confirmation level.
                        vulnEventsEnabled |= vulnerabilityAlertConfirmationLevels.size() > 0;
                        // Each confirmation level present adds one under its lowercase name, so a
                        // filter with confirmed and potential set adds one to each.
                        vulnerabilityAlertConfirmationLevels.forEach((level) -> incrementCountForKey(confirmationCounts, level.toString()));

                        // Severity is counted only when at least one level is set; for example, a
                        // threshold of 6 adds one under severeAndCritical.
                        if (vulnerabilityAlertConfirmationLevels.size() > 0) {
                            VulnerabilityAlertSeverity severity = VulnerabilityAlertSeverity.classifySeverityThreshold(vulnAlertsFilter.getSeverityThreshold());
                            incrementCountForKey(severityCounts, severity.toString());
                        }
                    }

                    if (alertSettings.getFilter() instanceof IScanAlertFilter) {
                        IScanAlertFilter scanAlertsFilter = (IScanAlertFilter) filter;
                        Collection<ScanEventType> scanEventTypes =
                                ScanEventType.scanEventTypesFromFilter(scanAlertsFilter);
                        // Each scan event type found adds one under its lowercase name; a filter
                        // with no scan bits leaves both the counts and the flag unchanged.
                        scanEventTypes.forEach((type) -> incrementCountForKey(scanEventTypeCounts, type.toString()));
                        scanEventsEnabled |= scanEventTypes.size() > 0;
                    }
                }
            }
            catch (SiteRepositoryException siteRepositoryException)
            {
                // Logged at debug level with the site ID; the loop moves on to the next site.
                LoggerConstants.DEFAULT_LOGGER.debug(
                        String.format("Error getting alerts for site: %s", site.getID()), siteRepositoryException);
            }
        }

        // Any alert in either list, enabled or disabled, makes hasAlerts true.
        if (enabledAlertCount + disabledAlertCount > 0) {
            hasAlerts = true;
        }

        // alertsEnabled needs at least one alert in the first lists.
        if(enabledAlertCount > 0) {
            alertsEnabled = true;
        }

        returnVals.put(HAS_ENGINE_ALERTS, Boolean.toString(hasAlerts));
        returnVals.put(ENGINE_ALERTS_ENABLED, Boolean.toString(alertsEnabled));
        returnVals.put(NUMBER_OF_ENGINE_ALERTS_ENABLED, Integer.toString(enabledAlertCount));
        returnVals.put(NUMBER_OF_ENGINE_ALERTS_DISABLED, Integer.toString(disabledAlertCount));
        // The notification methods key is omitted when no enabled alert had a non-empty alerter
        // type.
        if (!notificationMethodCounts.isEmpty()) {
            returnVals.put(ENGINE_ALERTS_NOTIFICATION_METHODS,
                    JSONSerializer.toJSON(notificationMethodCounts).toString()
            );
        }

        // The scan events flag is always written, even though its type breakdown below may be
        // missing.
        returnVals.put(ENGINE_ALERTS_SCAN_EVENTS_ENABLED, Boolean.toString(scanEventsEnabled));
        if (!scanEventTypeCounts.isEmpty()) {
            returnVals.put(ENGINE_ALERTS_SCAN_EVENT_TYPES, JSONSerializer.toJSON(scanEventTypeCounts).toString());
        }

        returnVals.put(ENGINE_ALERTS_VULNERABILITY_EVENTS_ENABLED, Boolean.toString(vulnEventsEnabled));
        // The confirmation and severity maps are filled together, because severity is counted only
        // when a level exists; both are omitted when no level was seen.
        if (!confirmationCounts.isEmpty()) {
            returnVals.put(ENGINE_ALERTS_VULN_EVENT_CONFIRMATION,
                    JSONSerializer.toJSON(confirmationCounts).toString());
        }
        if (!severityCounts.isEmpty()) {
            returnVals.put(ENGINE_ALERTS_VULN_EVENT_SEVERITIES, JSONSerializer.toJSON(severityCounts).toString());
        }

        return returnVals;
    }

    /**
     * This method generates all the available statistics related to the number of tags
     * in use, including the number of location, owner, custom and total tags.
     *
     * @return a map of tag related statistics from the silos.
     */
    private Map<String, String> generateTagStatistics()
    {
        // Zero seeding is needed because updateTagStatisticsForField reads and unboxes the
        // existing value for each key; a key without a seed would throw NullPointerException.
        final Map<String, Integer> generatedStats = new HashMap<>();
        generatedStats.put(NEXPOSE_USAGE_TAGS_CRITICALITY_USED, 0);
        generatedStats.put(NEXPOSE_USAGE_TAGS_CRITICALITY_ASSETS, 0);
        generatedStats.put(NEXPOSE_USAGE_TAGS_LOCATION_CREATED, 0);
        generatedStats.put(NEXPOSE_USAGE_TAGS_LOCATION_USED, 0);
        generatedStats.put(NEXPOSE_USAGE_TAGS_LOCATION_ASSETS, 0);
        generatedStats.put(NEXPOSE_USAGE_TAGS_OWNER_CREATED, 0);
        generatedStats.put(NEXPOSE_USAGE_TAGS_OWNER_USED, 0);
        generatedStats.put(NEXPOSE_USAGE_TAGS_OWNER_ASSETS, 0);
        generatedStats.put(NEXPOSE_USAGE_TAGS_CUSTOM_CREATED, 0);
        generatedStats.put(NEXPOSE_USAGE_TAGS_CUSTOM_USED, 0);
        generatedStats.put(NEXPOSE_USAGE_TAGS_CUSTOM_ASSETS, 0);
        generatedStats.put(NEXPOSE_USAGE_TAGS_CREATED, 0);
        generatedStats.put(NEXPOSE_USAGE_TAGS_USED, 0);
        generatedStats.put(NEXPOSE_USAGE_TAGS_ASSETS, 0);

        // The repository is fetched once and queried anew in each callback run.
        final TagRepository tagRepository = NexsharedAvoidUsingMeBeanProvider.getTagRepository();

        //Call the silo executor to iterate over all the silos.
        try
        {
            // Each callback run adds three per-type maps and two overall totals into the shared
            // generatedStats.
            NexsharedAvoidUsingMeBeanProvider.getSiloService().forEachSilo(() -> {
                //Each Silo Action
                updateTagStatisticsForField(tagRepository.tagsCreatedByType(), "created", generatedStats);
                updateTagStatisticsForField(tagRepository.tagUsageByType(), "used", generatedStats);
                updateTagStatisticsForField(tagRepository.taggedAssetsByType(), "assets", generatedStats);
                // The overall used and assets totals come from the repository's own tagUsage and
                // taggedAssets, not from adding up the per-type values.
                generatedStats.put(NEXPOSE_USAGE_TAGS_USED, tagRepository.tagUsage() + generatedStats.get(NEXPOSE_USAGE_TAGS_USED));
                generatedStats.put(NEXPOSE_USAGE_TAGS_ASSETS, tagRepository.taggedAssets() + generatedStats.get(NEXPOSE_USAGE_TAGS_ASSETS));
            });
        }
        catch (SiloServiceException e)
        {
            // On failure the totals gathered so far are still converted and returned.
            LoggerConstants.DEFAULT_LOGGER.error("Failed to gather tag statistics", e);
        }

        // The created total replaces its seed with location plus owner plus custom; for example 3,
        // 2 and 4 give 9.
        generatedStats.put(NEXPOSE_USAGE_TAGS_CREATED,
                generatedStats.get(NEXPOSE_USAGE_TAGS_LOCATION_CREATED) +
                        generatedStats.get(NEXPOSE_USAGE_TAGS_OWNER_CREATED) +
                        generatedStats.get(NEXPOSE_USAGE_TAGS_CUSTOM_CREATED));

        // Every value is turned into its decimal string; keys are unique in the source map, so
        // toMap never hits a merge conflict.
        return generatedStats.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> String.valueOf(e.getValue())));
    }

    /**
     * This method is used to update the statistics fields based on the data
     * supplied by the tag repository's grouped methods.
     *
     * @param groupedCounts Tag counts grouped by type(criticality, location, owner, custom)
     * @param fieldName     Name of the field to update in the statistics map
     * @param statistics    Statistics map
     */
    private void updateTagStatisticsForField(final Map<String, Integer> groupedCounts, final String fieldName, final Map<String, Integer> statistics)
    {
        // A type and a field fill this template; for example, the entry ("Owner", 4) with field
        // "used" yields the key of the OWNER_USED constant.
        final String StatisticsTemplate = "nexpose.usage.tags.%s.%s";

        for (Map.Entry<String, Integer> entry : groupedCounts.entrySet())
        {
            // Lowercasing the type lets "Location" and "LOCATION" both reach the same seeded key.
            String statKey = String.format(StatisticsTemplate, entry.getKey().toLowerCase(), fieldName);
            // The key built here must already hold a seeded value; otherwise unboxing the null
            // from get throws NullPointerException and the callback fails.
            statistics.put(statKey, entry.getValue() + statistics.get(statKey));
        }
    }

    /**
     * Counts, across the forEachSilo callback runs, how often the ICS feed UID silo setting is
     * non-empty, and returns the count as a string.
     */
    private String generateICSStatistics()
    {
        // The single-entry map serves as a mutable holder, since a lambda cannot reassign a local
        // variable; the value is kept as a string so incrementMapCount can be shared with the silo
        // count.
        final Map<String, String> generatedStats = new HashMap<>();
        generatedStats.put(NSCUsageStatisticsGenerator.STATS_ICS_SUBSCRIPTION_ENABLED, Integer.toString(0));

        try
        {
            final AdministrationRepository administrationRepository = NexsharedAvoidUsingMeBeanProvider
                    .getAdministrationRepository();


            NexsharedAvoidUsingMeBeanProvider.getSiloService().forEachSilo(() -> {
                // An empty setting counts as no subscription; only non-empty values add one.
                if (!administrationRepository.getSiloSetting(SiloSetting.ICS_FEED_UID).isEmpty())
                {
                    // For example, three runs where two have the setting leave "2";
                    // incrementMapCount returns the new number and this put stores it.
                    generatedStats.put(NSCUsageStatisticsGenerator.STATS_ICS_SUBSCRIPTION_ENABLED,
                            Integer.toString(incrementMapCount(generatedStats, NSCUsageStatisticsGenerator.STATS_ICS_SUBSCRIPTION_ENABLED)));
                }
            });
        }
        catch (SiloServiceException e)
        {
            // After a failure the count gathered so far is returned rather than zero.
            LoggerConstants.DEFAULT_LOGGER.error("Failed to gather silo setting statistics", e);
        }
        return generatedStats.get(NSCUsageStatisticsGenerator.STATS_ICS_SUBSCRIPTION_ENABLED);
    }

    /**
     * This method generates the total count of all Silos.
     *
     * @return A string count
     */
    private String generateSiloCountStat()
    {
        // Same holder pattern as the ICS count, seeded with "0" so that incrementMapCount can
        // parse it on the first run.
        final Map<String, String> generatedStats = new HashMap<>();
        generatedStats.put(NSCUsageStatisticsGenerator.STATS_SILO_COUNT, Integer.toString(0));

        try
        {
            // Each run of the callback adds one, so three runs leave "3".
            NexsharedAvoidUsingMeBeanProvider.getSiloService().forEachSilo(() -> {
                generatedStats.put(NSCUsageStatisticsGenerator.STATS_SILO_COUNT,
                        Integer.toString(incrementMapCount(generatedStats, NSCUsageStatisticsGenerator.STATS_SILO_COUNT)));
            });
        }
        catch (SiloServiceException e)
        {
            // If forEachSilo throws part way through, the runs already counted are kept in the
            // returned value.
            LoggerConstants.DEFAULT_LOGGER.error("Failed to gather silo statistics", e);
        }
        return generatedStats.get(NSCUsageStatisticsGenerator.STATS_SILO_COUNT);
    }

    /**
     * Returns the parsed value plus one without writing it back; callers must store the result
     * themselves.
     */
    private int incrementMapCount(Map<String, String> map, String key)
    {
        // parseInt throws NumberFormatException for a missing or non-numeric value, which is why
        // both callers seed "0" first.
        int value = Integer.parseInt(map.get(key));
        value++;
        return value;
    }

    /**
     * This method is used to check whether customers have configured at least one
     * Windows service using the Windows service editor.
     *
     * @return Boolean
     */
    protected boolean isWindowsServiceEditorUsed()
    {
        // Stays false when there are no custom templates, or when none has the editor enabled.
        boolean windowsServicesEditorEnabled = false;

        // The IDs come from the custom template list, so built-in templates are never checked.
        for (String templateId : NexsharedAvoidUsingMeBeanProvider
                .getScanTemplateRepository()
                .getCustomScanTemplateIDs())
        {
            try
            {
                // The provider chain is walked again for each ID; only
                // UnlicensedScanTemplateException is caught below, and any other exception leaves
                // this method.
                if (NexsharedAvoidUsingMeBeanProvider
                        .getSiteService()
                        .getScanTemplateService()
                        .getScanTemplate(templateId)
                        .isWindowsServiceEditorEnabled())
                {
                    windowsServicesEditorEnabled = true;
                    // The loop stops at the first match, since one enabled template is enough for
                    // a true result.
                    break;
                }
            }
            catch (UnlicensedScanTemplateException e)
            {
                // We shouldn't be able to get here because we're only looping through custom scan templates. If we do this or get
                // another obscure exception, log it and don't stop processing stats.
                LoggerConstants.DEFAULT_LOGGER.warn("Unlicensed scan template found.", e);
            }
        }
        // Returned as a primitive; the caller stores it with Boolean.toString.
        return windowsServicesEditorEnabled;
    }

    /**
     * This method increments the occurrence count mapped to the specified key, or sets the count to one
     * if no value has been recorded yet.
     *
     * @param countMap A Map of keyed counts
     * @param key A key used to update the keyed counter
     */
    private <K> void incrementCountForKey(Map<K, Integer> countMap, K key) {
        // putIfAbsent returns the previous value, or null for a new key; a new key briefly holds
        // 0, then the put sets it to 1, and a key holding 2 becomes 3.
        Integer eventTypeCount = countMap.putIfAbsent(key, 0);
        countMap.put(key, (eventTypeCount == null) ? 1 : eventTypeCount + 1);
    }

    /**
     * This method generates all the custom Policy module statistics by iterating over the
     * configured Silos.
     *
     * @return a map of custom policy statistics
     */
    private Map<String, String> generateCustomPolicyStatistics()
    {
        // Every key is seeded with zero so the get-plus-add in the callback never unboxes null.
        final Map<String, Integer> generatedStats = new HashMap<>();

        generatedStats.put(NEXPOSE_USAGE_CUSTOM_CATEGORY, 0);
        generatedStats.put(NEXPOSE_USAGE_CUSTOM_BENCHMARKS, 0);
        generatedStats.put(NEXPOSE_USAGE_CUSTOM_POLICIES, 0);
        generatedStats.put(NEXPOSE_USAGE_CUSTOM_GROUPS, 0);
        generatedStats.put(NEXPOSE_USAGE_CUSTOM_RULES, 0);
        generatedStats.put(NEXPOSE_USAGE_CUSTOM_RULE_CCES, 0);
        generatedStats.put(NEXPOSE_USAGE_CUSTOM_RULE_CHECKS, 0);
        generatedStats.put(NEXPOSE_USAGE_CUSTOM_CHECK_VALUES, 0);
        generatedStats.put(NEXPOSE_USAGE_CUSTOM_CHECK_VALUE_SELECTORS, 0);
        generatedStats.put(NEXPOSE_USAGE_CUSTOM_POLICY_SCANS, 0);

        // Start time for the duration key written after the silo loop.
        long start = System.currentTimeMillis();

        // One repository instance is used for every count in every callback run.
        final PolicyStatisticsRepository policyStatisticsRepository = NexsharedAvoidUsingMeBeanProvider.getPolicyStatisticsRepository();
        //Call the silo executor to iterate over all the silos.
        try
        {
            // Each run adds the ten repository counts to the running totals; for example, custom
            // rule counts of 4 and 6 over two runs leave 10.
            NexsharedAvoidUsingMeBeanProvider.getSiloService().forEachSilo(() -> {
                generatedStats.put(NEXPOSE_USAGE_CUSTOM_CATEGORY, generatedStats.get(NEXPOSE_USAGE_CUSTOM_CATEGORY) + policyStatisticsRepository.getCustomCategoryCount());
                generatedStats.put(NEXPOSE_USAGE_CUSTOM_BENCHMARKS, generatedStats.get(NEXPOSE_USAGE_CUSTOM_BENCHMARKS) + policyStatisticsRepository.getCustomBenchmarkCount());
                generatedStats.put(NEXPOSE_USAGE_CUSTOM_POLICIES, generatedStats.get(NEXPOSE_USAGE_CUSTOM_POLICIES) + policyStatisticsRepository.getCustomPolicyCount());
                generatedStats.put(NEXPOSE_USAGE_CUSTOM_GROUPS, generatedStats.get(NEXPOSE_USAGE_CUSTOM_GROUPS) + policyStatisticsRepository.getCustomGroupCount());
                generatedStats.put(NEXPOSE_USAGE_CUSTOM_RULES, generatedStats.get(NEXPOSE_USAGE_CUSTOM_RULES) + policyStatisticsRepository.getCustomRuleCount());
                generatedStats.put(NEXPOSE_USAGE_CUSTOM_RULE_CCES, generatedStats.get(NEXPOSE_USAGE_CUSTOM_RULE_CCES) + policyStatisticsRepository.getCustomRuleCCECount());
                generatedStats.put(NEXPOSE_USAGE_CUSTOM_RULE_CHECKS, generatedStats.get(NEXPOSE_USAGE_CUSTOM_RULE_CHECKS) + policyStatisticsRepository.getCustomCheckCount());
                generatedStats.put(NEXPOSE_USAGE_CUSTOM_CHECK_VALUES, generatedStats.get(NEXPOSE_USAGE_CUSTOM_CHECK_VALUES) + policyStatisticsRepository.getCustomCheckValueCount());
                generatedStats.put(NEXPOSE_USAGE_CUSTOM_CHECK_VALUE_SELECTORS, generatedStats.get(NEXPOSE_USAGE_CUSTOM_CHECK_VALUE_SELECTORS) + policyStatisticsRepository.getCustomCheckValueSelectorCount());
                generatedStats.put(NEXPOSE_USAGE_CUSTOM_POLICY_SCANS, generatedStats.get(NEXPOSE_USAGE_CUSTOM_POLICY_SCANS) + policyStatisticsRepository.getCustomPolicyScansCount());
            });
        }
        catch (SiloServiceException e)
        {
            // On failure the partial totals are kept and the duration is still recorded.
            LoggerConstants.DEFAULT_LOGGER.error("Failed to gather policy statistics", e);
        }

        // Elapsed milliseconds narrowed to int and stored with the counts, so it is emitted as a
        // decimal string like them.
        generatedStats.put(NEXPOSE_USAGE_CUSTOM_POLICY_STATISTICS_DURATION, (int) (System.currentTimeMillis() - start));

        // Every value, the duration included, is converted to a decimal string.
        return generatedStats.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> String.valueOf(e.getValue())));

    }

    /**
     * This methods generates all credential statistics
     *
     * @return a map of credential service usage counts
     */
    private Map<String, String> generateCredentialStatistics()
    {
        // The repository is read once and queried in each callback run for every service name.
        final ScanCredentialRepository scanCredentialRepository = NexsharedAvoidUsingMeBeanProvider.getScanCredentialRepository();
        final Map<String, Integer> generatedStats = new HashMap<>();

        // Every key is seeded with zero so the adds in the callback never unbox null, and all
        // credential keys appear even when no silo is visited.
        generatedStats.put(STATS_CREDENTIAL_CVS_USED, 0);
        generatedStats.put(STATS_CREDENTIAL_FTP_USED, 0);
        generatedStats.put(STATS_CREDENTIAL_HTTP_USED, 0);
        generatedStats.put(STATS_CREDENTIAL_AS400_USED, 0);
        generatedStats.put(STATS_CREDENTIAL_NOTES_USED, 0);
        generatedStats.put( STATS_CREDENTIAL_TDS_USED, 0);
        generatedStats.put( STATS_CREDENTIAL_SYBASE_USED, 0);
        generatedStats.put( STATS_CREDENTIAL_CIFS_USED, 0);
        generatedStats.put( STATS_CREDENTIAL_CIFSHASH_USED, 0);
        generatedStats.put( STATS_CREDENTIAL_ORACLE_USED, 0);
        generatedStats.put( STATS_CREDENTIAL_POP_USED,0);
        generatedStats.put( STATS_CREDENTIAL_POSTGRESQL_USED,0);
        generatedStats.put( STATS_CREDENTIAL_REMOTE_EXECUTION_USED,0);
        generatedStats.put( STATS_CREDENTIAL_SNMP_USED,0);
        generatedStats.put( STATS_CREDENTIAL_SNMPV3_USED,0);
        generatedStats.put( STATS_CREDENTIAL_SSH_USED,0);
        generatedStats.put( STATS_CREDENTIAL_SSHKEY_USED,0);
        generatedStats.put( STATS_CREDENTIAL_TELNET_USED,0);
        generatedStats.put( STATS_CREDENTIAL_MYSQL_USED, 0);
        generatedStats.put( STATS_CREDENTIAL_DB2_USED, 0);

        //update all counts
        try
        {
            NexsharedAvoidUsingMeBeanProvider.getSiloService().forEachSilo(() -> {
                // Each line pairs one key with one service name; adding a credential type needs a
                // new constant, a seed and a line here.
                generatedStats.put(STATS_CREDENTIAL_CVS_USED, generatedStats.get(STATS_CREDENTIAL_CVS_USED) + scanCredentialRepository.getCredentialServiceCount("cvs"));
                generatedStats.put(STATS_CREDENTIAL_FTP_USED, generatedStats.get(STATS_CREDENTIAL_FTP_USED) + scanCredentialRepository.getCredentialServiceCount("ftp"));
                generatedStats.put(STATS_CREDENTIAL_HTTP_USED, generatedStats.get(STATS_CREDENTIAL_HTTP_USED) + scanCredentialRepository.getCredentialServiceCount("http"));
                generatedStats.put(STATS_CREDENTIAL_AS400_USED, generatedStats.get(STATS_CREDENTIAL_AS400_USED) + scanCredentialRepository.getCredentialServiceCount("as400"));
                generatedStats.put(STATS_CREDENTIAL_NOTES_USED, generatedStats.get(STATS_CREDENTIAL_NOTES_USED) + scanCredentialRepository.getCredentialServiceCount("notes"));
                generatedStats.put( STATS_CREDENTIAL_TDS_USED, generatedStats.get(STATS_CREDENTIAL_TDS_USED) + scanCredentialRepository.getCredentialServiceCount("tds"));
                generatedStats.put( STATS_CREDENTIAL_SYBASE_USED, generatedStats.get(STATS_CREDENTIAL_SYBASE_USED) + scanCredentialRepository.getCredentialServiceCount("sybase"));
                generatedStats.put( STATS_CREDENTIAL_CIFS_USED, generatedStats.get(STATS_CREDENTIAL_CIFS_USED) + scanCredentialRepository.getCredentialServiceCount("cifs"));
                generatedStats.put( STATS_CREDENTIAL_CIFSHASH_USED, generatedStats.get(STATS_CREDENTIAL_CIFSHASH_USED) + scanCredentialRepository.getCredentialServiceCount("cifshash"));
                generatedStats.put( STATS_CREDENTIAL_ORACLE_USED, generatedStats.get(STATS_CREDENTIAL_ORACLE_USED) + scanCredentialRepository.getCredentialServiceCount("oracle"));
                generatedStats.put( STATS_CREDENTIAL_POP_USED, generatedStats.get(STATS_CREDENTIAL_POP_USED) + scanCredentialRepository.getCredentialServiceCount("pop"));
                generatedStats.put( STATS_CREDENTIAL_POSTGRESQL_USED,generatedStats.get(STATS_CREDENTIAL_POSTGRESQL_USED) + scanCredentialRepository.getCredentialServiceCount("postgresql"));
                // The service name passed here contains a space, and the SSH key line passes a
                // hyphenated name; these strings differ from the spelling of their constants'
                // keys.
                generatedStats.put( STATS_CREDENTIAL_REMOTE_EXECUTION_USED, generatedStats.get(STATS_CREDENTIAL_REMOTE_EXECUTION_USED) + scanCredentialRepository.getCredentialServiceCount("remote execution"));
                generatedStats.put( STATS_CREDENTIAL_SNMP_USED, generatedStats.get(STATS_CREDENTIAL_SNMP_USED) + scanCredentialRepository.getCredentialServiceCount("snmp"));
                generatedStats.put( STATS_CREDENTIAL_SNMPV3_USED, generatedStats.get(STATS_CREDENTIAL_SNMPV3_USED) + scanCredentialRepository.getCredentialServiceCount("snmpv3"));
                generatedStats.put( STATS_CREDENTIAL_SSH_USED, generatedStats.get(STATS_CREDENTIAL_SSH_USED) + scanCredentialRepository.getCredentialServiceCount("ssh"));
                generatedStats.put( STATS_CREDENTIAL_SSHKEY_USED, generatedStats.get(STATS_CREDENTIAL_SSHKEY_USED) + scanCredentialRepository.getCredentialServiceCount("ssh-key"));
                generatedStats.put( STATS_CREDENTIAL_TELNET_USED, generatedStats.get(STATS_CREDENTIAL_TELNET_USED) + scanCredentialRepository.getCredentialServiceCount("telnet"));
                generatedStats.put( STATS_CREDENTIAL_MYSQL_USED, generatedStats.get(STATS_CREDENTIAL_MYSQL_USED) + scanCredentialRepository.getCredentialServiceCount("mysql"));
                generatedStats.put( STATS_CREDENTIAL_DB2_USED, generatedStats.get(STATS_CREDENTIAL_DB2_USED) + scanCredentialRepository.getCredentialServiceCount("db2"));
            });
        }
        catch (SiloServiceException e)
        {
            // The counts summed before the failure are still returned.
            LoggerConstants.DEFAULT_LOGGER.error("Failed to gather policy statistics", e);
        }

        // Counts become decimal strings so the result can be merged directly into the string map.
        return generatedStats.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> String.valueOf(e.getValue())));
    }

    /**
     * This method is used to attempt to generate usage statistics related to
     * the policies and rules in use on the system.  If it fails, and empty map is
     * returned and logging is performed.
     *
     * @return Map<String,String>
     */
    private Map<String, String> generatePolicyUsageStatistics()
    {
        // The empty map is the fallback that is returned when the repository call fails.
        Map<String, String> stats = new HashMap<>();
        try {
            // On success the repository's map is returned as it is, with no copying or key checks.
            stats = NexsharedAvoidUsingMeBeanProvider
                    .getPolicyStatisticsRepository()
                    .getPolicyUsageStatistics();
        }
        catch (Throwable e)
        {
            // Too much can go wrong here.  Catch base throwable to ensure all
            // other information still makes it off site.
            LoggerConstants.DEFAULT_LOGGER.warn("Unable to retrieve policy usage statistics.", e);
        }
        // The caller merges this with putAll, so an empty map adds nothing.
        return stats;
    }

    /**
     * This class is not part of the public API and is used solely for grouping
     * scan engine alert triggers when generating usage statistics.
     */
    static enum ScanEventType {
        /**
         * The declaration order here matches the order in which scanEventTypesFromFilter appends
         * the types.
         */
        START,
        STOP,
        FAIL,
        PAUSE,
        RESUME;

        /**
         * This method is used to enumerate scan event types from a {@link IScanAlertFilter}
         *
         * @param filter {@link IScanAlertFilter}
         * @return Collection<ScanEventType> The list of events described by the filter
         */
        public static Collection<ScanEventType> scanEventTypesFromFilter(IScanAlertFilter filter) {
            // The same type mask integer also carries the confirmation level bits read by
            // VulnerabilityAlertConfirmationLevel, at other bit positions.
            final int filterTypeMask = filter.getTypeMask();
            // The list is filled in the fixed order START, STOP, FAIL, PAUSE, RESUME; for example,
            // a mask of 0x30000 gives [START, STOP], and a mask with none of these bits gives an
            // empty list.
            final List<ScanEventType> scanEventTypes = new ArrayList<>();
            // Scan event bits of the filter type mask
            if ((filterTypeMask & 0x10000) != 0) {
                scanEventTypes.add(START);
            }
            if ((filterTypeMask & 0x20000) != 0) {
                scanEventTypes.add(STOP);
            }
            if ((filterTypeMask & 0x40000) != 0) {
                scanEventTypes.add(FAIL);
            }
            if ((filterTypeMask & 0x100000) != 0) {
                scanEventTypes.add(PAUSE);
            }
            if ((filterTypeMask & 0x200000) != 0) {
                scanEventTypes.add(RESUME);
            }
            return scanEventTypes;
        }

        @Override
        public String toString() {
            // The lowercase name is the JSON key used in the scan event counts, so PAUSE is
            // counted under "pause".
            return this.name().toLowerCase();
        }
    }

    /**
     * This class is not part of the public API and is used solely for grouping
     * vulnerability alert triggers when generating usage statistics.
     */
    static enum VulnerabilityAlertSeverity {
        /**
         * Each constant carries the label used as its JSON key in the severity counts.
         */
        ANY_SEVERITY("any"),
        SEVERE_AND_CRITICAL("severeAndCritical"),
        ONLY_CRITICAL("onlyCritical");

        /**
         * Returned by toString, which makes it the key text in the severity counts.
         */
        private final String m_stringRepresentation;

        /**
         * Thresholds below 4 map to ANY_SEVERITY, 4 to 7 to SEVERE_AND_CRITICAL, and 8 or more to
         * ONLY_CRITICAL; negative values fall into the first range.
         */
        public static VulnerabilityAlertSeverity classifySeverityThreshold(int severityThreshold) {
            // For example, 3 gives any, 4 gives severeAndCritical, and 8 gives onlyCritical.
            if (severityThreshold < 4) {
                return ANY_SEVERITY;
            } else if (severityThreshold < 8) {
                return SEVERE_AND_CRITICAL;
            } else {
                return ONLY_CRITICAL;
            }
        }

        /**
         * Stores the label for use by toString.
         */
        private VulnerabilityAlertSeverity(String stringRep) {
            this.m_stringRepresentation = stringRep;
        }

        @Override
        public String toString() {
            // Returns the label rather than the constant name, so SEVERE_AND_CRITICAL appears as
            // severeAndCritical.
            return this.m_stringRepresentation;
        }
    }

    /**
     * This class is not part of the public API and is used solely for grouping
     * vulnerability alert triggers when generating usage statistics.
     */
    static enum VulnerabilityAlertConfirmationLevel {
        CONFIRMED,
        UNCONFIRMED,
        POTENTIAL;

        /**
         * This method is used to enumerate vulnerability confirmation types from a {@link IVulnerabilityAlertFilter}
         *
         * @param filter {@link IVulnerabilityAlertFilter}
         * @return Collection<VulnerabilityAlertConfirmationLevel> The list of possible confirmation levels described
         *         by the filter
         */
        public static Collection<VulnerabilityAlertConfirmationLevel> levelsFromFilter(IVulnerabilityAlertFilter filter) {
            // Only the three confirmation bits are read; the scan event bits of the same mask are
            // ignored here.
            final int filterTypeMask = filter.getTypeMask();
            // Filled in the order CONFIRMED, UNCONFIRMED, POTENTIAL; for example, a mask of
            // 0x5000000 gives [CONFIRMED, POTENTIAL], and an empty result means no severity is
            // counted for the alert.
            final List<VulnerabilityAlertConfirmationLevel> confirmationLevels = new ArrayList<>();
            // Confirmation level bits of the filter type mask
            if ((filterTypeMask & 0x1000000) != 0) {
                confirmationLevels.add(CONFIRMED);
            }
            if ((filterTypeMask & 0x2000000) != 0) {
                confirmationLevels.add(UNCONFIRMED);
            }
            if ((filterTypeMask & 0x4000000) != 0) {
                confirmationLevels.add(POTENTIAL);
            }
            return confirmationLevels;
        }

        @Override
        public String toString() {
            // The lowercase name is the JSON key in the confirmation counts, so UNCONFIRMED is
            // counted under "unconfirmed".
            return this.name().toLowerCase();
        }
    }
}
