/*
 * Deletes a site and the data tied to it by running named SQL statements from a query map through
 * a named-parameter JDBC template. removeSite drives the flow. It first unapplies site-scope
 * vulnerability exceptions from assets the site shares with other sites, then deletes site-level
 * rows. It then passes one growing Parameters object to removeSiteAssets and removeScanData, and
 * finally deletes the site row. Asset removal works from a per-site temporary table, filled by
 * q_populateOrphanedAssets, whose name is spliced into each statement; scan removal splices in a
 * comma-joined list of scan IDs the same way. An uncaught failure stops the remaining steps and is
 * logged by removeSite rather than thrown to the caller.
 */
package com.belbeno.nexpose.site;

import com.google.common.base.Joiner;
import com.google.common.eventbus.EventBus;
import com.belbeno.log.LoggerConstants;
import com.belbeno.model.identity.typesafe.TypeSafeIntegerID;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.nex.domain.vulnerability.exception.VulnerabilityException;
import com.belbeno.nex.domain.vulnerability.exception.VulnerabilityExceptionAction;
import com.belbeno.nex.domain.vulnerability.exception.VulnerabilityExceptionRepository;
import com.belbeno.nex.domain.vulnerability.exception.VulnerabilityExceptionState;
import com.belbeno.nex.domain.vulnerability.exception.VulnerabilityExceptionWriter;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.dao.AssetIDRowMapper;
import com.belbeno.nex.nsc.report.ReportRepository;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.rbac.privilege.PrivilegeScope;
import com.belbeno.nexpose.credentials.CredentialScope;
import com.belbeno.nexpose.datastore.LegacyPreparedStatementFactoryReloadingQueryMap;
import com.belbeno.nexpose.events.domain.AssetEvent;
import com.belbeno.nexpose.events.domain.NexposeDomainSiloEventAction;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.scan.ScanRepository;
import com.belbeno.nexpose.vulnexception.IVulnerabilityExceptionListener;
import com.belbeno.spring.jdbc.TransactionManagerSupport;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.sql.DataSource;

import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.transaction.TransactionStatus;

/**
 * Removes a site and all of its related data.
 */
public class SiteDeleteTask extends TransactionManagerSupport<SiteDeleteTask> {
    /**
     * Prefix to use when creating a temporary table of orphaned assets.
     */
    public static final String MS_TMP_ORPHANED_ASSETS_PREFIX = "temp_orphaned_assets_";

    /**
     * Supplies the report clean-up that removeSite runs as its first step; it is set once in the
     * constructor like the other dependencies.
     */
    private ReportRepository m_reportRepsitory;
    /**
     * Used to find a site's site-scope exceptions, load them in full and store their DELETED
     * state.
     */
    private VulnerabilityExceptionRepository m_vulnExceptionRepository;
    /**
     * Unapplies a removed exception from the given assets and returns a map that is merged into
     * the one sent to the listener.
     */
    private VulnerabilityExceptionWriter m_vulnExceptionWriter;
    /**
     * Called once per unapplySiteScopeException run that found crossing assets, after the loop
     * over exceptions has finished.
     */
    private IVulnerabilityExceptionListener m_vulnerabilityExceptionListener;
    /**
     * Built over the supplied data source; every statement in this class runs through it, with
     * named placeholders bound from a Parameters object.
     */
    private final NamedParameterJdbcTemplate m_namedJDBCTemplate;
    /**
     * Read only for logging and for the silo ID carried by each asset-deleted event.
     */
    private final ISiloIDProvider m_siloIDProvider;
    /**
     * Maps query names such as q_delSite to statements; some statements carry text placeholders
     * that are replaced by plain string substitution before execution, not bound as parameters.
     */
    private final LegacyPreparedStatementFactoryReloadingQueryMap m_queryMap;
    /**
     * Receives one AssetEvent per orphaned asset before any asset rows are deleted.
     */
    private final EventBus m_eventBus;

