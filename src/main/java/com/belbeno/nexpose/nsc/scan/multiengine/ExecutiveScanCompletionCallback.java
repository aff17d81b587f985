/*
 * Handles a sub scan of an executive scan that has ended, either finishing it or retrying it once.
 * completeScan detaches the scan from consolidation, caches and persists the sub scan result,
 * syncs the manager's sub scan maps, and completes the whole executive scan once no sub scans
 * remain. resumeFailedScan detaches with a cleanup job, removes targets already scanned from the
 * sub scan's config and starts a new sub scan on the same engine. If a retry was already made, or
 * the restart throws, it falls back to completeScan. Both entry points refresh the shared config
 * and context fields before setupConsolidation reads them.
 */
package com.belbeno.nexpose.nsc.scan.multiengine;

import com.belbeno.contracts.Contracts;
import com.belbeno.log.IScannerLogSink;
import com.belbeno.log.LoggerConstants;
import com.belbeno.log.ScannerLogSink;
import com.belbeno.logging.LogContext;
import com.belbeno.logging.LogMessageBuilder;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.net.DNSName;
import com.belbeno.net.IPAddress;
import com.belbeno.nex.nsc.engine.ScanEngineHistoryID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.nsc.legacy.NSCAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.scan.ExecutiveScanContext;
import com.belbeno.nexpose.nsc.scan.IScanCompletionCallback;
import com.belbeno.nexpose.nsc.scan.ScanService;
import com.belbeno.nexpose.nsc.scan.consolidation.IScanConsolidatable;
import com.belbeno.nexpose.nsc.scan.consolidation.IScanConsolidationManager;
import com.belbeno.nexpose.nsc.scan.multiengine.op.SubscanLifecycleProvider;
import com.belbeno.nexpose.scan.ScannableScanConfig;
import com.belbeno.nexpose.scan.id.EngineSubScanID;
import com.belbeno.nexpose.scan.multiengine.ExecutiveScanConfig;
import com.belbeno.nexpose.scan.multiengine.IScan;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class ExecutiveScanCompletionCallback implements IScanCompletionCallback {

    private ExecutiveScanManager m_executiveScanManager;
    private SubscanLifecycleProvider m_subScanLifeCycleProvider;
    private ExecutiveScanContext m_executiveScanContext;
    /**
     * These two fields are overwritten at the start of every callback and read later by
     * setupConsolidation, so they only hold valid values once a callback has begun.
     */
    private ExecutiveScanConfig m_executiveScanConfig;

    /**
     * This is the completion callback handler that is triggered when an IScan in the ExecutiveScanManager is completed.
     *  @param scanManager an ExecutiveScanManager instance that is the parent to all current operating IScans
     * @param subScanLifecycleProvider An instance that is used to return the subscan life cycle service based on the engine id
     */
  public ExecutiveScanCompletionCallback(ExecutiveScanManager scanManager, SubscanLifecycleProvider subScanLifecycleProvider) {
    // Both collaborators are required, and a null value is rejected when the object is built.
    m_executiveScanManager = (ExecutiveScanManager) Contracts.nonNullValue(scanManager, "Executive Scan Manager cannot be null");
    m_subScanLifeCycleProvider = (SubscanLifecycleProvider) Contracts.nonNullValue(subScanLifecycleProvider, "SubScan Lifecycle provider cannot be null");
  }

    /**
     * The completion callback for normal scans. Disconnects the scan from the consolidation, caches and stores the
     * sub scan result, and completes the scans once no sub scans remain.
     */
  @Override
  public void completeScan(IScan scan, ISubScanLifeCycle subScanLifeCycle, byte scanStatus, String errorMessage) {
      // Refreshed here because setupConsolidation reads m_executiveScanContext and
      // m_executiveScanConfig.
      m_executiveScanConfig = m_executiveScanManager.getExecutiveScanConfig();
      m_executiveScanContext = m_executiveScanManager.getExecutiveScanContext();

      LogContext [] logContexts = new LogContext[]{
              LogContext.context(m_executiveScanConfig.getSiloID()),
              LogContext.context(scan.getScanID()),
              LogContext.context(subScanLifeCycle.getEngineID())};

      ScanID subScanID = m_executiveScanManager.getSubScanLifeCycleSubScanID(subScanLifeCycle);
      // The cache, the status update and the retry records are all keyed by this engine and sub
      // scan pair.
      EngineSubScanID engineSubScanID = new EngineSubScanID(subScanLifeCycle.getEngineID(), subScanID);

      LoggerConstants.DEFAULT_LOGGER.trace(LogMessageBuilder.log("Scan completed").with(logContexts));

      // No cleanup job is set and incomplete assets are left flushable.
      setupConsolidation(scan, logContexts, null, false);

      // The result is cached first, then persisted through the scan's repository update, which
      // logs and swallows its own failures.
      m_executiveScanManager.cacheScanResult(engineSubScanID, scanStatus, errorMessage, true);

      scan.updateScanStatus(engineSubScanID, scanStatus, errorMessage);
      // The maps are synced before the emptiness check below, so that the check sees their state
      // after this sub scan.
      m_executiveScanManager.synchronizeSubScanMaps(subScanLifeCycle, subScanID);

      // Only the callback that leaves the map empty triggers monitorAndCompleteScans. Every other
      // callback just logs and returns.
      if (m_executiveScanManager.isSubScanMapEmpty()) {
          LoggerConstants.DEFAULT_LOGGER.trace(LogMessageBuilder.log("Scan completed check: true").with(logContexts));
          m_executiveScanManager.monitorAndCompleteScans();
      }
      else {
          LoggerConstants.DEFAULT_LOGGER.trace(LogMessageBuilder.log("Scan completed check: false").with(logContexts));
      }
  }

    /**
     * The completion callback for a failed scan. Unlike completeScan(), it restarts the sub scan once with the same
     * scan config, minus the addresses and hosts that were already scanned. A second failure completes the scan.
     */
  @Override
  public void resumeFailedScan(IScan scan, ISubScanLifeCycle subScanLifeCycle, byte scanStatus, String errorMessage) {

      m_executiveScanConfig = m_executiveScanManager.getExecutiveScanConfig();
      m_executiveScanContext = m_executiveScanManager.getExecutiveScanContext();

      LogContext [] logContexts = new LogContext[]{ LogContext.context(m_executiveScanConfig.getSiloID()),
              LogContext.context(scan.getScanID()),
              LogContext.context(subScanLifeCycle.getEngineID())};

      ScanID subscanID = m_executiveScanManager.getSubScanLifeCycleSubScanID(subScanLifeCycle);
      EngineSubScanID engineSubScanID = new EngineSubScanID(subScanLifeCycle.getEngineID(), subscanID);
      LoggerConstants.DEFAULT_LOGGER.trace(LogMessageBuilder.log("Resuming Aborted Scan").with(logContexts));

      // On a retry, incomplete assets are kept from being flushed, and a cleanup job for this sub
      // scan's results is set on the consolidation manager.
      setupConsolidation(scan, logContexts, ()-> {
                  m_executiveScanManager.cleanUpScan(subScanLifeCycle, scan.getScanID(), subscanID);
                  return null;
              },
              true);

      Map<EngineSubScanID, ScannableScanConfig> engineScannableScanConfig = m_executiveScanManager.getEngineScannableScanConfig();

      // When no scannable config is stored for this engine sub scan, nothing further happens: no
      // retry and no completion call.
      if (engineScannableScanConfig.containsKey(engineSubScanID)) {

          // This returns true once a retry was recorded for this ID, so a second failure ends the
          // sub scan with a fixed message instead of retrying again.
          if (m_executiveScanManager.isCompleteScan(engineSubScanID)) {
            // One retry has already been attempted, no further retries will be attempted
              String errorMsg = "Scan retried once and failed a second time. Stopping Scan.";

              completeScan(scan, subScanLifeCycle, scanStatus, errorMsg);
              return;
          }

          IScannerLogSink scannerLogSink = new ScannerLogSink(m_executiveScanContext.getLogSink());
          scannerLogSink.info(LogMessageBuilder.log("Restarting Aborted Scan.").with(logContexts));

          ScannableScanConfig scannableScanConfig = engineScannableScanConfig.get(engineSubScanID);

          scannerLogSink.info(LogMessageBuilder.log("Completed scan targets have been ingested one last time").with(logContexts));
          scannerLogSink.info(LogMessageBuilder.log("Restarting failed scan now on the following engine").with(logContexts));

          // A new ScanID is built from the numeric ID of the current scan and passed to the
          // scanned IP and scanned host queries.
          ScanID currentScanID = new ScanID(((Long) scan.getScanID().getID()).longValue());
          ScanService scanService = NSCAvoidUsingMeBeanProvider.getScanService();
          List<IPAddress> scannedIPs = new ArrayList<>();
          List<DNSName> scannedHostnames = new ArrayList<>();

          // Each query runs as a synchronous admin task in the config's silo. If either one fails,
          // the lists that are still empty mean no targets are removed and the retry scans the
          // full original target set.
          try {
              AdminSiloTask<List<IPAddress>> scannedAddressTask = new AdminSiloTask<>("get-scanned-ips", scannableScanConfig.getSiloID(),
                      () -> scanService.getScannedIPs(currentScanID));
              scannedIPs = scannedAddressTask.runSynchronously();

              AdminSiloTask<List<DNSName>> scannedHostnamesTask = new AdminSiloTask<>("get-scanned-hosts", scannableScanConfig.getSiloID(),
                      () -> scanService.getScannedHosts(currentScanID));
              scannedHostnames = scannedHostnamesTask.runSynchronously();
          }
          catch (Throwable ex) {
              LoggerConstants.DEFAULT_LOGGER.debug(LogMessageBuilder.log("Failed to get scanned ips or scanned hosts from DB").with(logContexts));
          }

          // Only targets not yet scanned are kept for the retry
          scannedIPs.stream().forEach(ip -> scannableScanConfig.removeIncludedAddress(ip));
          // The removals change the stored ScannableScanConfig in place. For example, with
          // included addresses A, B and C where A was already scanned, the retry scans only B and
          // C.
          scannedHostnames.forEach(host -> scannableScanConfig.removeIncludedHost(host));

          try {
              // The history ID is looked up before the new sub scan starts, so that it can be
              // passed to registerSubScan.
              SiloID siloID = m_executiveScanContext.getSiloID();
              ScanEngineHistoryID scanEngineHistoryID = m_executiveScanManager.getScanEngineHistoryID(subScanLifeCycle.getEngineID(),
                      scan.getScanID(),
                      siloID);


              ISubScanLifeCycle subScanLifeCycleService = m_subScanLifeCycleProvider.getSubscanLifecycleService(subScanLifeCycle.getEngineID());

              // A new sub scan is started on the same engine with the trimmed config. If anything
              // from here on throws, the catch below completes the scan instead.
              ScanID subScanID = subScanLifeCycleService.startSubScan(scannableScanConfig, "scan management service", m_executiveScanContext);

              // The old ID is cached with a fixed status of 2, while the repository update on the
              // next line stores the original scanStatus.
              m_executiveScanManager.cacheScanResult(engineSubScanID, (byte) 2, errorMessage, true);

              scan.updateScanStatus(engineSubScanID, scanStatus, errorMessage);
              // The old sub scan ID is synced before the new one is registered, so the retry takes
              // its place in the manager's maps.
              m_executiveScanManager.synchronizeSubScanMaps(subScanLifeCycle, subscanID);

              m_executiveScanManager.registerSubScan(subScanLifeCycleService, subScanID, scanEngineHistoryID, scannableScanConfig);

              String templateID = scannableScanConfig.getScanConfig().getScanTemplate().getID();
              LoggerConstants.DEFAULT_LOGGER.debug(LogMessageBuilder.log("Scan Resumed with the following template: " + templateID).with(logContexts));

              // The retry's ID is read back from the manager through the new lifecycle service,
              // which relies on registerSubScan having run first.
              EngineSubScanID retryEngineSubScanID = new EngineSubScanID(subScanLifeCycle.getEngineID(),
                      m_executiveScanManager.getSubScanLifeCycleSubScanID(subScanLifeCycleService));

              // Links the original ID to the retry ID, which is the record that isCompleteScan
              // checks on a later failure.
              m_executiveScanManager.recordScanRetry(engineSubScanID, retryEngineSubScanID);
          }
          catch (Exception e) {
              // A failed restart is logged to the scan's log sink and then treated as a normal
              // completion with the original error message.
              scannerLogSink.info(LogMessageBuilder.log("Restarting Failed Scan has Failed").with(logContexts));
              completeScan(scan, subScanLifeCycle, scanStatus, errorMessage);
          }
      }
  }

    /**
     * Disconnects the scan from the consolidation, if the scan is consolidatable and a consolidation manager exists.
     *
     * @param scan in question
     * @param logContexts the contexts to log with
     * @param cleanup an optional cleanup job to set on the consolidation manager
     * @param markIncompleteAssetsNotToBeFlushed whether incomplete assets of the scan should not be flushed
     */

    private void setupConsolidation(IScan scan, LogContext [] logContexts, Callable<Void> cleanup, boolean markIncompleteAssetsNotToBeFlushed) {

        // Scans that are not consolidatable are only logged, and no consolidation step happens for
        // them.
        if (scan instanceof IScanConsolidatable) {
            IScanConsolidatable consolidatableScan = (IScanConsolidatable) scan;

            IScanConsolidationManager consolidationManager = m_executiveScanContext.getConsolidationManager();

            // A context without a consolidation manager skips unsubscribing, the no-flush marking
            // and the cleanup job without any error.
            if (consolidationManager != null) {

                LoggerConstants.DEFAULT_LOGGER.trace(LogMessageBuilder.log("Engine unsubscribing").with(logContexts));
                // mark engine as unsubscribed
                consolidationManager.unsubscribe(consolidatableScan);
                LoggerConstants.DEFAULT_LOGGER.trace(LogMessageBuilder.log("Engine unsubscribed").with(logContexts));


                // Marking happens after the unsubscribe, so it applies to the detached scan before
                // the consolidation manager runs any cleanup.
                if (markIncompleteAssetsNotToBeFlushed) {
                  consolidatableScan.markIncompleteAssetsNotToBeFlushed();
                }

                // The cleanup runs as an admin task in the executive config's silo. completeScan
                // passes null here and so never sets one.
                if (cleanup != null) {
                    consolidationManager.setCleanupJob(
                            new AdminSiloTask<>("cleanup-sub-scan-results",
                                    m_executiveScanConfig.getSiloID(),
                                    cleanup));
                }
            }
        }
        else {
            LoggerConstants.DEFAULT_LOGGER.trace(LogMessageBuilder.log("Scan is not consolidatable").with(logContexts));
        }
    }
}
