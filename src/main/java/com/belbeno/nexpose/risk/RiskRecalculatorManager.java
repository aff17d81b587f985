/*
 * Coordinates risk-score work per silo: applying a new risk model and recalculating its historical
 * scores, refreshing current synopsis scores, and backfilling daily asset, site and asset group
 * history at startup. Three per-silo maps hold the shared state: a fair lock that serialises
 * synopsis updates, historical recalculation and backfill; a backfill-running flag; and a progress
 * meter whose presence marks a recalculation as underway. setupRecalculator must run for a silo
 * before the lock-taking methods, which otherwise throw IllegalStateException. applyRiskModel
 * records the model and a history entry synchronously, then hands recalculateHistoricalRiskScores
 * to the task executor, while getRiskScoreCalculationStatus reads the flag and meter to report
 * progress.
 */
package com.belbeno.nexpose.risk;

import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nex.domain.asset.AssetRepository;
import com.belbeno.nex.domain.asset.group.AssetGroupRepository;
import com.belbeno.nex.system.user.IRequestUserProvider;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.assets.HistoryBackFiller;
import com.belbeno.nexpose.datastore.PartitionCheckerService;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.risk.RiskRecalculationHistory.RiskScoreRecalculationStatus;
import com.belbeno.nexpose.site.SiteRepository;
import com.belbeno.thread.DaemonThreadFactory;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.time.DateUtils;
import org.joda.time.DateTime;

import static com.belbeno.nexpose.log.LogUtils.forSilo;
import static com.belbeno.nexpose.log.LogUtils.withTime;

public class RiskRecalculatorManager {
    /**
     * Recalculation duration value meaning only the current synopsis scores are refreshed;
     * getDurationStartDate then yields today and the day-by-day loop is skipped.
     */
    public static final String DO_NOT_RECALCULATE = "do_not_recalculate";
	private ISiloIDProvider m_siloIDProvider;
	private RiskRepository m_riskRepository;
    /**
     * One meter per silo; applyRiskModel uses putIfAbsent on this map as its guard, so an entry
     * here blocks a second model change until recalculateHistoricalRiskScores removes it.
     */
    private ConcurrentHashMap<SiloID, RecalculationProgress> m_recalculationProgress = new ConcurrentHashMap<>();
    /**
     * Fair locks created by setupRecalculator; a silo with no entry is treated as invalid by every
     * method that takes a lock.
     */
    protected Map<SiloID, ReentrantLock> m_updateLocks = new ConcurrentHashMap<>();
	private IRequestUserProvider m_userProvider;
	private SiteRepository m_siteRepository;
	private RiskModelListener m_riskModelListener;
	private ExecutorService m_taskExecutor;
	private AssetGroupRepository m_assetGroupRepository;
	private AssetRepository m_assetRepository;

	/**
	 * Static, so the flag for a silo is seen by every manager instance; true only while
	 * initializeRiskHistory runs its backfill.
	 */
	private static final ConcurrentHashMap<SiloID, AtomicBoolean> ms_backFillProcessStatus = new ConcurrentHashMap<>();
	private static final SimpleDateFormat ms_dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Parsed with Integer.parseInt and accepted only in the range 1 to BACKFILL_WINDOW_MONTHS_MAX.
     */
    private static final String BACKFILL_WINDOW_MONTHS_DEFAULT = "12";
    private static final int BACKFILL_WINDOW_MONTHS_MAX = 60;
    private static final String BACKFILL_STATUS = "BACKFILL_INPROGRESS";
    private static final String BACKFILL_WINDOW_MONTHS_PROPERTY = "com.belbeno.backfill.window.months";
	private static final String BACKFILL_WORKER_THREADS_PROPERTY = "com.belbeno.backfill.threads";
	/**
	 * Parsed in backFillRiskScoreHistory; values below 1 skip the backfill and values above
	 * BACKFILL_WORKER_THREADS_MAX are clamped to it.
	 */
	private static final String BACKFILL_WORKER_THREADS_DEFAULT = "4";
	private static final int BACKFILL_WORKER_THREADS_MAX = 10;
	protected static final String  RECALCULATE_ENTIRE_HISTORY = "entire_history";
    private static final String PAST_TWO_YEARS_RECALCULATION = "2_years";
    private static final String PAST_ONE_YEAR_RECALCULATION = "1_year";
    private static final String PAST_SIX_MONTHS_RECALCULATION = "6_months";
	private RiskRecalculator m_riskRecalculator;
	private PartitionCheckerService m_partitionChecker;
	private HistoryBackFiller m_historyBackFiller;

