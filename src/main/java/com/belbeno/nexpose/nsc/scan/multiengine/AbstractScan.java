/*
 * Gives engine-run scans a fixed identity (silo, scan, directory, engine sub scan) and a shared
 * way to store a sub scan's result. The constructor checks and stores the identifiers once, and
 * the getters only return them. updateScanStatus writes a result through the scan repository
 * inside a synchronous silo task and logs any failure instead of passing it on.
 */
package com.belbeno.nexpose.nsc.scan.multiengine;

import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.scan.pool.ScanPoolLoggingUtils;
import com.belbeno.nexpose.scan.ScanRepository;
import com.belbeno.nexpose.scan.id.EngineSubScanID;
import com.belbeno.nexpose.scan.multiengine.IScan;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * A base class for types of {@link IScan} run via an engine.
 */
public abstract class AbstractScan implements IScan {

  private final SiloID m_siloID;
  private final ScanID m_scanID;
  private final String m_engineInfo;
  private final File m_scanDir;
  private final EngineSubScanID m_engineSubScanID;

  /**
   * Constructs a new instance.
   *
   * @param scanID the ID of the scan.
   * @param siloID the ID of the silo containing the scan.
   * @param scanDir the directory of this scan.
   * @param engineSubScanID the ID of the engine and sub scan of this scan.
   */
  public AbstractScan(final ScanID scanID, final SiloID siloID,
                      final File scanDir, final EngineSubScanID engineSubScanID) {
    m_scanID = Objects.requireNonNull(scanID, "The scan ID cannot be null.");
    m_siloID = Objects.requireNonNull(siloID, "The silo ID cannot be null.");
    m_engineSubScanID = Objects.requireNonNull(engineSubScanID, "The engine info cannot be null.");
    m_scanDir = Objects.requireNonNull(scanDir, "The scan directory cannot be null.");
    // The log prefix is built once from the engine sub scan ID, so getEngineInfo always returns
    // the same string.
    m_engineInfo = ScanPoolLoggingUtils.getEngineSubScanPrefix(engineSubScanID);
  }

  @Override
  public File getScanDirectory() {
    return m_scanDir;
  }

  @Override
  public SiloID getSiloID() {
    return m_siloID;
  }

  @Override
  public ScanID getScanID() {
    return m_scanID;
  }

  @Override
  public String getEngineInfo() {
    return m_engineInfo;
  }

  @Override
  public EngineSubScanID getEngineSubScanID() {
    return m_engineSubScanID;
  }

  @Override
  public void updateScanStatus(final EngineSubScanID engineSubScanID, final byte status, final String errorMessage) {

    // The repository is fetched when this method is called, and the callable below captures it.
    final ScanRepository scanRepository = NexsharedAvoidUsingMeBeanProvider.getScanRepository();

    // The write is wrapped in a callable so that it can run as an admin task bound to this scan's
    // silo rather than on the caller's thread context.
    Callable<Void> cleanup = new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        scanRepository.updateMultiEngineSubScanResult(m_scanID, engineSubScanID, status, errorMessage);
        return null;
      }
    };

    AdminSiloTask task = new AdminSiloTask("update-scan-result", m_siloID, cleanup);
    try {
      // Any Throwable from the task is logged with silo, scan and engine prefixes and swallowed,
      // so callers never learn that the write failed.
      task.runSynchronously();
    } catch (Throwable t) {
      LoggerConstants.DEFAULT_LOGGER
          .error("{} {} Failed to update scan result.",
              ScanPoolLoggingUtils.getSiloScanPrefix(m_siloID, m_scanID),
              ScanPoolLoggingUtils.getEnginePrefix(engineSubScanID.getEngineID()),
              t);
    }
  }
}
