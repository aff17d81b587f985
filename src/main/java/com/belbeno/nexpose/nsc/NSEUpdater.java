/*
 * Pushes update packages from the console to remote scan engines and gets the engines to install
 * them, either for a whole map of engines through a fixed thread pool or for one engine on
 * request. Both entry points filter the engines, submit updateEngine tasks to the shared executor
 * and wait on each future with a configurable timeout. updateEngine claims the engine serial in a
 * shared set, so that within this instance a second update for the same serial returns without
 * running. The update method fetches the engine's update table, lets a package processor gather
 * new updates, sends signed package jars and the table, asks the engine to apply them, reconnects
 * after a lost connection, refreshes engine statistics and may restart the engine. The constructor
 * loads the restart list from a properties file and builds the pool, which shutdown stops.
 */
package com.belbeno.nexpose.nsc;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.belbeno.credential.cert.KeyStoreManager;
import com.belbeno.log.LogSinkSLF4JAdapter;
import com.belbeno.log.LoggerConstants;
import com.belbeno.logging.ILogHandler;
import com.belbeno.logging.LogContext;
import com.belbeno.logging.LogMessageBuilder;
import com.belbeno.logging.handlers.ContextLogHandler;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.system.event.ConsoleUpdateEvent;
import com.belbeno.nex.system.event.ConsoleUpdateEvent.UpdateStatus;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.nsc.legacy.NSCAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.scan.IScanManager;
import com.belbeno.nexpose.util.UpdateType;
import com.belbeno.nexpose.util.VersionInfoUtil;
import com.belbeno.updater.StaticUpdateStatisticsGenerator;
import com.belbeno.updater.UpdateConfig;
import com.belbeno.updater.UpdateDescriptor;
import com.belbeno.updater.UpdateException;
import com.belbeno.updater.UpdatePackageProcessor;
import com.belbeno.updater.UpdateTable;
import com.belbeno.updater.UpdateTableEntry;
import com.belbeno.updater.UpdaterUtils;
import com.belbeno.util.PropertyUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The primary role of the NSEUpdater is to update NSE's (Nexpose Scan Engines)
 * as requested.
 *
 */
public class NSEUpdater {
    /**
     * Root directory in which each engine gets a subdirectory named by its serial number, holding
     * an "updates" directory with that engine's update table files.
     */
    private final File m_engineDir;
    /**
     * Directory of package jars named "<updateID>.jar", read when sending packages to engines and
     * passed to each UpdatePackageProcessor.
     */
    private final File m_updatePackageDir;
    /**
     * Key store handed to every UpdatePackageProcessor built in update.
     */
    private final KeyStoreManager m_ksm;

    /**
     * Leading digits followed by at least one whitespace character, with group 1 taken as the last
     * product update ID. For example, "512 build" yields 512, while a bare "512" with no trailing
     * whitespace does not match and leaves the ID null.
     */
    private static final Pattern ms_lastProductUpdateIDPattern = Pattern.compile("(\\d+)\\s+.*");

    /**
     * Property key whose value is a comma-separated list of update IDs that trigger an engine
     * restart after updating.
     */
    private static final String FORCED_RESTART_UPDATE_IDS_KEY = "forceRestartUpdateIDs";

    /**
     * File name looked up under the "conf" directory of the data directory.
     */
    private static final String RESTRICTED_PRODUCT_IDS_FILE = "restrictedUpdateIds.properties";

    /** Initialized by loadRestrictedUpdateIDs */
    private final List<Long> m_forceRestartUpdateIds = new ArrayList<>();

    /** Time limit for the termination of the task submission thread pool. */
    private static final long THREAD_POOL_TERMINATION_TIMEOUT = 180000;

    /**
     * Global property determining the number of threads in the pool used to update all engines
     */
    private static final String THREAD_COUNT_PROPERTY = "engine.update.thread.size";
    /**
     * Pool size is read from THREAD_COUNT_PROPERTY, passing 1 as minimum, 1000 as maximum and 10
     * as default.
     */
    private static final int THREAD_COUNT_DEFAULT = 10;
    private static final int THREAD_COUNT_MINUMUM = 1;
    private static final int THREAD_COUNT_MAXIMUM = 1000;

    /**
     * Minutes allotted for an engine to complete its update.
     */
    private static final String THREAD_TIMEOUT_PROPERTY = "com.belbeno.update.engine.timeout.minutes";
    /**
     * Per-engine wait in minutes, passed to PropertyUtils.getInteger with minimum 5, maximum 24 *
     * 60 = 1440 and default 60.
     */
    private static final int THREAD_TIMEOUT_DEFAULT = 60;
    private static final int THREAD_TIMEOUT_MIN = 5;
    private static final int THREAD_TIMEOUT_MAX = 24 * 60;

    /**
     * The task submission executor used by Update Engines
     * and Update Engine task -> Update engine
     */
    private final ExecutorService m_engineUpdateExecutorService;

    /**
     * Serial numbers of engines whose update is currently running. Writers lock on the set itself,
     * and only updateEngine adds or removes entries.
     */
    private final Set<String> m_updateJobs;

    private static final Logger LOGGER = LoggerFactory.getLogger(NSEUpdater.class);

