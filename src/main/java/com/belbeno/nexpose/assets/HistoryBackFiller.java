package com.belbeno.nexpose.assets;

import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nex.domain.asset.group.AssetGroupRepository;
import com.belbeno.nex.domain.tag.TagRepository;
import com.belbeno.nex.nsc.asset.AssetCollectionID;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.risk.RiskConfig;
import com.belbeno.nexpose.risk.RiskModel;
import com.belbeno.nexpose.risk.RiskRecalculator;
import com.belbeno.nexpose.site.SiteRepository;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Boiler-plate class which provides method(s) for back filling history.
 * <p>
 * This needs to be in its own class and bean, as transactional methods must be called on a proxy to work.
 * </p>
 */
public class HistoryBackFiller {
    /**
     * The site repository.
     */
    private SiteRepository m_siteRepository;

    /**
     * The assetGroupRepository repository.
     */
    private AssetGroupRepository m_assetGroupRepository;

    /**
     * The riskRecalculator.
     */
    private RiskRecalculator m_riskRecalculator;

    /**
     * The tagRepository.
     */
    private TagRepository m_tagRepository;

    /**
     * REQUIRES_NEW gives this work its own transaction, committed independently of the caller's.
     * Sites, then asset groups, then tags are back filled for the given date.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void backFillAssetCollectionsMembership(Date newestJobDate) {
        Objects.requireNonNull(newestJobDate, "A date parameter must be specified.");
        m_siteRepository.backFillSiteMembership(newestJobDate);
        m_assetGroupRepository.backFillAssetGroupMembership(newestJobDate);
        m_tagRepository.backFillTagMembership(newestJobDate);
    }

    /**
     * Backfill the risk history by submitting tasks to the executor service in batches, waiting for each batch to
     * complete before starting the next one.
     *
     * @param unfilledDates         the list of dates for which to backfill history
     * @param executorService       a service with which to run tasks
     * @param riskModel             the risk model used to recalculate the risk
     * @param riskConfig            the risk configuration used to recalculate the risk
     * @param siloID                the ID of the silo for which to backfill history
     * @param maxHistoryWorkers     the allotted threads to spawn from executorService
     * @param keepRunningReference  a hook into whether the process has been externally stopped
     * @return the asset collection IDs returned by the risk recalculation of all dates
     */
    public Set<AssetCollectionID> startHistoryBackFill(final List<java.util.Date> unfilledDates, final ExecutorService executorService,
        final RiskModel riskModel, final RiskConfig riskConfig,
        final SiloID siloID, int maxHistoryWorkers, final AtomicBoolean keepRunningReference) {
        Objects.requireNonNull(unfilledDates, "The unfilledDates parameter cannot ben null");
        Objects.requireNonNull(executorService, "The executorService parameter cannot ben null");
        Objects.requireNonNull(riskModel, "The riskModel parameter cannot ben null");
        Objects.requireNonNull(siloID, "The siloID parameter cannot ben null");

        // A positive worker count also keeps the batch step below from being zero.
        if (maxHistoryWorkers <= 0) {
            throw new IllegalArgumentException("The maxHistoryWorkers parameter must be positive");
        }

        final int datesSize = unfilledDates.size(); // WHOLE history count
        // Filled concurrently by the worker tasks
        final Set<AssetCollectionID> assetCollectionIDs = ConcurrentHashMap.newKeySet();
        // Batch size is the smaller of the date count and the worker count. An empty date list
        // gives 0, and the loop below never runs.
        int futureIndex = datesSize < maxHistoryWorkers ? datesSize : maxHistoryWorkers; // limit future workers since this includes all history

        final long historyStartTime = System.currentTimeMillis();
        // A null keepRunningReference means the run is never stopped externally. The flag is
        // checked only between batches, so a started batch always finishes.
        for (int i = 0; i < datesSize && (keepRunningReference == null || keepRunningReference.get()); i += futureIndex) {
            try {
                final long dateStartTime = System.currentTimeMillis();
                // Last index of the batch, clamped to the list end. With 10 dates and 4 workers
                // the batches are 0-3, 4-7 and 8-9.
                final int endIndex = (i + futureIndex) > datesSize ? (datesSize - 1) : (i + futureIndex - 1);
                // The batch's first and last dates are used only in the log line.
                final Date backfillToDate = unfilledDates.get(i);
                final Date backfillFromDate = unfilledDates.get(endIndex);

                // Wait for all tasks of the duration to complete before start the next set of tasks.
                final CountDownLatch countDownLatch = new CountDownLatch(endIndex - i + 1);
                for (int currentIndex = i; currentIndex <= endIndex; ++currentIndex) {
                    final Date date = unfilledDates.get(currentIndex);
                    executorService.submit(new AdminSiloTask<Void>("risk-history-backfill", siloID, new Callable<Void>() {
                        @Override
                        public Void call() {
                            try {
                                // The returned IDs from every date are merged into the shared
                                // concurrent set that this method returns.
                                final Collection<AssetCollectionID> failedAssets = m_riskRecalculator.recalculateRiskForDate(date, riskModel, riskConfig);
                                assetCollectionIDs.addAll(failedAssets);
                            } catch (final Throwable t) { // Only the one day fails
                                LoggerConstants.DEFAULT_LOGGER.error("Could not calculate history for day {} for silo {}.", date.toString(),
                                        siloID.toString(), t);
                            } finally {
                                // Count the number of threads down but do this in a finally so the job does not hang if the thread fails.
                                countDownLatch.countDown();
                            }
                            return null;
                        }
                    }));
                }
                // Block until all the tasks of this batch complete.
                countDownLatch.await();

                LoggerConstants.DEFAULT_LOGGER.debug(LogUtils.format("Finished filling risk history for {} silo from {} to {}.", LogUtils.withTime(dateStartTime)),
                        siloID.getID(), backfillFromDate.toString(), backfillToDate.toString());
            } catch (InterruptedException e) {
                LoggerConstants.DEFAULT_LOGGER.error("Countdown latch failed to wait for workers to complete.", e);
            }
        }
        LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Finished filling risk history for {} silo.", LogUtils.withTime(historyStartTime)), siloID);
        return assetCollectionIDs;
    }

    /**
     * Each injected dependency is rejected if null.
     */
    public void setSiteRepository(SiteRepository siteRepository) {
        this.m_siteRepository = Objects.requireNonNull(siteRepository, "The site repository parameter cannot be null");
    }

    public void setAssetGroupRepository(AssetGroupRepository assetGroupRepository) {
        this.m_assetGroupRepository = Objects.requireNonNull(assetGroupRepository, "The assetGroupRepository parameter cannot be null");
    }

    public void setRiskRecalculator(RiskRecalculator riskRecalculator) {
        this.m_riskRecalculator = Objects.requireNonNull(riskRecalculator, "The riskRecalculator parameter cannot be null");
    }

    public void setTagRepository(TagRepository tagRepository) {
        this.m_tagRepository = Objects.requireNonNull(tagRepository, "The tagRepository parameter cannot be null");
    }
}