	public void setRiskRepository(RiskRepository riskRepository) {
        this.m_riskRepository = Objects.requireNonNull(riskRepository, "The risk repository parameter cannot be null");
    }

	public void setSiloIDProvider(ISiloIDProvider provider) {
        this.m_siloIDProvider = Objects.requireNonNull(provider, "The silo ID provider parameter cannot be null");
    }

	public void setSiteRepository(SiteRepository siteRepository) {
	    this.m_siteRepository = Objects.requireNonNull(siteRepository, "The site repository parameter cannot be null");
    }

	public void setAssetGroupRepository(AssetGroupRepository assetGroupRepository) {
        this.m_assetGroupRepository = Objects.requireNonNull(assetGroupRepository, "The asset group repository cannot be null");
    }

	public void setAssetRepository(AssetRepository assetRepository) {
	    this.m_assetRepository = Objects.requireNonNull(assetRepository, "The asset repository cannot be null");
    }

	public void setTaskExecutor(ExecutorService executorService) {
	    this.m_taskExecutor = Objects.requireNonNull(executorService, "The task executor parameter cannot be null");
    }

	public void setRequestUserProvider(IRequestUserProvider userProvider) {
	    this.m_userProvider = Objects.requireNonNull(userProvider, "The request user provider parameter cannot be null");
    }

    public void setRiskModelListener(RiskModelListener riskListener) {
		this.m_riskModelListener = Objects.requireNonNull(riskListener, "The risk model listener parameter cannot be null");
	}

	public void setRiskRecalculator(RiskRecalculator riskRecalculator) {
		this.m_riskRecalculator = Objects.requireNonNull(riskRecalculator, "The risk recalculator parameter cannot be null");
	}

	public void setHistoryBackFiller(HistoryBackFiller historyBackFiller) {
		this.m_historyBackFiller = Objects.requireNonNull(historyBackFiller, "The historyBackFiller parameter cannot be null");
	}

	public void setPartitionChecker(PartitionCheckerService partitionChecker) {
		this.m_partitionChecker = Objects.requireNonNull(partitionChecker, "The partition checker parameter cannot be null");
	}

	/**
	 * Drops the lock and backfill flag for the current silo, after which the lock-taking methods
	 * reject that silo.
	 */
	public void removeRecalculator() {
		m_updateLocks.remove(m_siloIDProvider.getID());
		ms_backFillProcessStatus.remove(m_siloIDProvider.getID());
	}

	/**
	 * Installs a fresh fair lock and a false backfill flag for the current silo, replacing any
	 * earlier entries; required before any recalculation, synopsis update or backfill for the
	 * silo.
	 */
	public void setupRecalculator() {
		m_updateLocks.put(m_siloIDProvider.getID(), new ReentrantLock(true));
		ms_backFillProcessStatus.put(m_siloIDProvider.getID(), new AtomicBoolean(false));
	}

