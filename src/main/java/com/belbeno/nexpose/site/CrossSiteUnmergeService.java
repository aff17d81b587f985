/*
 * Removes cross-site assets from sites that did not originally scan them, one silo at a time.
 * unmergeSites first copies and unmerges in a single transaction. It then submits a background
 * task that walks the sites needing unmerge, drops site-scoped vulnerability exceptions on their
 * lost assets, refreshes site synopses in batches and clears the processed rows. m_runningTasks
 * allows one run per silo: the ID is added before submission and removed when the background task
 * ends. Every setter must be called before use, and canResume and resumeTask restart only the
 * background phase for silos with sites left.
 */
package com.belbeno.nexpose.site;

import com.belbeno.log.LoggerConstants;
import com.belbeno.logging.LogContext;
import com.belbeno.logging.LogMessageBuilder;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nex.domain.vulnerability.exception.InvalidVulnerabilityException;
import com.belbeno.nex.nsc.report.ReportRepository;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.nsc.site.SiteUnmergeRepository;
import com.belbeno.nex.system.silo.ISiloIDExecutor;
import com.belbeno.nex.system.silo.SiloService;
import com.belbeno.nexpose.assetgroups.AssetGroupUpdateManager;
import com.belbeno.nexpose.assetgroups.services.AssetCollectionEventType;
import com.belbeno.nexpose.assetgroups.services.DynamicAssetGroupEvent;
import com.belbeno.nexpose.task.IResumableTask;
import com.belbeno.nexpose.vulnexception.IVulnerabilityExceptionService;
import com.belbeno.nexpose.vulnexception.VulnerabilityExceptionServiceException;
import com.belbeno.spring.jdbc.TransactionManagerSupport;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.springframework.transaction.TransactionStatus;

/**
 * The inherited beginTransaction, commitTransaction and rollbackTransaction bracket the bulk step
 * and each site in the background loop.
 */
