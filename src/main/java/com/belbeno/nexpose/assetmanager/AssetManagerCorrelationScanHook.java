/*
 * Runs asset correlation when a scan completes, stops or pauses, and does nothing when it starts
 * or fails. Each run builds a new AssetCorrelator from the scan context and the asset service, so
 * setAssetService must be called first. Runs are skipped when the disable property is "1" or the
 * scan is not in the default silo. execute is synchronized, so runs through one hook instance
 * never overlap.
 */
package com.belbeno.nexpose.assetmanager;

import com.belbeno.asset.service.IAssetService;
import com.belbeno.contracts.Contracts;
import com.belbeno.nexpose.scan.ISiloScanContext;
import com.belbeno.nexpose.scan.ISiloScanHook;

/** Performs the necessary correlation work with the asset manager when the scan completes, stops or pauses.
 *
 * */
public class AssetManagerCorrelationScanHook implements ISiloScanHook {

  private IAssetService m_assetService;

  /**
   * Rejects null and returns this so the setter can be chained.
   */
  public AssetManagerCorrelationScanHook setAssetService(final IAssetService assetService) {
    m_assetService = Contracts.nonNullValue(assetService, "asset service");
    return  this;
  }


  @Override
  public void scanStarted(ISiloScanContext context) {
    // do nothing
  }

  @Override
  public void scanCompleted(ISiloScanContext context) {
    execute(context);
  }

  @Override
  public void scanStopped(ISiloScanContext context, String message) {
    execute(context);
  }

  @Override
  public void scanPaused(ISiloScanContext context, String message) {
    execute(context);
  }

  @Override
  public void scanFailed(ISiloScanContext context, String message) {
    // do nothing
  }

  private synchronized void execute(final ISiloScanContext context) {
    // The system property is read on every call, so changing it affects the next scan event
    // without a restart.
    if ("1".equals(System.getProperty("com.belbeno.scan.assetmodel.disabled"))) {
      // asset model correlation is disabled
      return;
    }

    // Limited to the default silo because AssetCorrelator always works against the default silo's
    // data source.
    if (context.getSiloID().isDefaultSiloID()) {
      final AssetCorrelator correlator = new AssetCorrelator(context, m_assetService);
      correlator.correlate();
    }
  }
}