    /**
     * Runs on the calling thread: first finishes an interrupted recalculation, then backfills
     * history over the configured window, holding the silo lock during each step in turn.
     */
    public void initializeRiskHistory(RiskModel riskModel, final RiskConfig riskConfig) {
		Objects.requireNonNull(riskModel, "The riskModel parameter cannot be null");
        RiskRecalculationHistory historyEntry = m_riskRepository.getLatestRiskRecalculationEntry();
        // A latest entry still IN_PROGRESS means an earlier recalculation did not finish, so it is
        // resumed here with the same entry and its start date.
        if (historyEntry != null && RiskScoreRecalculationStatus.IN_PROGRESS.equals(historyEntry.getRecalculationProcessStatus())) {
            recalculateHistoricalRiskScores(riskModel, riskConfig, historyEntry);
        }

        Calendar toDate = DateUtils.truncate(Calendar.getInstance(), Calendar.DATE);
        // With the default of 12, the window runs from midnight today back 12 months.
        final int numberOfMonthsToBackFill = Integer.parseInt(System.getProperty(BACKFILL_WINDOW_MONTHS_PROPERTY,
                BACKFILL_WINDOW_MONTHS_DEFAULT));
        if (numberOfMonthsToBackFill < 1 || numberOfMonthsToBackFill > BACKFILL_WINDOW_MONTHS_MAX) {
            LoggerConstants.DEFAULT_LOGGER.info("Invalid backfill window: {}. Skipping backfill operation.",
                    numberOfMonthsToBackFill);
            // The flag was never raised, so returning here leaves the status untouched.
            return;
        }
        toDate.add(Calendar.MONTH, numberOfMonthsToBackFill * -1);
        final Date backFillStartDate = toDate.getTime();
        SiloID currentSilo = m_siloIDProvider.getID();
        try {
            // Raising the flag makes getRiskScoreCalculationStatus report BACKFILL_INPROGRESS
            // until the finally block clears it, even if the backfill throws.
            ms_backFillProcessStatus.get(currentSilo).getAndSet(true);
            // Passes false for startedByCron, so the backfill receives this silo's flag.
            backFillRiskScoreHistory(riskModel, riskConfig, Calendar.getInstance().getTime(),
                    backFillStartDate, false);
            historyEntry = m_riskRepository.getLatestRiskRecalculationEntry();
            // Re-reads the latest entry after the backfill and marks it COMPLETED if it is still
            // IN_PROGRESS.
            if (historyEntry != null && RiskScoreRecalculationStatus.IN_PROGRESS.equals(historyEntry.getRecalculationProcessStatus())) {
                m_riskRepository.updateRiskRecalculationHistoryStatus(historyEntry.getID(), RiskScoreRecalculationStatus.COMPLETED);
            }
        } finally {
            ms_backFillProcessStatus.get(currentSilo).getAndSet(false);
        }
    }

	/**
	 * Returns the current risk calculation status for the current silo. Returns {@code BACKFILL_INPROGRESS} while a
	 * backfill is running for the silo; otherwise the status from the risk repository, followed by the synopsis
	 * update status and the recalculation status (comma separated) while a recalculation is in progress.
	 *
	 * @return  the current risk calculation status
	 */
    public String getRiskScoreCalculationStatus() {
		SiloID currentSiloID = m_siloIDProvider.getID();
		// The containsKey check lets silos that never ran setupRecalculator fall through to the
		// repository status instead of failing.
		if (ms_backFillProcessStatus.containsKey(currentSiloID) && ms_backFillProcessStatus.get(currentSiloID).get()) {
			return BACKFILL_STATUS;
		}
		String riskScoreRecalculationStatus = m_riskRepository.getRiskScoreRecalculationStatus();
		RecalculationProgress recalculationProgress = m_recalculationProgress.get(currentSiloID);
		if (recalculationProgress != null) {
            // For example, synopsis progress 55 and recalculation progress 20 turn a repository
            // status S into "S,55,20".
            riskScoreRecalculationStatus += "," + recalculationProgress.getSynopsisUpdateStatus() + ","
                    + recalculationProgress.getRecalculationStatus();
        }
		return riskScoreRecalculationStatus;
	}