public class CrossSiteUnmergeService extends TransactionManagerSupport<CrossSiteUnmergeService>
        implements IResumableTask {

    private SiteUnmergeRepository m_siteUnmergeRepository;
    private ISiloIDProvider m_siloIDProvider;
    private SiteService m_siteService;
    private AssetGroupUpdateManager m_assetGroupUpdateManager;
    private IVulnerabilityExceptionService m_vulnerabilityExceptionService;
    private ExecutorService m_taskExecutor;
    private SiloService m_siloService;
    private ReportRepository m_reportRepository;

    /**
     * Silo IDs with an unmerge in progress; additions happen while holding this set's monitor,
     * which also makes the check-then-add in unmergeSites and startTask atomic.
     */
    private final Set<SiloID> m_runningTasks = new HashSet<>();

    /**
     * Setters return this for chaining and reject null with a NullPointerException carrying the
     * given message.
     */
    public CrossSiteUnmergeService setSiteUnmergeRepository(
            SiteUnmergeRepository siteUnmergeRepository) {
        m_siteUnmergeRepository = Objects
                .requireNonNull(siteUnmergeRepository, "The site unmerge repository cannot be null");
        return this;
    }

    public CrossSiteUnmergeService setSiloIDProvider(ISiloIDProvider siloIDProvider) {
        m_siloIDProvider = Objects.requireNonNull(siloIDProvider, "The silo id provider cannot be null");
        return this;
    }

    public CrossSiteUnmergeService setAssetGroupUpdateManager(AssetGroupUpdateManager assetGroupUpdateManager) {
        m_assetGroupUpdateManager = Objects
                .requireNonNull(assetGroupUpdateManager, "The asset group update manager cannot be null");
        return this;
    }

    public CrossSiteUnmergeService setVulnerabilityExceptionService(IVulnerabilityExceptionService vulnerabilityExceptionService) {
        m_vulnerabilityExceptionService = Objects
                .requireNonNull(vulnerabilityExceptionService,
                        "The vulnerability exception service cannot be null");
        return this;
    }

    public CrossSiteUnmergeService setSiteService(SiteService service) {
        m_siteService = Objects.requireNonNull(service, "This site service cannot be null");
        return this;
    }

    public CrossSiteUnmergeService setTaskExecutor(ExecutorService taskExecutor) {
        m_taskExecutor = Objects.requireNonNull(taskExecutor, "The task executor can not be null");
        return this;
    }

    public CrossSiteUnmergeService setSiloService(SiloService siloService) {
        m_siloService = Objects.requireNonNull(siloService, "The silo service can not be null");
        return this;
    }

    public CrossSiteUnmergeService setReportRepository(ReportRepository reportRepository) {
        m_reportRepository = Objects.requireNonNull(reportRepository, "The report repository can not be null");
        return this;
    }


    /**
     * Answers for the silo the provider reports for the calling thread, not for a silo the caller
     * names.
     */
    public boolean isRunning() {
        synchronized (m_runningTasks) {
            return m_runningTasks.contains(m_siloIDProvider.getID());
        }
    }

    public boolean hasMoreSitesToUnmerge() {
        return !m_siteUnmergeRepository.getSitesThatNeedUnmerging().isEmpty();
    }

    /**
     * Throws IllegalStateException if this silo already has a run. Otherwise it marks the silo as
     * running before doing any work, so a second caller is refused even while the bulk step is
     * still in progress.
     */
    public Future<Void> unmergeSites() {
        synchronized (m_runningTasks) {
            // isRunning locks the same set again; Java monitors are reentrant, so this does not
            // block.
            if (isRunning()) {
                throw new IllegalStateException("The unmerge site task is currently being executed.");
            }

            m_runningTasks.add(m_siloIDProvider.getID());
        }

        TransactionStatus status = beginTransaction(3);
        try {
            long start = System.currentTimeMillis();
            LoggerConstants.DEFAULT_LOGGER.info("Starting removal of cross site assets from all sites that did not originally scan the assets.");
            m_siteUnmergeRepository.copyCrossSiteAssetsToUnmergeTable();
            // Copy and unmerge share one transaction, so a failure in either rolls both back.
            m_siteUnmergeRepository.unmergeSites();
            commitTransaction(status);
            LoggerConstants.DEFAULT_LOGGER
                    .info(LogMessageBuilder.log("Completed removal of cross site assets from all sites that "
                            + "did not originally scan the assets.").withDuration(start).toString());
        } catch (Throwable e) {
            LoggerConstants.DEFAULT_LOGGER
                    .warn("Failed removal of cross site assets from all sites that did not originally scan the assets.",
                            e);
            rollbackTransaction(status);
        }

        // The silo ID is read here, on the calling thread, and handed to AdminSiloTask; the
        // returned Future completes when the per-site phase finishes.
        return (Future<Void>) m_taskExecutor.submit(new AdminSiloTask("site-unmerge-reclalculation", m_siloIDProvider.getID(),
                new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        updateSiteDependantObjectsForUnmergedSites();
                        return null;
                    }
                }));
    }

    /**
     * Background phase; runs on the executor and always clears this silo's running mark, even if
     * it throws.
     */
    private void updateSiteDependantObjectsForUnmergedSites() {
        try {
            long start = System.currentTimeMillis();
            LoggerConstants.DEFAULT_LOGGER.info("Starting recalculations for cross site assets.");
            Collection<SiteID> siteIDs = m_siteUnmergeRepository.getSitesThatNeedUnmerging();
            // The asset-group event and the report cleanup run once for the whole list, and only
            // when some site needs work.
            if (!siteIDs.isEmpty()) {
                //add an event to trigger a fixup of the dynamic asset groups
                m_assetGroupUpdateManager.addAssetGroupEvent(new DynamicAssetGroupEvent(m_siloIDProvider.getID(),
                        AssetCollectionEventType.ASSET));

                //remove the no permission assets from the reports table
                m_reportRepository.removeNoPermissionAssetsFromReport();
            }
            // counter counts sites started, including ones whose transaction later fails, so batch
            // boundaries depend only on list position. With 23 sites the synopsis is refreshed
            // after sites 10, 20 and 23.
            long counter = 0;
            Set<SiteID> sitesToUpdate = new HashSet<>();
            for (SiteID siteID : siteIDs) {
                // Each site has its own transaction; a failure rolls back only that site and the
                // loop moves on to the next.
                TransactionStatus status = beginTransaction();
                try {
                    counter++;

                    //remove any site exceptions that mentioned a no permission asset
                    Collection<Integer> noPermissionAssets = m_siteUnmergeRepository.getAssetsForSiteToUnmerge(siteID);
                    // Exception-removal errors are logged and swallowed, so the synopsis update
                    // and the table cleanup for this site still go ahead.
                    try {
                        long startTime = System.currentTimeMillis();
                        LoggerConstants.DEFAULT_LOGGER
                                .info(LogMessageBuilder.log("Removing site level exceptions.")
                                        .with(LogContext.context(siteID)));
                        m_vulnerabilityExceptionService
                                .removeSiteScopeVulnExceptionsFromAssets(siteID, noPermissionAssets);
                        LoggerConstants.DEFAULT_LOGGER
                                .info(LogMessageBuilder.log("Completed removing site level exceptions.")
                                        .withDuration(startTime)
                                        .with(LogContext.context(siteID)));
                    } catch (InvalidVulnerabilityException | VulnerabilityExceptionServiceException e) {
                        LoggerConstants.DEFAULT_LOGGER
                                .warn(LogMessageBuilder.log("Failed removal of site level exceptions.")
                                        .with(LogContext.context(siteID), LogContext.context(noPermissionAssets)), e);
                    }

                    sitesToUpdate.add(siteID);
                    //recalculate the synopsis of the collected sites every 10 sites and after the last site
                    if (counter % 10 == 0 || counter == siteIDs.size()) {
                        // Passes a read-only view, then starts a new set instead of clearing the
                        // old one, so the set handed over is never changed afterwards.
                        m_siteService.updateSynopsis(Collections.unmodifiableSet(sitesToUpdate));
                        sitesToUpdate = new HashSet<>();
                    }

                    //clean out the no permission assets for the site we did
                    m_siteUnmergeRepository.removeSiteAssetFromUnmergeTable(siteID, noPermissionAssets);
                    // Commits this site's work only after its unmerge-table rows have been
                    // removed.
                    commitTransaction(status);
                } catch (Throwable t) {
                    LoggerConstants.DEFAULT_LOGGER
                            .warn("Failed unmerge of cross site assets. Rolling back transaction.", t);
                    rollbackTransaction(status);
                }
            }

            LoggerConstants.DEFAULT_LOGGER
                    .info(LogMessageBuilder.log("Completed unmerge of cross site assets.")
                            .withDuration(start)
                            .toString());
        } finally {
            // Removes the silo ID as the provider reports it on the executor thread.
            m_runningTasks.remove(m_siloIDProvider.getID());
        }
    }

    /**
     * Uses the same per-silo guard as unmergeSites but skips the bulk copy and unmerge, submitting
     * only the per-site phase; used by resumeTask.
     */
    private Future<Void> startTask() {
        synchronized (m_runningTasks) {
            if (isRunning()) {
                throw new IllegalStateException("The unmerge site task is currently being executed.");
            }

            m_runningTasks.add(m_siloIDProvider.getID());
        }
        return (Future<Void>) m_taskExecutor.submit(new AdminSiloTask("site-unmerge-reclalculation", m_siloIDProvider.getID(),
                new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        updateSiteDependantObjectsForUnmergedSites();
                        return null;
                    }
                }));
    }

    @Override
    protected CrossSiteUnmergeService self() {
        return this;
    }

    /**
     * Asks every silo whether sites remain and returns true if any does; any Throwable is logged
     * and reported as false.
     */
    @Override
    public boolean canResume() {
        try {
            List<Boolean> result = m_siloService.forEachSiloReturn(
                    (siloID -> hasMoreSitesToUnmerge()));
            // OR-reduces the per-silo answers: [false, true, false] gives true.
            return result.stream().reduce((b1, b2) -> b1 || b2).get();
        } catch (Throwable t) {
            LoggerConstants.DEFAULT_LOGGER
                    .warn("Failed to determine if more work was necessary for the cross site unmerge task.", t);
        }
        return false;
    }

    @Override
    public void resumeTask() throws Exception {
        try {
            // For each silo with sites left, starts the background phase; startTask throws
            // IllegalStateException if that silo is already running.
            m_siloService.forEachSilo((ISiloIDExecutor) siloID -> {
                if (hasMoreSitesToUnmerge()) {
                    startTask();
                }
            });
        } catch (Throwable t) {
            LoggerConstants.DEFAULT_LOGGER
                    .warn("Failed to determine if more work was necessary for the cross site unmerge task.", t);
            // Anything thrown out of the silo loop is logged and rethrown wrapped in a checked
            // Exception.
            throw new Exception(t);
        }
    }
}