    /**
     * Each argument is checked with requireNonNull, so a null throws a NullPointerException with a
     * message naming that argument.
     */
    public SiteDeleteTask(DataSource dataSource,
                          LegacyPreparedStatementFactoryReloadingQueryMap queryMap,
                          ISiloIDProvider siloIdProvider,
                          VulnerabilityExceptionRepository vulnExceptionRepository,
                          VulnerabilityExceptionWriter vulnExceptionWriter,
                          IVulnerabilityExceptionListener vulnerabilityExceptionListener,
                          ReportRepository reportRepository,
                          EventBus eventBus) {

        m_namedJDBCTemplate = new NamedParameterJdbcTemplate(Objects.requireNonNull(dataSource, "The data source cannot be null"));
        m_siloIDProvider = Objects.requireNonNull(siloIdProvider, "The silo ID provider cannot be null");
        m_queryMap = Objects.requireNonNull(queryMap,"The query map cannot be null");
        m_vulnExceptionRepository = Objects.requireNonNull(vulnExceptionRepository, "The vuln exeption repository cannot be null");
        m_vulnExceptionWriter = Objects.requireNonNull(vulnExceptionWriter, "The vuln exception writer cannot be null");
        m_vulnerabilityExceptionListener = Objects.requireNonNull(vulnerabilityExceptionListener, "The vuln exception listener cannot be null");
        m_reportRepsitory = Objects.requireNonNull(reportRepository, "The report repository cannot be null");
        m_eventBus = Objects.requireNonNull(eventBus, "The event bus cannot be null.");
    }