    /**
     * Updates each scan engine and the NSE software.
     *
     * @param smsByEngineID A map of all the scan engines keyed by scan engine ID
     * @param autoContentUpdate {@code true} if automatic content updates should be
     *                                       performed
     * @return {@code int} representing the number of engines that were not updated
     */
    public int updateEngines(Map<EngineID, IScanManager> smsByEngineID, final boolean autoContentUpdate) {
        // An AtomicInteger is used because pool threads increment it concurrently. Each task that
        // throws adds one.
        AtomicInteger failedUpdates = new AtomicInteger();
        failedUpdates.set(smsByEngineID.size());
        final List<Future<? extends Object>> futuresList = new ArrayList<>();
        final long updateEnginesStartTimestamp = System.currentTimeMillis();
        // Every log line from this batch is tagged with the updater name and the update type
        // derived from autoContentUpdate.
        final ContextLogHandler logHandler = new ContextLogHandler(
                new LogContext("Updater", "Scan Engines"),
                new LogContext("Update Type", UpdaterUtils.whichUpdateMethod(autoContentUpdate)));
        // Both removal steps modify the caller's map. Its size after filtering is the engine count
        // used in the logs and in the early return.
        removeNonEligibleEngines(smsByEngineID);
        // Duplicate serials are removed after the ineligible engines, keeping only the lowest
        // engine ID for each serial.
        removeDuplicateEnginesFromSerials(smsByEngineID, logHandler);
        logHandler.info(LOGGER, "Starting update for {} scan engines.", smsByEngineID.size());
        final UpdatePackageProcessor updater = NSC.getUpdater();
        // When console update processing is disabled, every remaining engine counts as not
        // updated. For example, 4 engines left after filtering make the method return 4 without
        // posting any event.
        if (updater != null && updater.isProcessingDisabled()) {
            logHandler.info(LOGGER, "Update processing is currently disabled for the console. Skipping engine updates.");
            return smsByEngineID.size();
        }
        // The check event is posted before any task is submitted.
        fireUpdateConsoleEvent(UpdateStatus.CHECK_FOR_ENGINE_UPDATES);
        try {
            // The count restarts at zero so that only tasks that throw count as failures.
            failedUpdates.set(0);
            for (final IScanManager sm : smsByEngineID.values()) {
                if (!(sm instanceof NSEScanManager)) {
                    continue;
                }
                final NSEScanManager nsesm = (NSEScanManager) sm;
                if (nsesm.isHostedScanEngine()) {
                    continue;
                }
                // An empty default makes a failed serial lookup fall into the missing-serial
                // branch below.
                String eserial = "";
                try {
                    eserial = nsesm.getSerialNumber();
                } catch (IOException e) {
                    logHandler.warn(LOGGER, LogUtils.format("Could not retrieve scan engine serial number.",
                            LogUtils.forEngine(nsesm.getScanEngineName(), nsesm.getScanEngineID(), nsesm.getConnectionEndpoint())), e);
                }
                // Engines skipped here, or for an ongoing job below, are not submitted and are not
                // added to the failure count.
                if (Strings.isNullOrEmpty(eserial)) {
                    logHandler.warn(LOGGER, LogUtils.format("Cannot update scan engine with missing serial number.",
                            LogUtils.forEngine(nsesm.getScanEngineName(), nsesm.getScanEngineID(), nsesm.getConnectionEndpoint())));
                    continue;
                } else if (m_updateJobs.contains(eserial)) {
                    logHandler.warn(LOGGER, LogUtils.format("Engine with serial number {} is already being updated.",
                            LogUtils.forEngine(nsesm.getScanEngineName(), nsesm.getScanEngineID())), eserial);
                    continue;
                }
                if (!nsesm.isHostedScanEngine()) {
                    // Each task runs updateEngine. updateEngine wraps any exception in
                    // UpdateException, which the catch below turns into one more failure.
                    futuresList.add(m_engineUpdateExecutorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                updateEngine(nsesm, autoContentUpdate);
                            } catch (UpdateException | IOException e) {
                                failedUpdates.addAndGet(1);
                            }
                        }
                    }));
                }
            }
        } finally {
            // The timeout is read inside finally, so the futures are still waited on even if the
            // submission loop throws.
            int threadTimeout = PropertyUtils.getInteger(THREAD_TIMEOUT_PROPERTY, THREAD_TIMEOUT_MIN,
                    THREAD_TIMEOUT_MAX, THREAD_TIMEOUT_DEFAULT,
                    new LogSinkSLF4JAdapter(LOGGER));
            // Futures are waited on in submission order, and each get has the full timeout from
            // the moment its wait starts. The total wait can therefore exceed one timeout.
            for (Future<? extends Object> future : futuresList) {
                try {
                    future.get(threadTimeout, TimeUnit.MINUTES);
                } catch (TimeoutException e) {
                    logHandler.warn(LOGGER, "Timed out after {} minutes while updating an engine.",
                            threadTimeout);
                    // cancel(true) interrupts the worker thread, and the send loop and reconnect
                    // loop in update stop when they see the interrupt. A timed-out or cancelled
                    // task does not raise the failure count.
                    future.cancel(true);
                } catch (Exception e) {
                    // We can expect CancellationExceptions and stuff
                }
            }
            // The updated count is the remaining engine count minus failures. For example, 5
            // engines with 2 failing tasks log "Finished updating 3 of 5 engines."
            logHandler.info(LOGGER, LogMessageBuilder.log("Finished updating {} of {} engines.")
                    .withDuration(updateEnginesStartTimestamp).toString(),
                    smsByEngineID.size() - failedUpdates.get(), smsByEngineID.size());
        }

        // The failure event is posted only when at least one task threw.
        if (failedUpdates.get() > 0) {
            fireUpdateConsoleEvent(UpdateStatus.ENGINE_UPDATE_FAILED);
        }
        return failedUpdates.get();
    }

    /**
     * Updates the identified scan engine.
     *
     * @param engineID The ID of the engine to be updated.
     * @param scanManager The {@link IScanManager} for the engine with the ID whose update is being requested.
     * @throws UpdateException if the engine could not be updated.
     */
    public void updateScanEngine(final EngineID engineID, final IScanManager scanManager) throws UpdateException {
        // Scan managers of any other type make this method return without doing anything.
        if (scanManager instanceof NSEScanManager) {
            NSEScanManager nsesm = (NSEScanManager) scanManager;
            final ILogHandler logHandler = getLogHandlerForEngine(nsesm);

            // Disabled processing returns quietly rather than throwing, so callers cannot tell it
            // apart from a completed update.
            final UpdatePackageProcessor updater = NSC.getUpdater();
            if (updater != null && updater.isProcessingDisabled()) {
                logHandler.info(LOGGER, "Update processing is currently disabled for the console. Skipping engine update.");
                return;
            }

            // A failed serial lookup is only logged, then reported below as a missing-serial
            // UpdateException.
            String eserial = "";
            try {
                eserial = nsesm.getSerialNumber();
            } catch (IOException e) {
                logHandler.warn(LOGGER, "Could not retrieve scan engine serial number.", e);
            }
            if (Strings.isNullOrEmpty(eserial)) {
                throw new UpdateException("Cannot update engine with missing serial number.");
            }
            // This early check gives the caller an exception when the engine is busy. If another
            // job claims the serial between here and updateEngine's own locked check, updateEngine
            // returns without updating and without an error.
            synchronized (m_updateJobs) {
                if (m_updateJobs.contains(eserial)) {
                    throw new UpdateException("Cannot update engine while it is already being updated.");
                }
            }
            // Failures inside updateEngine are reported through the future and rethrown below as
            // UpdateException.
            final Future<? extends Object> future = m_engineUpdateExecutorService.submit(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // false selects approved updates. update may still switch itself to a
                    // content-only run.
                    updateEngine(scanManager, false);
                    return null;
                }
            });
            // The same timeout property as the batch path is read on each call.
            int threadTimeout = PropertyUtils.getInteger(THREAD_TIMEOUT_PROPERTY, THREAD_TIMEOUT_MIN,
                    THREAD_TIMEOUT_MAX, THREAD_TIMEOUT_DEFAULT,
                new LogSinkSLF4JAdapter(LOGGER));
            try {
                // Blocks the calling thread until the engine task finishes or the timeout elapses.
                future.get(threadTimeout, TimeUnit.MINUTES);
            } catch (TimeoutException e) {
                logHandler.warn(LOGGER, "Timed out after {} minutes while updating engine.",
                        threadTimeout);
                // A timeout only logs and cancels the task. The caller receives no exception.
                future.cancel(true);
            } catch (ExecutionException e) {
                // The cause is the UpdateException that updateEngine threw, rethrown here with a
                // new message.
                throw new UpdateException("Failed to update engine", e.getCause());
            } catch (Exception e) {
                // We can expect CancellationExceptions and stuff
            }
        }
    }

    /**
     * Constructor.
     *
     * @param ksm The {@link KeyStoreManager} that this updater will utilize.
     * @param engineDir The {@link File} directory containing engine update files named after engine serial number.
     * @param dataDir The {@link File} data directory used by NSC.
     */
    NSEUpdater(KeyStoreManager ksm, File engineDir, File dataDir) {
        // The key store and engine directory are kept as given. Only the package directory is
        // derived here.
        m_ksm = ksm;
        m_engineDir = engineDir;
        // The updates directory is a sibling of dataDir, so a data directory "/base/data" gives
        // the package directory "/base/updates/packages".
        File updatesDir = new File(dataDir.getParent(), "updates");
        m_updatePackageDir = new File(updatesDir, "packages");
        m_updateJobs = new HashSet<>();
        // A fixed-size pool whose threads are named nse-updater-thread-0, nse-updater-thread-1 and
        // so on. Tasks beyond the pool size wait in the executor queue.
        m_engineUpdateExecutorService = Executors.newFixedThreadPool(PropertyUtils.getInteger(THREAD_COUNT_PROPERTY, THREAD_COUNT_MINUMUM, THREAD_COUNT_MAXIMUM, THREAD_COUNT_DEFAULT, new LogSinkSLF4JAdapter(LOGGER)), new ThreadFactoryBuilder().setNameFormat("nse-updater-thread-%d").build());
        // The restart list is read once here. Later edits to the file are not seen until a new
        // instance is constructed.
        loadRestrictedUpdateIDs(dataDir);
        LOGGER.info("Scan Engine Updater initialized.");
    }

    private ILogHandler getLogHandlerForEngine(final NSEScanManager nsesm) {
        // A new handler is built on each call, tagging messages with engine name, engine ID and
        // connection endpoint.
        return new ContextLogHandler(
                new LogContext("Updater", "Scan Engine"),
                new LogContext("Engine", nsesm.getScanEngineName()),
                EngineID.engineIDContext(nsesm.getEngineID()),
                new LogContext("Endpoint", nsesm.getConnectionEndpoint()));
    }

    /**
     * Checks all provided scan engines for duplicate serial numbers.
     * If duplicates are found, all engines except the one with the lowest scan engine ID
     * are removed from the Map and no update is performed for those engines.
     *
     * @param smsByEngineID The Map of {@link IScanManager} keyed by {@link EngineID} that should be checked for duplicates.
     * @param logHandler The {@link ILogHandler} used for logging.
     */
    private void removeDuplicateEnginesFromSerials(final Map<EngineID, IScanManager> smsByEngineID, final ILogHandler logHandler) {
        int sizeBefore = smsByEngineID.size();
        // HashMultimap keeps a set of engine IDs per serial, so the same ID is never counted twice
        // for one serial.
        final Multimap<String, EngineID> engineIDsBySerial = HashMultimap.create();
        logHandler.info(LOGGER, "Checking for duplicate serial numbers on {} scan engines.", sizeBefore);
        String eserial;
        for (final IScanManager sm : smsByEngineID.values()) {
            if (!(sm instanceof NSEScanManager)) {
                continue;
            }
            final NSEScanManager nsesm = (NSEScanManager) sm;
            if (nsesm.isHostedScanEngine()) {
                continue;
            }

            eserial = null;
            try {
                // If the serial lookup throws, the engine is not recorded, so it can never be
                // removed as a duplicate.
                eserial = nsesm.getSerialNumber();
                engineIDsBySerial.put(eserial, nsesm.getEngineID());
            } catch (IOException e) {
                logHandler.debug(LOGGER, LogUtils.format("Could not retrieve scan engine serial number.",
                        LogUtils.forEngine(nsesm.getScanEngineName(), nsesm.getScanEngineID(), nsesm.getConnectionEndpoint())), new Object[]{e});
            }
        }
        // asMap groups all engine IDs collected for each serial, so one pass finds every shared
        // serial.
        for (Map.Entry<String, Collection<EngineID>> serialEntry : engineIDsBySerial.asMap().entrySet()) {
            if (serialEntry.getValue().size() > 1) {
                // IDs are sorted by EngineID's natural ordering, which puts the lowest ID first.
                final List<EngineID> duplicateEngineIDs = serialEntry.getValue().stream().
                        sorted().
                        collect(Collectors.toList());
                logHandler.warn(LOGGER, "Serial number {} is shared by {} scan engine IDs: {}. This may prevent successful updates for the scan engines.",
                        serialEntry.getKey(), duplicateEngineIDs.size(), Joiner.on(", ").join(duplicateEngineIDs));
                // Dropping the first element keeps the lowest ID in the map and removes the rest.
                // For example, a serial shared by IDs 3, 7 and 9 keeps 3 and removes 7 and 9.
                duplicateEngineIDs.remove(0);
                logHandler.info(LOGGER, "Skipping updates for {} scan engine IDs: {}.", duplicateEngineIDs.size(), Joiner.on(", ").join(duplicateEngineIDs));
                duplicateEngineIDs.forEach((engineID) -> {
                    final IScanManager removed = smsByEngineID.remove(engineID);
                });

            }

        }
        // The skip count comes from how much the map shrank, so it covers every serial group.
        int skipped = sizeBefore - smsByEngineID.size();
        if (skipped > 0) {
            logHandler.info(LOGGER, "Skipping updates for {} scan engines with duplicate serial numbers.", skipped);
        }

    }

    private void removeNonEligibleEngines(final Map<EngineID, IScanManager> smsByEngineID) {
        // IDs are collected first and removed after the loop, because removing entries while
        // iterating the entry set outside its iterator would break that iteration.
        final List<EngineID> unwantedEngineIDs = new ArrayList<>(3);
        for (Map.Entry<EngineID, IScanManager> entry : smsByEngineID.entrySet()) {
            EngineID engineID = entry.getKey();
            IScanManager sm = entry.getValue();
            // Non-NSE scan managers and hosted engines are dropped, leaving only NSEScanManager
            // engines that are not hosted.
            if (!(sm instanceof NSEScanManager)) {
                unwantedEngineIDs.add(engineID);
                continue;
            }
            if (((NSEScanManager) sm).isHostedScanEngine()) {
                unwantedEngineIDs.add(engineID);
            }
        }
        unwantedEngineIDs.forEach((engineID) -> {
            final IScanManager removed = smsByEngineID.remove(engineID);
        });

    }

    /**
     * @param scanManager The scan engine to update.
     * @param autoContentUpdate If AutoContentUpdate is enabled.
     * @throws UpdateException If the update fails.
     * @throws IOException If the engine cannot be reached.
     */
    private void updateEngine(IScanManager scanManager, boolean autoContentUpdate) throws UpdateException, IOException {
        // Captured before any work so the completion log reports the whole call, including time
        // spent in update.
        final long startTimestamp = System.currentTimeMillis();
        // Other scan manager types return normally, so the batch path does not count them as
        // failures.
        if (!(scanManager instanceof NSEScanManager)) {
            return;
        }
        final NSEScanManager nsesm = (NSEScanManager) scanManager;
        // This lookup sits before the try, so an IOException here is neither logged nor wrapped.
        // In the batch path it still counts as a failure.
        final String eserial = nsesm.getSerialNumber();
        final ILogHandler logHandler = getLogHandlerForEngine(nsesm);
        // A missing serial returns normally rather than throwing, so the batch path does not count
        // it as a failure.
        if (Strings.isNullOrEmpty(eserial)) {
            logHandler.warn(LOGGER, "Cannot update scan engine with missing serial number.");
            return;
        }
        // Records whether this call claimed the serial, so the finally block never releases a
        // serial claimed by another running job.
        boolean registered = false;
        try {
            // Hosted engines return before any serial is claimed.
            if (nsesm.isHostedScanEngine()) {
                return;
            }
            // The check and the add happen under one lock, so two threads cannot both claim the
            // same serial. The thread that finds it claimed returns without error.
            synchronized (m_updateJobs) {
                if (m_updateJobs.contains(eserial)) {
                    return;
                }
                m_updateJobs.add(eserial);
                registered = true;
            }

            update(nsesm, autoContentUpdate, logHandler);

            logHandler.info(LOGGER, LogMessageBuilder.log("Scan engine update complete.")
                    .withDuration(startTimestamp).toString());
        } catch (Exception e) {
            logHandler.error(LOGGER, "Failed to update engine.", e);
            throw new UpdateException("Failed to update engine", e);
        } finally {
            // Only release the serial number if this call registered it.
            if (registered) {
                synchronized (m_updateJobs) {
                    m_updateJobs.remove(eserial);
                }
            }
        }
    }

    private void update(final NSEScanManager nsesm, boolean autoContentUpdate, final ILogHandler logHandler) throws IOException, UpdateException {
        long[] productIDs = nsesm.getProductIDs();
        String eserial = nsesm.getSerialNumber();
        // Stays null when the engine reports no usable ID. In that case the forced restart at the
        // end of update never happens.
        Long lastProductUpdateID = null;
        LogContext updateType = new LogContext("Update Type", UpdaterUtils.whichUpdateMethod(autoContentUpdate));
        long startTime = System.currentTimeMillis();

        List<Long> transferredEngineUpdateIDs;
        Iterator<UpdateTableEntry> tableEntryIterator;
        logHandler.info(LOGGER, LogMessageBuilder.log("Checking for scan engine updates using serial number {}.")
                .with(updateType), eserial);

        // Check to make sure updates are enabled before we start checking for engine updates.
        final UpdatePackageProcessor updater = NSC.getUpdater();
        // Checked again here because a queued task may start after processing was disabled.
        if (updater != null && updater.isProcessingDisabled()) {
            logHandler.info(LOGGER, LogMessageBuilder.log("Update processing is currently disabled for the console. Skipping engine update.")
                    .with(updateType));
            return;
        }

        Map<String, String> statistics = new HashMap<>();
        // The engine fills this map with its statistics. It supplies the product update ID, the
        // JRE version and the statistics generator.
        nsesm.getSystemStatistics(statistics);
        try {
            String temp = statistics.get(VersionInfoUtil.VersionConstants.PRODUCT_UPDATE_ID.getKeyID());
            if (temp != null && !temp.trim().isEmpty()) {
                Matcher matcher = ms_lastProductUpdateIDPattern.matcher(temp);
                if (matcher.find()) {
                    lastProductUpdateID = Long.valueOf(matcher.group(1));
                }
            }
        } catch (Throwable e) {
            logHandler.warn(LOGGER, LogMessageBuilder.log("Failed to parse last product ID for engine. The last product ID reported is {}.")
                            .with(updateType), statistics.get(VersionInfoUtil.VersionConstants.PRODUCT_UPDATE_ID.getKeyID()), e);
        }
        logHandler.info(LOGGER, LogMessageBuilder.log("Last product update ID for the engine is {}.")
                .with(updateType), lastProductUpdateID);

        String jreVersion = statistics.get("system.jre.version");
        // Per-engine work directory, "<engineDir>/<serial>/updates".
        File dir = new File(new File(m_engineDir, eserial), "updates");
        if (!dir.exists()) {
            // Does nothing if the dir exists.
            if (!dir.mkdirs()) {
                // The RuntimeException is caught by updateEngine and rethrown as UpdateException.
                throw new RuntimeException("Unable to create update directory: " + dir.getCanonicalPath());
            }
        }

        List<Long> sentUpdateIDs = new ArrayList<>();
        File engineUpdateTableFile = new File(dir, "updatetable");
        long localUpdateTableSize = 0;
        int localUpdateTableCount = 0;
        UpdateTable localUpdateTable = null;
        // A table left from an earlier run is read for its size and entry count, then copied to
        // updatetable.bak, replacing any older backup, before the engine's table is fetched into
        // the same directory.
        if (engineUpdateTableFile.exists() && engineUpdateTableFile.isFile()) {
            localUpdateTableSize = engineUpdateTableFile.length();
            localUpdateTable = UpdateTable.getUpdateTable(engineUpdateTableFile);
            localUpdateTableCount = localUpdateTable.getUpdateCount();
            Files.copy(engineUpdateTableFile.toPath(),
                       Paths.get(dir.toPath().toString(), "updatetable.bak"),
                       StandardCopyOption.REPLACE_EXISTING);
        }

        // Fetches the engine's update table into dir. This file is later sent back to the engine.
        File updateTableFile = nsesm.getUpdateTable(dir);
        UpdateTable updateTable = UpdateTable.getUpdateTable(updateTableFile);
        int updateTableCount = updateTable.getUpdateCount();
        // The comparisons only log warnings. For example, a local table with 12 entries and a
        // remote one with 10 logs "2 more updates".
        if (localUpdateTableSize > updateTableFile.length()) {
            logHandler.warn(LOGGER, "Local copy of {} was {} bytes larger than remote copy.", updateTableFile.getPath(),
                    localUpdateTableSize - updateTableFile.length());
        }
        if (localUpdateTableCount > updateTableCount) {
            logHandler.warn(LOGGER, "Local copy of {} had {} more updates than remote copy.", updateTableFile.getPath(),
                    localUpdateTableCount - updateTableCount);
        }

        // Taken before the processor adds anything, so it serves as the baseline for finding newly
        // added update IDs.
        Iterator<UpdateTableEntry> initialRemoteUpdatesEntryIterator = updateTable.updates();
        boolean isDefaultContentUpdateAvailable = false;
        // Content-only runs look at unprocessed entries. Manual runs look at approved entries.
        if (autoContentUpdate) {
            tableEntryIterator = updateTable.unprocessedUpdates();
        } else {
            tableEntryIterator = updateTable.approvedUpdates();
        }
        // True as soon as the chosen iterator has any entry, even one that has already been
        // transferred.
        isDefaultContentUpdateAvailable = tableEntryIterator.hasNext();
        // Consumes tableEntryIterator, which is not used again.
        transferredEngineUpdateIDs = getTransferredEngineUpdates(autoContentUpdate, tableEntryIterator);

        StaticUpdateStatisticsGenerator staticStats = new StaticUpdateStatisticsGenerator(statistics);

        UpdatePackageProcessor engineProcessor = null;
        try {
            // The processor works in the engine's serial directory (the parent of dir) and the
            // shared package directory. Any InstantiationException becomes UpdateException.
            engineProcessor = new UpdatePackageProcessor(m_ksm, NSC.getPublicKeyStore(),
                    productIDs, jreVersion, eserial, NSC.getSerialNumber(),
                    NSC.getServerCertificate(), null, null, dir.getParentFile(),
                    m_updatePackageDir, (byte) 2, logHandler);
        } catch (InstantiationException e) {
            throw new UpdateException("Unable to initialize the updater.", e);
        }

        engineProcessor.addStatisticsGenerator(staticStats);

        // Set the package auto-install time.
        long lastNSCContentUpdateTimestamp = 0;
        // Finds the newest timestamp among the console's processed updates for the console product
        // ID. It stays 0 when there are none.
        Iterator<UpdateTableEntry> consoleApprovedUpdatesIterator = NSC.getUpdateTable().processedUpdates();
        long consoleProductID = NSC.getProductID(UpdateType.PRODUCT);
        while (consoleApprovedUpdatesIterator.hasNext()) {
            UpdateTableEntry updateTableEntry = consoleApprovedUpdatesIterator.next();
            if (updateTableEntry.getDescriptor().getProductID() == consoleProductID) {
                if (lastNSCContentUpdateTimestamp < updateTableEntry.getDescriptor().getTimestamp()) {
                    lastNSCContentUpdateTimestamp = updateTableEntry.getDescriptor().getTimestamp();
                }
            }
        }

        // The logged approval date is six hours after the latest console product update.
        engineProcessor.setApprovedTimestamp(lastNSCContentUpdateTimestamp);
        // The logged date is six hours, 6*60*60*1000 = 21,600,000 ms, after the newest console
        // product update timestamp.
        Date autoApprovedDate = new Date(lastNSCContentUpdateTimestamp + 6*60*60*1000);
        // Locale.US and UTC give the logged date the same text whatever the host's locale or time
        // zone.
        SimpleDateFormat autoInstallDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm z", Locale.US);
        autoInstallDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        logHandler.info(LOGGER, LogMessageBuilder.log("Approving product updates for {} and earlier.").with(updateType), autoInstallDateFormat.format(autoApprovedDate));

        UpdateConfig updateConfig = NSC.getUpdateConfig();

        // The result of getUpdates is passed straight to the summary log. The processor's table
        // then holds the combined entries.
        engineProcessor.logUpdateResultSummary(engineProcessor.getUpdates(updateConfig, false, false, autoContentUpdate), updateType);
        UpdateTable table = engineProcessor.getUpdateTable();
        // Any difference from the fetched count counts as new updates. For example, 10 entries
        // growing to 13 sets this true.
        boolean newUpdatesFound = table.getUpdateCount() - updateTableCount != 0;

        List<Long> newUpdatesToAcknowledgeToEngine;
        // Starts with unprocessed entries. Manual runs that are not switched to content-only
        // replace this with approved entries below.
        Iterator<UpdateTableEntry> updateTableEntries = table.unprocessedUpdates();

        // IDs present in the processor's table but not in the engine's original table are the ones
        // acknowledged after the table is sent.
        newUpdatesToAcknowledgeToEngine = getNewUpdateIDsToAcknowledge(initialRemoteUpdatesEntryIterator, table.updates());

        if (!autoContentUpdate) {
            // A manual run switches to content-only when UpdaterUtils decides the table calls for
            // it. Availability and the transferred list are then recomputed from unprocessed
            // entries, and updateTableEntries stays on unprocessed entries.
            if (UpdaterUtils.runAsAutoContentUpdate(updateConfig, table, false, false)) {
                logHandler.info(LOGGER, LogMessageBuilder.log("Only content updates to process. Performing content-only update.").with(updateType));
                autoContentUpdate = true;
                // Update the log context to reflect the new update type.
                updateType = new LogContext("Update Type", UpdaterUtils.whichUpdateMethod(autoContentUpdate));
                Iterator<UpdateTableEntry> contentEntries = table.unprocessedUpdates();
                isDefaultContentUpdateAvailable = contentEntries.hasNext();
                transferredEngineUpdateIDs = getTransferredEngineUpdates(autoContentUpdate, contentEntries);
            } else {
                updateTableEntries = table.approvedUpdates();
            }
        }

        if (updateTableEntries.hasNext()) {
            logHandler.info(LOGGER, LogMessageBuilder.log("Sending update packages to scan engine.").with(updateType));
            long step = System.currentTimeMillis();
            // The interrupt check lets cancel(true) from a timed-out caller stop sending between
            // packages.
            while (updateTableEntries.hasNext() && !Thread.currentThread().isInterrupted()) {
                UpdateTableEntry entry = updateTableEntries.next();
                UpdateDescriptor uDesc = entry.getDescriptor();
                if (!((!autoContentUpdate && !entry.isApplied()) || (autoContentUpdate && uDesc.getProductID() == 300L && !uDesc.isAutoApplied()))) {
                    // Only send updates that have not been applied or, in content-only mode, not yet transferred updates of product 300.
                    continue;
                }

                // The package is looked up by update ID. For example, ID 4711 maps to "4711.jar"
                // in the package directory.
                File updatePackage = new File(m_updatePackageDir, uDesc.getID() + ".jar");
                if (!updatePackage.exists()) {
                    // A missing package is expected for entries already counted as transferred, so
                    // the warning is given only for the others.
                    if (!transferredEngineUpdateIDs.contains(uDesc.getID())) {
                        logHandler.warn(LOGGER, LogMessageBuilder.log("Update package {} missing.").with(updateType), uDesc.getID());
                    }
                    continue;
                }
                // A package with an invalid signature is neither sent nor recorded in
                // sentUpdateIDs.
                if (UpdaterUtils.verifyJarSignature(updatePackage)) {
                    logHandler.info(LOGGER, LogMessageBuilder.log("Sending update package {}. Size: {} bytes.").with(updateType), uDesc.getID(), updatePackage.length());
                    // send the update package
                    nsesm.sendUpdate(updatePackage);
                    sentUpdateIDs.add(uDesc.getID());
                } else {
                    logHandler.warn(LOGGER, "Update {} package is invalid.", uDesc.getID());
                }
            }
            logHandler.info(LOGGER, LogMessageBuilder.log("Finished sending update packages to scan engine.").withDuration(step).toString());
        }

        if (!isDefaultContentUpdateAvailable) {
            // Apply updates if any update packages were sent to the engine.
            isDefaultContentUpdateAvailable = !sentUpdateIDs.isEmpty();
        }

        // In the apply branch, the table is sent before IDs are acknowledged and updates are
        // applied.
        if (isDefaultContentUpdateAvailable) {
            logHandler.info(LOGGER, LogMessageBuilder.log("Updating scan engine.").with(updateType));
            logHandler.info(LOGGER, LogMessageBuilder.log("Sending modified update table to scan engine.").with(updateType));
            // The table file fetched from the engine is sent back before the apply call.
            nsesm.sendUpdateTable(updateTableFile);
            acknowledgeUpdateIDs(logHandler, updateType, newUpdatesToAcknowledgeToEngine, engineProcessor, updateConfig);

            boolean wasSuccessfullyApplied = false;
            try {
                logHandler.info(LOGGER, LogMessageBuilder.log("Applying updates to scan engine.").with(updateType));
                // Content-only runs call applyContent. Otherwise applyUpdates applies all sent
                // updates.
                if (autoContentUpdate) {
                    wasSuccessfullyApplied = nsesm.applyContent();
                } else {
                    wasSuccessfullyApplied = nsesm.applyUpdates();
                }
            } catch (IOException e) {
                logHandler.info(LOGGER, LogMessageBuilder.log("Reconnecting after update restart.").with(updateType));
                // Connection with the engine was lost, possibly because of an engine restart.
                // Try to reconnect.
                long currentTime = System.currentTimeMillis();
                // Reconnect attempts last up to 5 minutes with a 5-second sleep before each one,
                // which allows about 60 attempts.
                final int reconnectLimit = 1000 * 60 * 5; // Reconnect for 5 minutes max
                final long endReconnect = currentTime + reconnectLimit;
                while (currentTime < endReconnect && !Thread.currentThread().isInterrupted()) {
                    try {
                        // Sleep a bit to let the engine launch
                        Thread.sleep(5000L);
                    } catch (InterruptedException e1) {
                        // The interrupt flag is restored before leaving the loop. The rest of
                        // update, including the statistics refresh, still runs.
                        Thread.currentThread().interrupt();
                        // allow the clean up logic to proceed before exiting the thread.
                        break;
                    }
                    try {
                        // The original IOException is passed to reconnect. A reconnect that does
                        // not throw is taken as proof that the update applied.
                        nsesm.reconnect(e);
                        // if we connected and did not throw a new IOException, then our update applied properly.
                        wasSuccessfullyApplied = true;
                        break;
                    } catch (IOException ex) {
                        logHandler.info(LOGGER, LogMessageBuilder.log("Cannot reconnect with the engine.").with(updateType));
                    }
                    currentTime = System.currentTimeMillis();
                }
            } finally {
                // A false result from applyContent or applyUpdates, or a failed reconnect, only
                // logs a warning. No exception reaches the caller.
                if (wasSuccessfullyApplied) {
                    logHandler.info(LOGGER, LogMessageBuilder.log("Update processing completed.").withDuration(startTime).with(updateType));
                } else {
                    logHandler.warn(LOGGER, LogMessageBuilder.log("Updates were not successfully applied to scan engine. Check scan engine's update.log for details.").withDuration(startTime).with(updateType));
                }
            }
        } else if (newUpdatesFound) {
            // Don't apply updates if there are no updates to apply, just send the updatetable.
            logHandler.info(LOGGER, LogMessageBuilder.log("Sending modified update table to scan engine.").with(updateType));
            // The table is sent and new IDs are acknowledged, but nothing is applied.
            nsesm.sendUpdateTable(updateTableFile);
            acknowledgeUpdateIDs(logHandler, updateType, newUpdatesToAcknowledgeToEngine, engineProcessor, updateConfig);
            logHandler.info(LOGGER, LogMessageBuilder.log("Update processing completed, but new updates were not applied.").withDuration(startTime).with(updateType));

        } else {
            // Nothing is sent when no entries were available and the table count did not change.
            logHandler.info(LOGGER, LogMessageBuilder.log("Scan engine is current. No new updates were found for processing.").withDuration(startTime).with(updateType));
        }

        // The statistics refresh runs on every path that reaches this point. Its failures,
        // including Throwable from the engine task, only log.
        try {
            logHandler.info(LOGGER, LogMessageBuilder.log("Refreshing scan engine information.").with(updateType));
            long step = System.currentTimeMillis();
            updateEngineStatistics(nsesm.getEngineID());
            logHandler.info(LOGGER, LogMessageBuilder.log("Completed refreshing scan engine information.").withDuration(step).with(updateType));
        } catch (Throwable e) {
            logHandler.warn(LOGGER, LogMessageBuilder.log("Failed to refresh scan engine.").with(updateType), e);
        }

        // The ID is the one the engine reported before this update. For example, with "100,205" in
        // the restart file, an engine reporting "205 x" is restarted.
        if (lastProductUpdateID != null && m_forceRestartUpdateIds.contains(lastProductUpdateID)) {
            logHandler.info(LOGGER, LogMessageBuilder.log("Restarting engine to activate latest update.").with(updateType));
            nsesm.restartEngine();
        }
    }

    private void acknowledgeUpdateIDs(ILogHandler logHandler, LogContext updateType, List<Long> updateIDsToAcknowledgeToEngine, UpdatePackageProcessor engineProcessor, UpdateConfig updateConfig) {
        // An empty list skips the call to the update server.
        int size = updateIDsToAcknowledgeToEngine.size();
        if (size > 0) {
            // IDs are copied into a primitive array because the processor takes long[].
            long[] uniqueUpdateArray = new long[size];
            for (int i = 0; i < size; i++) {
                uniqueUpdateArray[i] = updateIDsToAcknowledgeToEngine.get(i);
            }
            try {
                // Acknowledgement failures only log a warning, so the engine update itself
                // continues.
                engineProcessor.acknowledgeUpdateIDs(updateConfig, uniqueUpdateArray);
            } catch (UpdateException | IOException e) {
                logHandler.warn(LOGGER, LogMessageBuilder.log("Failed to acknowledge update IDs to update server.").with(updateType), e);
            }
        }
    }

    /** Shutdown the NSEUpdater thread pool. */
    void shutdown() {
        LOGGER.info("Scan Engine Updater shutting down.");
        try {
            LoggerConstants.DEFAULT_LOGGER.info("Engine update thread pool shutting down.");
            // shutdownNow interrupts running engine tasks, which stop their send and reconnect
            // loops at the next check.
            m_engineUpdateExecutorService.shutdownNow();
            // Waits up to 180000 ms, which is three minutes, and logs an error if tasks are still
            // running.
            if (!m_engineUpdateExecutorService.awaitTermination(THREAD_POOL_TERMINATION_TIMEOUT, TimeUnit.MILLISECONDS)) {
                LoggerConstants.DEFAULT_LOGGER.error("Engine update thread pool still running.");
            }
        } catch (Exception e) {
            LoggerConstants.DEFAULT_LOGGER.error("Problem shutting down engine update thread pool.", e);
        }
    }

    /**
     * Consumes the given iterator, leaving it exhausted for the caller.
     */
    private List<Long> getTransferredEngineUpdates(boolean autoContentUpdate, Iterator<UpdateTableEntry> tableEntryIterator) {
        List<Long> transferredEngineUpdateIDs = new ArrayList<>();
        while (tableEntryIterator.hasNext()) {
            UpdateTableEntry entry = tableEntryIterator.next();
            UpdateDescriptor uDesc = entry.getDescriptor();
            // In manual mode every entry counts as transferred. In content-only mode, only product
            // ID 300 entries already marked auto-applied count.
            if ((autoContentUpdate && uDesc.getProductID() == 300L && uDesc.isAutoApplied()) // Already transferred
                    || !autoContentUpdate) { // All updates have to be transferred in manual updates
                transferredEngineUpdateIDs.add(uDesc.getID());
            }
        }
        return transferredEngineUpdateIDs;
    }

    /**
     * Both iterators are consumed to build sets of update IDs.
     */
    private List<Long> getNewUpdateIDsToAcknowledge(Iterator<UpdateTableEntry> initialRemoteUpdatesEntryIterator, Iterator<UpdateTableEntry> finalUpdatesEntryIterator) {
        Set<Long> updateIDs = new HashSet<>();
        Set<Long> finalUpdateIDs = new HashSet<>();
        while (initialRemoteUpdatesEntryIterator.hasNext()) {
            updateIDs.add(initialRemoteUpdatesEntryIterator.next().getDescriptor().getID());
        }
        while (finalUpdatesEntryIterator.hasNext()) {
            finalUpdateIDs.add(finalUpdatesEntryIterator.next().getDescriptor().getID());
        }
        // Returns final IDs minus initial IDs, in no set order. For example, initial {1,2} and
        // final {1,2,3,4} give 3 and 4. IDs that disappear are ignored.
        return new ArrayList<>(Sets.difference(finalUpdateIDs, updateIDs));
    }

    /**
     * A missing file leaves the restart list empty. Any read error is logged, and IDs parsed
     * before the error stay in the list.
     */
    private void loadRestrictedUpdateIDs(File dataDir) {
        File restrictedIDsFile = new File(new File(dataDir, "conf"), RESTRICTED_PRODUCT_IDS_FILE);
        if (restrictedIDsFile.isFile()) {
            Properties properties = new Properties();
            try (InputStream is = new FileInputStream(restrictedIDsFile)) {
                properties.load(is);
                String updates = properties.getProperty(FORCED_RESTART_UPDATE_IDS_KEY);
                if (updates != null && !updates.trim().isEmpty()) {
                    // Each comma-separated item is trimmed and parsed. For example, "101, abc
                    // ,102" adds 101 and 102 and warns about " abc ".
                    String[] updateIDs = updates.split(",");
                    if (updateIDs != null && updateIDs.length != 0) {
                        for (String updateID : updateIDs) {
                            if (updateID != null && !updateID.trim().isEmpty()) {
                                try {
                                    m_forceRestartUpdateIds.add(Long.valueOf(updateID.trim()));
                                } catch (NumberFormatException nfe) {
                                    LOGGER.warn("Update ID {} is not a number. Skipping it.", updateID);
                                }
                            }
                        }
                    }
                }
            } catch (Throwable ex) {
                LOGGER.warn("Problem initializing the list of update IDs which should be forced to restart.", ex);
            }
        }
    }

    /**
     * The statistics refresh runs as a named engine task through the scan manager. Any exception
     * it throws propagates to update, which logs it.
     */
    private void updateEngineStatistics(final EngineID engineID) throws Throwable {

        Callable<Void> task = new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                NexsharedAvoidUsingMeBeanProvider.getScanEngineService().updateEngineStatistics(engineID);
                return null;
            }
        };

        NSC.getScanManager().executeEngineTask(engineID, task, "update-engine-stats");
    }

    private void fireUpdateConsoleEvent(final UpdateStatus status) {
        try {
            // A null event bus skips posting. Any exception while posting is logged and never
            // reaches the update flow.
            final EventBus eventBus = NSCAvoidUsingMeBeanProvider.getEventBus();
            if (eventBus != null) {
                eventBus.post(new ConsoleUpdateEvent(status));
            }
        } catch (Exception e) {
            LoggerConstants.DEFAULT_LOGGER.error("Could not post a console update event to the event bus", e);
        }
    }
}