    /**
     * Applies a new risk model.
     * <p>
     * Updates the risk model in the database, records an audit entry and schedules the recalculation of the
     * historical risk scores for the requested duration.
     *
     * @param riskModel
     *            the risk model to be applied
     * @param riskConfig
     *            the risk configuration to be applied
     * @param recalculationDuration
     *            how far back the historical risk scores are recalculated
     * @throws NullPointerException
     *             if the {@code riskModel} or {@code recalculationDuration} parameter is null
     * @throws IllegalStateException
     *             if a risk recalculation operation is already in progress
     */
    public void applyRiskModel(final RiskModel riskModel, final RiskConfig riskConfig,
                               final String recalculationDuration) {
        // Both checks run before the meter is registered, so a null argument never blocks later
        // calls.
        Objects.requireNonNull(riskModel, "The risk model cannot be null.");
        Objects.requireNonNull(recalculationDuration, "The recalculationDuration cannot be null.");
        final SiloID currentSilo = m_siloIDProvider.getID();

        // setup meter for tracking progress
        // metered initially with 1 item while we set up our historical entries
        RecalculationProgress meter = new RecalculationProgress(1);
        // putIfAbsent both tests and claims the silo's slot in one step, so two concurrent callers
        // cannot both proceed.
        if (null != m_recalculationProgress.putIfAbsent(currentSilo, meter)) {
            throw new IllegalStateException("A risk recalculation operation is already in progress.");
        }
        try {

            final User user = m_userProvider.getUser();

            m_riskRepository.updateRiskModel(riskModel.getID(), user.getUserName(), user.getID());
            m_riskRepository.updateRiskScoreLastUpdatedTime();
            RiskRecalculationHistory historyEntry = null;
            m_riskRepository.createRiskStrategyAudit(riskModel, user.getUserName(), recalculationDuration);
            Date startDate;
            // A null date means there are no asset scans to model, so the recalculation starts and
            // ends at today.
            Date earliestUnmodeledAssetScanDate = m_assetRepository.getEarliestAssetDate();
            if (earliestUnmodeledAssetScanDate == null) {
                startDate = DateUtils.truncate(new Date(), Calendar.DATE);
            } else if (RECALCULATE_ENTIRE_HISTORY.equals(recalculationDuration)) {
                RiskRecalculationHistory earliestRiskRecalculationEntry = m_riskRepository.getEarliestRiskRecalculationEntry();
                if (earliestRiskRecalculationEntry != null) {
                    // For entire_history the earlier of the first asset scan date and the first
                    // recorded recalculation start is used, so history that either covers is
                    // recalculated.
                    startDate = earliestUnmodeledAssetScanDate.before(earliestRiskRecalculationEntry.getStartDate()) ?
                            earliestUnmodeledAssetScanDate : earliestRiskRecalculationEntry.getStartDate();
                } else {
                    startDate = earliestUnmodeledAssetScanDate;
                }
            } else {
                startDate = getDurationStartDate(recalculationDuration, earliestUnmodeledAssetScanDate);
            }
            // Clears stored recalculation history entries, passing the chosen start date, before
            // the latest entry is read below.
            m_riskRepository.removeRiskRecalculationHistoryEntries(startDate);
            Calendar truncatedDate = DateUtils.truncate(Calendar.getInstance(), Calendar.DATE);
            truncatedDate.add(Calendar.DATE, -1);
            historyEntry = m_riskRepository.getLatestRiskRecalculationEntry();
            // If the latest entry already belongs to this model it is reopened as IN_PROGRESS and
            // keeps its own start date and duration; otherwise the previous entry is closed at
            // yesterday and a new one created.
            if (historyEntry != null && historyEntry.getRiskModelID().equals(riskModel.getID())) {
                m_riskRepository.updateLastRecalculationEntry(historyEntry.getID(),
                        RiskScoreRecalculationStatus.IN_PROGRESS);
            } else {
                m_riskRepository.updateEndDateForLastRiskRecalculationEntry(truncatedDate.getTime());
                Integer createRiskRecalculationHistoryEntry =
                    m_riskRepository.createRiskRecalculationHistoryEntry(riskModel, startDate, RiskScoreRecalculationStatus.IN_PROGRESS);
                // Built locally from the returned ID and values just written rather than read back
                // from the repository.
                historyEntry = new RiskRecalculationHistory(Long.valueOf(createRiskRecalculationHistoryEntry),
                        startDate, RiskScoreRecalculationStatus.IN_PROGRESS, user.getUserName(), recalculationDuration);
            }

            final RiskRecalculationHistory recalculationEntry = historyEntry;
            // The task carries currentSilo so the recalculation runs against this silo on an
            // executor thread.
            AdminSiloTask recalcTask = new AdminSiloTask("risk-recalculation", currentSilo, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    recalculateHistoricalRiskScores(riskModel, riskConfig, recalculationEntry);
                    return null;
                }
            });
            // Returns once the task is queued; the meter stays registered until the task finishes,
            // so status and the putIfAbsent guard reflect the background work.
            m_taskExecutor.execute(recalcTask);
            LoggerConstants.DEFAULT_LOGGER.info("[Silo: {}] Saved risk model changes for {}.", currentSilo, riskModel.getID());
        } catch (Throwable e) {
            m_recalculationProgress.remove(currentSilo);
            throw e;
        }
    }

    /**
     * Synchronously runs the calculation of the risk scores for this tenant
     * @param riskModel
     *            the model to use for risk calculations
     * @param forceRecalculation
     *            whether or not to force a recalculation of the risk scores
     * @param riskConfig
     *            the underlying risk config being used for computations
     */
    public void updateSynopsisRiskScores(RiskModel riskModel, boolean forceRecalculation, RiskConfig riskConfig) {
        Objects.requireNonNull(riskModel, "The riskModel parameter cannot be null");

        final SiloID currentSilo = m_siloIDProvider.getID();
        // Fails fast for silos that setupRecalculator has not registered rather than running
        // without exclusion.
        ReentrantLock tenantLock = m_updateLocks.get(currentSilo);
		if (tenantLock == null) {
			throw new IllegalStateException("The silo ID " + currentSilo + " is not a valid silo");
		}

        tenantLock.lock();
        try {
            // The meter is null when no recalculation is running for the silo, and is passed
            // through as is.
            m_riskRecalculator.updateSynopsisRiskScores(riskModel, forceRecalculation, riskConfig,
                    m_recalculationProgress.get(currentSilo));
        } finally {
            tenantLock.unlock();
        }

    }

	/**
	 * Holds the silo lock for the whole run: refreshes today's synopsis scores, then recalculates
	 * each day from yesterday back to the entry's start date, and finally marks the history entry
	 * COMPLETED or, on failure, ABORTED.
	 */
	private void recalculateHistoricalRiskScores(RiskModel riskModel,
												 RiskConfig riskConfig,
												 RiskRecalculationHistory historyEntry) {
		SiloID operatingSilo = m_siloIDProvider.getID();
		ReentrantLock siloLock = m_updateLocks.get(operatingSilo);
		if (siloLock == null) {
			throw new IllegalStateException("The silo ID " + operatingSilo + " is not a valid silo.");
		}
		siloLock.lock();
		long updateStarted = System.currentTimeMillis();
		try {
			// Clears the backfill flag so status reporting switches from BACKFILL_INPROGRESS to
			// recalculation progress while this runs.
			ms_backFillProcessStatus.get(operatingSilo).getAndSet(false);
			Long historyEntryID = historyEntry.getID();
			Date startDate = historyEntry.getStartDate();
			String recalculateDuration = historyEntry.getRecalculationDuration();
			// Yesterday at midnight is the first day recalculated; cal is then stepped back one
			// day per loop pass.
			Calendar cal = DateUtils.truncate(Calendar.getInstance(), Calendar.DATE);
			cal.add(Calendar.DATE, -1);
			Date endDate = cal.getTime();

			long startRecalculation = System.currentTimeMillis();

			// Whole days between the start date and yesterday, truncated by integer division; with
			// a start date 10 days before yesterday this gives 10, and the +1 below makes 11 so
			// both ends count.
			long totalRecalculationDays = (endDate.getTime() - startDate.getTime()) / (1000 * 60 * 60 * 24);
            // A start date of today gives -1 + 1 = 0 days; the loop below then never runs because
            // yesterday is before today.
            RecalculationProgress meter = new RecalculationProgress(totalRecalculationDays + 1);

			// Overwrites the placeholder meter from applyRiskModel, or claims the slot when
			// resumed from initializeRiskHistory, which also blocks applyRiskModel until the
			// finally block removes it.
			m_recalculationProgress.put(operatingSilo, meter);

			try {
				// recalculate the current day's synopsis scores first
				m_riskRecalculator.updateSynopsisRiskScores(riskModel, true, riskConfig, meter);
				// The meter is sized for historical days even when this branch is skipped, so
				// recalculation progress stays at 0 for do_not_recalculate.
				if (!DO_NOT_RECALCULATE.equalsIgnoreCase(recalculateDuration)) {
					LoggerConstants.DEFAULT_LOGGER.debug("Starting recalculation job to recalculate historical " +
							"risk score ({}) for {} in the {} silo.", riskModel.getID(), recalculateDuration,
							operatingSilo.toString());

                    // check the asset data partitions for the recalculation range
                    m_partitionChecker.checkPartition(startDate, endDate, m_siloIDProvider.getID());

					long recalculationStarted = System.currentTimeMillis();
					// Walks backwards and stops once endDate falls before startDate; the
					// comparison uses exact instants, so a start date with a time of day after
					// midnight ends the loop on the day after it.
					while (endDate.after(startDate) || startDate.equals(endDate)) {
						long recalculationForDayStarted = System.currentTimeMillis();
						try {
							m_riskRecalculator.recalculateRiskForDate(endDate, riskModel, riskConfig);
						} catch (Throwable t) {
							LoggerConstants.DEFAULT_LOGGER.error("Could not recalculate risk score for day {} for silo {}.",
									new String[] {endDate.toString(), operatingSilo.toString()}, t);
						}
						LoggerConstants.DEFAULT_LOGGER.debug(
								LogUtils.format("Finished recalculating risk score for {}.",
										withTime(recalculationForDayStarted)), ms_dateFormat.format(endDate));
						meter.incrementCalculatedDays(1);
						cal.add(Calendar.DATE, -1);
						endDate = cal.getTime();
					}
					LoggerConstants.DEFAULT_LOGGER.info(
							LogUtils.format("Finishing the recalculation of all historical " +
											"risk scores for {} silo.",
											withTime(recalculationStarted)), operatingSilo);
				}
				// Reached even if individual days failed, since those errors were caught inside
				// the loop.
				m_riskRepository.updateRiskRecalculationHistoryStatus(historyEntryID, RiskScoreRecalculationStatus.COMPLETED);
				// Notifies listeners only after the entry is marked COMPLETED, so listeners see
				// the finished state.
				m_riskModelListener.riskModelChange();

				LoggerConstants.DEFAULT_LOGGER.info(
						LogUtils.format("Historical risk score recalculation for {} in the " +
										"{} silo completed.",
										withTime(startRecalculation)),
										recalculateDuration, operatingSilo);
			} catch (SQLException ex) {
				LoggerConstants.DEFAULT_LOGGER.error("Unable to recalculate historical risk scores due to an issue with the database", ex);
				// Marks the entry ABORTED, so initializeRiskHistory, which looks for IN_PROGRESS,
				// does not resume it later; the checked exception is wrapped so callers need not
				// declare it.
				m_riskRepository.updateRiskRecalculationHistoryStatus(historyEntryID, RiskScoreRecalculationStatus.ABORTED);
				throw new RuntimeException(ex);
			} catch (Throwable t) {
				LoggerConstants.DEFAULT_LOGGER.error("Unable to recalculate historical risk scores due to an exception thrown", t);
				m_riskRepository.updateRiskRecalculationHistoryStatus(historyEntryID, RiskScoreRecalculationStatus.ABORTED);
				throw t;
			} finally {
				// Always removes the meter, which frees the slot for the next applyRiskModel call
				// whether the run succeeded or failed.
				m_recalculationProgress.remove(operatingSilo);
			}

		} finally {
			siloLock.unlock();
		}

		LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Updated synopsis risk scores for silo {}", withTime(updateStarted)),
				forSilo(operatingSilo));
	}

    /**
     * Holds the silo lock for the whole backfill, so it cannot overlap a recalculation or synopsis
     * update; fills membership history first, then asset, site and asset group history for the
     * missing days, using a private worker pool.
     */
    private void backFillRiskScoreHistory(final RiskModel riskModel, final RiskConfig riskConfig, Date toDate,
                                          Date fromDate, final boolean startedByCron) {
        final SiloID currentSilo = m_siloIDProvider.getID();
        long backFillStarted = System.currentTimeMillis();
        ExecutorService threadPool = null;
        // Stays empty when nothing is filled, which skips chart regeneration at the end.
        Collection cleanUpBackFillResults = new HashSet<>();
        final ReentrantLock tenantLock = m_updateLocks.get(currentSilo);
        if (tenantLock == null) {
            throw new IllegalStateException(currentSilo + " is not a valid silo");
        }
        tenantLock.lock();
        try {
            LoggerConstants.DEFAULT_LOGGER.info("Started filling daily history of assets, sites and groups for {} silo",
                    currentSilo);
            /* backfill asset membership */
            m_historyBackFiller.backFillAssetCollectionsMembership(toDate);
            LoggerConstants.DEFAULT_LOGGER.info(LogUtils
                    .format("Finished filling membership history of {} silo.", withTime(backFillStarted)), currentSilo);

            // The returned dates are read by position: first asset, second site, third asset
            // group; each kind whose date is absent is not backfilled.
            List<Date> checkPartition = m_partitionChecker.checkPartition(fromDate, toDate, currentSilo);
            int partitionCount = (checkPartition != null) ? checkPartition.size() : 0;
            Date assetStartDate = (partitionCount >= 1) ? checkPartition.get(0) : null;
            Date siteStartDate = (partitionCount >= 2) ? checkPartition.get(1) : null;
            Date assetGroupStartDate = (partitionCount == 3) ? checkPartition.get(2) : null;

            int threads = Integer.parseInt(System.getProperty(BACKFILL_WORKER_THREADS_PROPERTY,
                    BACKFILL_WORKER_THREADS_DEFAULT));
            if (threads < 1) {
                LoggerConstants.DEFAULT_LOGGER.info("Backfill thread limit too low: {}. Skipping backfill operation.", threads);
                // Returning here still runs the finally block, which releases the lock; threadPool
                // is still null so nothing is shut down.
                return;
            }
            if (threads > BACKFILL_WORKER_THREADS_MAX) {
                LoggerConstants.DEFAULT_LOGGER.info("Backfill thread limit too high: {}. Using default max: {}",
                        threads, BACKFILL_WORKER_THREADS_MAX);
                threads = BACKFILL_WORKER_THREADS_MAX;
            }
            /* the day before toDate, truncated to the day */
            Date fromArchiveDate =
                    DateUtils.truncate(new DateTime(toDate).minusDays(1).toDate(), Calendar.DATE);
            threadPool = Executors.newFixedThreadPool(threads, new DaemonThreadFactory());
            // A cron-started backfill receives no flag and so does not drive the
            // BACKFILL_INPROGRESS status.
            AtomicBoolean backFillProcessStatus = ( !startedByCron ) ? ms_backFillProcessStatus.get(currentSilo) : null;

            /* Back fill assets */
            if (assetStartDate != null) {
                List<Date> unFilledAssetDates = m_assetRepository.getUnfilledHistoryDates(assetStartDate,
                        fromArchiveDate);
                // Replaces the initial empty set with the asset results; the site and asset group
                // results are then added to whichever collection is current.
                cleanUpBackFillResults = m_historyBackFiller.startHistoryBackFill(unFilledAssetDates, threadPool,
                        riskModel, riskConfig, currentSilo, threads, backFillProcessStatus);
            }

            /* Back fill sites */
            if (siteStartDate != null) {
                List<Date> unFilledSiteDates = m_siteRepository.getUnfilledHistoryDates(siteStartDate,
                        fromArchiveDate);
                cleanUpBackFillResults.addAll(m_historyBackFiller.startHistoryBackFill(unFilledSiteDates, threadPool,
                        riskModel, riskConfig, currentSilo, threads, backFillProcessStatus));
            }

            /* Back fill asset groups */
            if (assetGroupStartDate != null) {
                List<Date> unFilledAssetGroupsDates = m_assetGroupRepository.getUnfilledHistoryDates(assetGroupStartDate,
                        fromArchiveDate);
                cleanUpBackFillResults.addAll(m_historyBackFiller.startHistoryBackFill(unFilledAssetGroupsDates,
                        threadPool, riskModel, riskConfig, currentSilo, threads, backFillProcessStatus));
            }

            LoggerConstants.DEFAULT_LOGGER.info(
                    LogUtils.format("Finished filling daily history of assets, sites and asset groups for {} silo.",
                            withTime(backFillStarted)),
                    currentSilo);

            /* regenerate the charts when any history was filled */
            if (!cleanUpBackFillResults.isEmpty()) {
                LoggerConstants.DEFAULT_LOGGER.debug("Regenerating charts after risk history update.");
                m_riskModelListener.riskModelChange();
            }
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        } finally {
            // Unlocks before shutting the pool down; shutdownNow interrupts any worker still
            // running after this point.
            tenantLock.unlock();
            if (threadPool != null) {
                /* No usage of this executor after this point so we shutdown to avoid any thread lingering around */
                threadPool.shutdownNow();
            }
        }
    }

    /**
     * Turns a named duration into the first day to recalculate, never earlier than one day after
     * the first asset scan.
     */
    private Date getDurationStartDate(String recalculationDuration, Date earliestUnmodeledAssetScanDate) {
        Calendar cal = DateUtils.truncate(Calendar.getInstance(), Calendar.DATE);

        // Today's midnight leaves recalculateHistoricalRiskScores no historical days, since its
        // loop starts at yesterday.
        if (earliestUnmodeledAssetScanDate == null || DO_NOT_RECALCULATE.equalsIgnoreCase(recalculationDuration)) {
            return cal.getTime();
        }

        if (PAST_SIX_MONTHS_RECALCULATION.equalsIgnoreCase(recalculationDuration)) {
            cal.add(Calendar.MONTH, -6);
        } else if (PAST_ONE_YEAR_RECALCULATION.equalsIgnoreCase(recalculationDuration)) {
            cal.add(Calendar.YEAR, -1);
        } else if (PAST_TWO_YEARS_RECALCULATION.equalsIgnoreCase(recalculationDuration)) {
            cal.add(Calendar.YEAR, -2);
        }
        // With "1_year" the cutoff is midnight one year ago; if assets were first scanned after
        // it, the result is that scan date plus one day with its time of day kept, otherwise the
        // cutoff plus one day.
        if (earliestUnmodeledAssetScanDate.after(cal.getTime())) {
            Calendar earliestUnmodelCal = Calendar.getInstance();
            earliestUnmodelCal.setTime(earliestUnmodeledAssetScanDate);
            earliestUnmodelCal.add(Calendar.DATE, 1);
            return earliestUnmodelCal.getTime();
        }
        cal.add(Calendar.DATE, 1);
        return cal.getTime();
    }

    /**
     * Progress for one silo: a synopsis percentage, which may gain up to 40 points from scan
     * progress, and the share of historical days recalculated.
     */
    protected static class RecalculationProgress {
        private int m_synopsisUpdateStatus;
        private final long m_totalDays;
        private long m_calculatedDays;
        private RiskUpdateContext m_riskUpdateContext;

        public RecalculationProgress(long totalDays) {
            this.m_totalDays = totalDays;
        }

        public void setSynopsisUpdateStatus(int synopsisUpdateStatus) {
            this.m_synopsisUpdateStatus = synopsisUpdateStatus;
        }

        public int getSynopsisUpdateStatus() {
            if (m_riskUpdateContext != null) {
                int totalScans = 0;
                int processedScans = 0;
                // Missing status data counts as zero, and without a positive total the scan bonus
                // is left out.
                if (m_riskUpdateContext.getStatusData("total_scans") != null) {
                    totalScans = (Integer) m_riskUpdateContext.getStatusData("total_scans");
                }
                if (m_riskUpdateContext.getStatusData("processed_scans") != null) {
                    processedScans = (Integer) m_riskUpdateContext.getStatusData("processed_scans");
                }
                if (totalScans > 0) {
                    // processed scans add up to 40 points to the synopsis update status
                    int scanProgress = processedScans * 40 / totalScans;
                    return m_synopsisUpdateStatus + scanProgress;
                }
            }
            return m_synopsisUpdateStatus;
        }

        public void incrementCalculatedDays(long days) {
            m_calculatedDays += days;
        }

        public int getRecalculationStatus() {
            // Equals calculated days as a rounded percentage: 3 of 11 gives 100 - 8 * 100 / 11 =
            // 27.27, reported as 27; a total of 0 yields NaN, which Math.round turns into 0.
            return (int) Math.round(100.0 - (m_totalDays - m_calculatedDays) * 100.0 / m_totalDays);
        }

        public void setRiskUpdateContext(RiskUpdateContext riskUpdateContext) {
            this.m_riskUpdateContext = riskUpdateContext;
        }
    }

}