    /**
     - Remove no-permission assets from reports.
     - Unapply site-scope vulnerability exceptions on assets that cross sites.
     - Remove the site's vulnerability exceptions and report references.
     - Remove users' site privileges.
     - Cleanup any site scan credentials and alerts.
     - Remove the site's criteria.
     - Remove the site's membership history.
     - Remove the site's assets and scans.
     - Actually delete it.

     * Failures are logged rather than thrown.
     *
     * @param siteID the ID of the site we wish to delete.
     */
    public void removeSite(SiteID siteID) {
        // Any exception from the steps below lands in the single catch, which logs it; this method
        // does not undo the steps that already ran, and the later ones are skipped.
        try {
            // The start time feeds the elapsed-time part of the final completion log.
            long startTime = System.currentTimeMillis();

            // No-permission assets are removed from reports before the site data is deleted.
            m_reportRepsitory.removeNoPermissionAssetsFromReport();

            // Site-specific exceptions applied to assets that also belong to other sites are unapplied
            // before the site assets are removed later in the delete flow.
            unapplySiteScopeException(siteID);

            // One Parameters object is reused and grows through the method: siteID now, then
            // siteType, credScope and criteriaID. Every later statement, including those in
            // removeSiteAssets and removeScanData, is therefore bound with all the values set so
            // far.
            final Parameters p = Parameters.params().set("siteID", (TypeSafeIntegerID) siteID);
            m_namedJDBCTemplate.update(m_queryMap.get("q_delVulnExceptionsSite").getStatement(), p);
            m_namedJDBCTemplate.update(m_queryMap.get("q_delReportSites").getStatement(), p);
            m_namedJDBCTemplate.update(m_queryMap.get("q_delReportScans").getStatement(), p);
            // siteType holds the numeric ID of PrivilegeScope.SITE and is set just before the
            // user-object delete.
            p.set("siteType", Integer.valueOf(PrivilegeScope.SITE.getID()));
            m_namedJDBCTemplate.update(m_queryMap.get("q_delSiteUserObjects").getStatement(), p);
            // credScope holds the SITE_SPECIFIC credential code; it is set before the scan
            // credential and alert deletes and stays bound afterwards.
            p.set("credScope", CredentialScope.SITE_SPECIFIC.getCode());
            m_namedJDBCTemplate.update(m_queryMap.get("q_delScanCredentials").getStatement(), p);
            m_namedJDBCTemplate.update(m_queryMap.get("q_delAlerts").getStatement(), p);

            //Get CriteriaID
            p.set("criteriaID", m_namedJDBCTemplate.queryForObject(m_queryMap.get("q_getSearchCriteriaIDForSiteID").getStatement(), p, Integer.class));
            // criteriaID comes from Spring's queryForObject, which throws when the lookup yields
            // no row or more than one. That failure ends the delete in the catch block before
            // these three criteria statements run.
            m_namedJDBCTemplate.update(m_queryMap.get("q_delCriteriaValue").getStatement(), p);
            m_namedJDBCTemplate.update(m_queryMap.get("q_delCriterion").getStatement(), p);
            m_namedJDBCTemplate.update(m_queryMap.get("q_delSearchCriteria").getStatement(), p);

            // Membership history is cleared while the site's assets still exist, ahead of
            // removeSiteAssets.
            m_namedJDBCTemplate.update(m_queryMap.get("q_delSiteMembershipHistory").getStatement(), p);

            LoggerConstants.DEFAULT_LOGGER.info("Removing data for assets under site {}", siteID);
            // Asset removal comes before the site row delete at the end, and p already holds every
            // parameter set above.
            removeSiteAssets(siteID, p);
            LoggerConstants.DEFAULT_LOGGER.info("Completed asset data removal for site {}", siteID);

            // Scan data is removed after the asset data.
            LoggerConstants.DEFAULT_LOGGER.info("Removing data for scans under site {}", siteID);
            // removeScanData returns early when q_scansForSiteID finds no scans, so a site that
            // was never scanned goes straight to the site row delete.
            removeScanData(p);
            LoggerConstants.DEFAULT_LOGGER.info("Completed scan data removal for site {}", siteID);


            // The site row itself is deleted last, after all the dependent data above.
            m_namedJDBCTemplate.update(m_queryMap.get("q_delSite").getStatement(), p);
            // The completion log combines the silo ID, the site's numeric ID and the time elapsed
            // since startTime.
            LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Removal complete.",
                    LogUtils.forSite("Marked for deletion", siteID.getID(), m_siloIDProvider.getID().toString()),
                    LogUtils.withTime(startTime)));
        } catch (Exception e) {
            LoggerConstants.DEFAULT_LOGGER.error("Unable to complete site delete for site {} in silo {}",
                    new Object[]{siteID, m_siloIDProvider.getID()}, e);
        }
    }

    /**
     * The base class is typed on SiteDeleteTask, and returning this satisfies that self-type.
     */
    @Override
    protected SiteDeleteTask self() {
        return this;
    }

    /**
     * Marks each reversible site-scope exception of this site DELETED and unapplies it from the
     * assets the site shares with other sites. It returns early, without calling the listener,
     * when the site has no such exceptions or there are no crossing assets.
     */
    private void unapplySiteScopeException(SiteID siteID) {
        Collection siteScopeExceptions = m_vulnExceptionRepository.getSiteScopeVulnerabilityExceptions(siteID);
        if (siteScopeExceptions.isEmpty()) {
            return;
        }

        final Parameters p = Parameters.params().set("siteID", (TypeSafeIntegerID) siteID);
        // q_getCrossingSiteAssets, bound with siteID, yields the assets the unapply step works on;
        // when it returns none, nothing is reversed.
        List<AssetID> crossingSiteAssets = m_namedJDBCTemplate.query(m_queryMap.get("q_getCrossingSiteAssets").getStatement(),
                p, new AssetIDRowMapper());
        if (crossingSiteAssets.isEmpty()) {
            return;
        }

        // The raw collection is copied into a list for the repository, which returns the full
        // exception objects. This list is also what the listener receives, including entries that
        // are skipped or fail below.
        List<VulnerabilityException> exceptions = m_vulnExceptionRepository.getVulnerabilityExceptions(new ArrayList(siteScopeExceptions));
        // Collects the maps returned by each successful unapply; because putAll is used, a later
        // entry with the same key replaces an earlier one.
        Map exceptionToAssetIdMap = new HashMap<>();

        for (VulnerabilityException exception : exceptions) {
            // Each exception gets its own try, so a failure skips only that exception and the rest
            // are still processed.
            try {
                // The return value is ignored, so this call changes the flow only if it throws,
                // which sends this exception to the catch.
                exception.canSupportAction(VulnerabilityExceptionAction.REMOVE);
                // Exceptions that cannot be reversed are left untouched and add nothing to the
                // map.
                if (exception.canBeReversed()) {
                    // The state is set and the repository update is made before the unapply call,
                    // so if unapply throws, that update has already happened and the map gets
                    // nothing for this exception.
                    exception.setState(VulnerabilityExceptionState.DELETED);
                    m_vulnExceptionRepository.updateVulnException(exception);
                    exceptionToAssetIdMap.putAll(m_vulnExceptionWriter.unapplyVulnException(exception, crossingSiteAssets));
                }
            } catch (Exception ex) {
                // An exception that can't be reverted is logged and the remaining ones are still processed.
                LoggerConstants.DEFAULT_LOGGER.warn("Cannot revert site exception in SiteDelete task", ex);
            }
        }

        // Let listeners know these exceptions were removed
        m_vulnerabilityExceptionListener.vulnerabilityExceptionsRemoved(exceptions, exceptionToAssetIdMap);
    }

    /**
     * Remove assets and all related data contained within a given site.
     *
     * @param siteID the site from which we shall wipe all assets.
     * @param p      the query parameters
     */
    private void removeSiteAssets(final SiteID siteID, final Parameters p) {
        // The name is built by concatenating the prefix with the SiteID's string form, so each
        // site gets its own table name. That name replaces the :tempOrphanedAssets text in each
        // statement rather than being bound as a parameter.
        final String tempOrphanedAssetsTableName = MS_TMP_ORPHANED_ASSETS_PREFIX + siteID;

        // The finally block drops the temporary table whether the deletes succeed or throw, and
        // any exception still propagates to removeSite afterwards.
        try {
            // First populate the temporary table of orphaned assets.
            m_namedJDBCTemplate.update(m_queryMap.get("q_populateOrphanedAssets").getStatement().replaceAll(":tempOrphanedAssets", tempOrphanedAssetsTableName), p);

            // Raise an asset deleted event for each orphaned asset, after the orphaned assets table is populated
            // but before any data is deleted.
            List<AssetID> orphanedAssetIds = m_namedJDBCTemplate.query(m_queryMap.get("q_getOrphanedAssetIDs").getStatement().replaceFirst(":tempOrphanedAssets", tempOrphanedAssetsTableName), p, new AssetIDRowMapper());
            // One event is posted per returned ID after the table is filled and before any delete,
            // with null as the second AssetEvent argument; an empty result posts nothing.
            orphanedAssetIds.stream().forEach(id -> m_eventBus.post(new AssetEvent(m_siloIDProvider.getID(), null, id, NexposeDomainSiloEventAction.DELETED)));

            // Obtain all of the asset history tables and delete the orphaned asset history from each one.
            // The table name is substituted into the statement before execution.
            List<String> assetHistoryTables = m_namedJDBCTemplate.queryForList(m_queryMap.get("q_getAssetHistoryTables").getStatement(), p, String.class);
            // Each history table name returned above replaces :assetHistoryTable in
            // q_delAssetHistory before the temp table name is substituted, so one statement
            // template serves every history table.
            for (String tableName : assetHistoryTables) {
                m_namedJDBCTemplate.update(m_queryMap.get("q_delAssetHistory").getStatement().replaceFirst(":assetHistoryTable", tableName).replaceFirst(":tempOrphanedAssets", tempOrphanedAssetsTableName), p);
            }

            // Filled with the versioned-asset query names further down and then run in list order.
            List<String> queries = new ArrayList<>();

            // These statements differ only in query name: each swaps in the temp table name and is
            // bound with p, which still carries the site-level values set in removeSite.
            m_namedJDBCTemplate.update(m_queryMap.get("q_delDeviceSynopsis").getStatement().replaceFirst(":tempOrphanedAssets", tempOrphanedAssetsTableName), p);
            m_namedJDBCTemplate.update(m_queryMap.get("q_delDevNodes").getStatement().replaceFirst(":tempOrphanedAssets", tempOrphanedAssetsTableName), p);
            m_namedJDBCTemplate.update(m_queryMap.get("q_delReportDevices").getStatement().replaceFirst(":tempOrphanedAssets", tempOrphanedAssetsTableName), p);

            m_namedJDBCTemplate.update(m_queryMap.get("q_delTickets").getStatement().replaceFirst(":tempOrphanedAssets", tempOrphanedAssetsTableName), p);

            m_namedJDBCTemplate.update(m_queryMap.get("q_delVulnExceptionsDevices").getStatement().replaceFirst(":tempOrphanedAssets", tempOrphanedAssetsTableName), p);
            m_namedJDBCTemplate.update(m_queryMap.get("q_delPolicyGlobalOverride").getStatement().replaceFirst(":tempOrphanedAssets", tempOrphanedAssetsTableName), p);
            m_namedJDBCTemplate.update(m_queryMap.get("q_delTagMembership").getStatement().replaceFirst(":tempOrphanedAssets", tempOrphanedAssetsTableName), p);

            // Delete all data related to the assets being removed.
            m_namedJDBCTemplate.update(m_queryMap.get("q_delValidateAssetVuln").getStatement().replaceFirst(":tempOrphanedAssets", tempOrphanedAssetsTableName), p);
            m_namedJDBCTemplate.update(m_queryMap.get("q_delVerAssetVulnFinding").getStatement().replaceFirst(":tempOrphanedAssets", tempOrphanedAssetsTableName), p);
            m_namedJDBCTemplate.update(m_queryMap.get("q_devVerAssetVulnTest").getStatement().replaceFirst(":tempOrphanedAssets", tempOrphanedAssetsTableName), p);
            m_namedJDBCTemplate.update(m_queryMap.get("q_delAssetNodeArchive").getStatement().replaceFirst(":tempOrphanedAssets", tempOrphanedAssetsTableName), p);
            m_namedJDBCTemplate.update(m_queryMap.get("q_devGroupMembershipHistory").getStatement().replaceFirst(":tempOrphanedAssets", tempOrphanedAssetsTableName), p);
            m_namedJDBCTemplate.update(m_queryMap.get("q_delTagCriteriaAssetBridge").getStatement().replaceFirst(":tempOrphanedAssets", tempOrphanedAssetsTableName), p);
            m_namedJDBCTemplate.update(m_queryMap.get("q_delTagAssetBridge").getStatement().replaceFirst(":tempOrphanedAssets", tempOrphanedAssetsTableName), p);

            // Delete the versioned asset data, in this order:
            queries.addAll(Arrays.asList(
                    "q_delVerAssetAddress",
                    "q_delVerAssetName",
                    "q_delVerAssetOS",
                    "q_delVerAssetSW",
                    "q_delVerAssetDB",
                    "q_delVerAssetHost",
                    "q_delVerAssetUniqueID",
                    "q_delVerAssetEndpointConf",
                    "q_delVerEndpointService",
                    "q_delVerAssetEndpointCredentialStatus",
                    "q_delVerAssetEndpointServiceType",
                    "q_delVerAssetAttr",
                    "q_delDevAssetBridge"
            ));

            // Each query in the list runs as its own call in list order, with q_delDevAssetBridge
            // last.
            for (String queryName : queries) {
                m_namedJDBCTemplate.update(m_queryMap.get(queryName).getStatement().replaceFirst(":tempOrphanedAssets", tempOrphanedAssetsTableName), p);
            }

            // The following data is removed in transactions with deferred foreign key constraints,
            // since these tables reference each other.
            executeWithinTransactionDeferConstraints(Arrays.asList("q_delVerAssetEndpointWebPage", "q_delVerAssetEndpointWebApp"), p, tempOrphanedAssetsTableName);
            // Each call is a separate transaction, so a failure rolls back only that group.
            // Earlier groups stay deleted, later groups are skipped, and the finally block still
            // drops the temp table.
            executeWithinTransactionDeferConstraints(Arrays.asList("q_delVerAssetFileAttr", "q_delVerAssetFile"), p, tempOrphanedAssetsTableName);
            executeWithinTransactionDeferConstraints(Arrays.asList("q_delVerAssetUserAttr", "q_delVerAssetUser"), p, tempOrphanedAssetsTableName);
            executeWithinTransactionDeferConstraints(Arrays.asList("q_delVerAssetUserGroupAttr", "q_delVerAssetUserGroup"), p, tempOrphanedAssetsTableName);
            // Single-query groups still go through the helper, so the deferral statement runs
            // before their delete.
            executeWithinTransactionDeferConstraints(Arrays.asList("q_delVerAssetEndpoint"), p, tempOrphanedAssetsTableName);
            // Also make sure to get the asset.
            executeWithinTransactionDeferConstraints(Arrays.asList("q_delVerAsset"), p, tempOrphanedAssetsTableName);
            // The site-device rows and the orphaned assets themselves are deleted last, after all
            // the versioned asset data.
            executeWithinTransactionDeferConstraints(Arrays.asList("q_delSiteAssetArchive", "q_delSiteDevices", "q_delOrphanedAssets"), p, tempOrphanedAssetsTableName);
        } finally {
            // Always drop the temporary orphaned assets table.
            m_namedJDBCTemplate.update(m_queryMap.get("q_dropOrphanedAssetsTable").getStatement().replaceFirst(":tempOrphanedAssets", tempOrphanedAssetsTableName), p);
        }
    }

    /**
     * Defer the foreign key constraint checks and run a given list of queries within a single transaction.
     * This is useful when circular references in data deletion exist.
     *
     * @param queryNames           list of query names for deletes.
     * @param queryParameters      query parameters
     * @param tempOrphanedAssetsTableName table that contains assets pursuant for removal.
     */

    private void executeWithinTransactionDeferConstraints(List<String> queryNames, Parameters queryParameters, String tempOrphanedAssetsTableName) {
        // The transaction is begun through the base class, so the deferral statement and every
        // delete in the group share one transaction.
        TransactionStatus txStatus = beginTransaction();
        try {
            // Issued before any delete in the group, so the deferral is in place for every query
            // in the list.
            m_namedJDBCTemplate.update(m_queryMap.get("q_deferFKTrigger").getStatement(), queryParameters);
            for (String queryName : queryNames) {
                m_namedJDBCTemplate.update(m_queryMap.get(queryName).getStatement().replaceFirst(":tempOrphanedAssets", tempOrphanedAssetsTableName), queryParameters);
            }
            // The commit is reached only after every query in the group has succeeded.
            commitTransaction(txStatus);
        } catch (Throwable t) {
            // Catching Throwable means errors also roll the group back. Rethrowing it needs no
            // throws clause because the try block throws only unchecked types.
            rollbackTransaction(txStatus);
            throw t;
        }
    }

    /**
     * Remove the scan data of a given site.
     *
     * @param p parameters with site information
     */
    private void removeScanData(final Parameters p) {
        // Scan IDs come back as Long values from a single-column result bound with siteID.
        List<Long> scanIds = m_namedJDBCTemplate.query(m_queryMap.get("q_scansForSiteID").getStatement(), p, new SingleColumnRowMapper<Long>());
        // With no scans there are no policy tables or scan rows to clean up, so nothing below
        // runs.
        if (scanIds.isEmpty()) {
            return;
        }
        // Policy result tables are handled per scan before the bulk deletes; a failure while
        // dropping one of them throws out of this method and skips every delete below.
        removePolicyScanResults(scanIds);
        // For scan IDs 12, 15 and 40 this gives the text 12,15,40, which replaces :scanIDs in each
        // statement as literal SQL rather than as a bound value.
        String arrayOfScanIDs = Joiner.on(',').join(scanIds);

        // Every delete below follows the same pattern: the joined ID list is substituted and p is
        // bound, in a fixed order.
        m_namedJDBCTemplate.update(m_queryMap.get("q_delPolicySynopsis").getStatement().replaceFirst(":scanIDs", arrayOfScanIDs), p);
        m_namedJDBCTemplate.update(m_queryMap.get("q_delNodeSynopsis").getStatement().replaceFirst(":scanIDs", arrayOfScanIDs), p);

        m_namedJDBCTemplate.update(m_queryMap.get("q_delEpTests").getStatement().replaceFirst(":scanIDs", arrayOfScanIDs), p);

        m_namedJDBCTemplate.update(m_queryMap.get("q_delEpCfg").getStatement().replaceFirst(":scanIDs", arrayOfScanIDs), p);

        m_namedJDBCTemplate.update(m_queryMap.get("q_delEpFp").getStatement().replaceFirst(":scanIDs", arrayOfScanIDs), p);

        m_namedJDBCTemplate.update(m_queryMap.get("q_delWebPages").getStatement().replaceFirst(":scanIDs", arrayOfScanIDs), p);
        m_namedJDBCTemplate.update(m_queryMap.get("q_delEpWebs").getStatement().replaceFirst(":scanIDs", arrayOfScanIDs), p);


        m_namedJDBCTemplate.update(m_queryMap.get("q_delEpUserAttr").getStatement().replaceFirst(":scanIDs", arrayOfScanIDs), p);

        m_namedJDBCTemplate.update(m_queryMap.get("q_delEpUser").getStatement().replaceFirst(":scanIDs", arrayOfScanIDs), p);


        m_namedJDBCTemplate.update(m_queryMap.get("q_delEpGroupAttr").getStatement().replaceFirst(":scanIDs", arrayOfScanIDs), p);

        m_namedJDBCTemplate.update(m_queryMap.get("q_delEpGroupMembers").getStatement().replaceFirst(":scanIDs", arrayOfScanIDs), p);

        m_namedJDBCTemplate.update(m_queryMap.get("q_delEpGroup").getStatement().replaceFirst(":scanIDs", arrayOfScanIDs), p);

        m_namedJDBCTemplate.update(m_queryMap.get("q_delEpDb").getStatement().replaceFirst(":scanIDs", arrayOfScanIDs), p);
        m_namedJDBCTemplate.update(m_queryMap.get("q_delNodeEp").getStatement().replaceFirst(":scanIDs", arrayOfScanIDs), p);


        m_namedJDBCTemplate.update(m_queryMap.get("q_delNodePolEval").getStatement().replaceFirst(":scanIDs", arrayOfScanIDs), p);

        m_namedJDBCTemplate.update(m_queryMap.get("q_delNodeTests").getStatement().replaceFirst(":scanIDs", arrayOfScanIDs), p);

        m_namedJDBCTemplate.update(m_queryMap.get("q_delNodeFileAttr").getStatement().replaceFirst(":scanIDs", arrayOfScanIDs), p);

        m_namedJDBCTemplate.update(m_queryMap.get("q_delNodeFile").getStatement().replaceFirst(":scanIDs", arrayOfScanIDs), p);


        m_namedJDBCTemplate.update(m_queryMap.get("q_delNodeOS").getStatement().replaceFirst(":scanIDs", arrayOfScanIDs), p);
        m_namedJDBCTemplate.update(m_queryMap.get("q_delNodeSW").getStatement().replaceFirst(":scanIDs", arrayOfScanIDs), p);


        m_namedJDBCTemplate.update(m_queryMap.get("q_delNodeName").getStatement().replaceFirst(":scanIDs", arrayOfScanIDs), p);
        m_namedJDBCTemplate.update(m_queryMap.get("q_delNodeAddrIp").getStatement().replaceFirst(":scanIDs", arrayOfScanIDs), p);
        m_namedJDBCTemplate.update(m_queryMap.get("q_delNodeAddrMac").getStatement().replaceFirst(":scanIDs", arrayOfScanIDs), p);

        m_namedJDBCTemplate.update(m_queryMap.get("q_delNodeUserAttr").getStatement().replaceFirst(":scanIDs", arrayOfScanIDs), p);
        m_namedJDBCTemplate.update(m_queryMap.get("q_delNodeUser").getStatement().replaceFirst(":scanIDs", arrayOfScanIDs), p);

        m_namedJDBCTemplate.update(m_queryMap.get("q_delNodeGroupAttr").getStatement().replaceFirst(":scanIDs", arrayOfScanIDs), p);
        m_namedJDBCTemplate.update(m_queryMap.get("q_delNodeGroupMembers").getStatement().replaceFirst(":scanIDs", arrayOfScanIDs), p);
        m_namedJDBCTemplate.update(m_queryMap.get("q_delNodeGroup").getStatement().replaceFirst(":scanIDs", arrayOfScanIDs), p);

        m_namedJDBCTemplate.update(m_queryMap.get("q_delNodeDb").getStatement().replaceFirst(":scanIDs", arrayOfScanIDs), p);

        // q_delNodes runs only after all the q_delNode detail deletes above it.
        m_namedJDBCTemplate.update(m_queryMap.get("q_delNodes").getStatement().replaceFirst(":scanIDs", arrayOfScanIDs), p);

        m_namedJDBCTemplate.update(m_queryMap.get("q_delScanSynopsis").getStatement().replaceFirst(":scanIDs", arrayOfScanIDs), p);

        m_namedJDBCTemplate.update(m_queryMap.get("q_delScanVulnStats").getStatement().replaceFirst(":scanIDs", arrayOfScanIDs), p);

        m_namedJDBCTemplate.update(m_queryMap.get("q_delScanIPRanges").getStatement().replaceFirst(":scanIDs", arrayOfScanIDs), p);
        m_namedJDBCTemplate.update(m_queryMap.get("q_delScanHosts").getStatement().replaceFirst(":scanIDs", arrayOfScanIDs), p);

        m_namedJDBCTemplate.update(m_queryMap.get("q_delScanExclIPRanges").getStatement().replaceFirst(":scanIDs", arrayOfScanIDs), p);
        m_namedJDBCTemplate.update(m_queryMap.get("q_delScanExclHosts").getStatement().replaceFirst(":scanIDs", arrayOfScanIDs), p);

        m_namedJDBCTemplate.update(m_queryMap.get("q_delAdhocScanDetails").getStatement().replaceFirst(":scanIDs", arrayOfScanIDs), p);

        m_namedJDBCTemplate.update(m_queryMap.get("q_dropNodeFromGlobalAssetSynopsis").getStatement().replaceFirst(":scanIDs", arrayOfScanIDs), p);
        // The scan rows are deleted last, right after the global asset synopsis statement.
        m_namedJDBCTemplate.update(m_queryMap.get("q_delScan").getStatement().replaceFirst(":scanIDs", arrayOfScanIDs), p);
    }

    /**
     * Removes data related to arbitrary scan policy checks.
     *
     * @param scanIds list of scan IDs that should be attempted to locate related policy results for removal.
     */

    private void removePolicyScanResults(Collection<Long> scanIds) {
        // A null list is a no-op, and an empty one simply skips the loop.
        if (scanIds == null) {
            return;
        }
        for (Long scanId : scanIds) {
            // The per-scan table name comes from ScanRepository for that ScanID and replaces
            // $policyScanTable in both statements.
            String tableName = ScanRepository.getPolicyCheckResultTableName(new ScanID(scanId));
            try {
                // Delete from policy result override first.
                m_namedJDBCTemplate.update(m_queryMap.get("q_delPolicyResultOverride").getStatement().replaceFirst("\\$policyScanTable", tableName), Parameters.noParams());
            } catch (Exception e) {
                // A failed override delete is only logged at info level, and the table drop below
                // is still attempted.
                LoggerConstants.DEFAULT_LOGGER.info("Unable to delete policy result overrides from scan {}", scanId, e);
            }
            // The pattern escapes $ because replaceFirst reads its first argument as a regex,
            // where an unescaped $ matches the end of input. Unlike the override delete, a failure
            // here is not caught, so it ends the loop and later scans keep their tables.
            m_namedJDBCTemplate.update(m_queryMap.get("q_dropPolicyResultTable").getStatement().replaceFirst("\\$policyScanTable", tableName), Parameters.noParams());
        }
    }
}
