/*
 * Schedules each consolidation runnable once on the shared scan executor, after a delay read from
 * a property when the class loads.
 */
package com.belbeno.nexpose.nsc.scan.consolidation;

import com.belbeno.log.LoggerConstants;
import com.belbeno.nexpose.nsc.scan.ScanExecutorService;
import com.belbeno.nexpose.scan.consolidation.IScanConsolidationService;
import com.belbeno.util.PropertyUtils;

import java.util.concurrent.TimeUnit;

/**
 * The default service that schedules scan consolidation tasks on the scan
 * executor service.
 * 
 */
public class ScanConsolidationService implements IScanConsolidationService {

  private static final ScanExecutorService SCAN_EXECUTOR_SERVICE = ScanExecutorService
      .getInstance();

  private static final String SCAN_CONSOLIDATION_INTERVAL_PROPERTY_NAME = "com.belbeno.nexpose.scan.consolidation.delay";
  
  // Consolidation intervals currently support the range of 10 to 60 seconds.
  private static final int MINIMUM_DELAY = 10000;
  private static final int MAXIMUM_DELAY = 60000;
  private static final int DEFAULT_DELAY = 10000;
  /**
   * Read once at class load, with 10000 and 60000 ms as the bounds and 10000 ms as the default
   * passed to PropertyUtils.
   */
  private static final int DELAY_TIME = PropertyUtils.getInteger(SCAN_CONSOLIDATION_INTERVAL_PROPERTY_NAME, MINIMUM_DELAY, MAXIMUM_DELAY, DEFAULT_DELAY, LoggerConstants.DEFAULT_LOGGER_LOGSINK);

  @Override
  public void registerConsolidation(Runnable consolidator) {
    // A one-shot schedule: a runnable must register itself again to run periodically, as the
    // manager's runnable does.
    SCAN_EXECUTOR_SERVICE
        .schedule(consolidator, DELAY_TIME, TimeUnit.MILLISECONDS);
  }

}
