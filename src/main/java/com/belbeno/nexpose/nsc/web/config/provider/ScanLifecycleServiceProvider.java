package com.belbeno.nexpose.nsc.web.config.provider;

import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.scan.IScanLifecycleService;
import com.belbeno.nexpose.scan.IScanlifecycleServiceProvider;

/**
 * Provider providing access to the ScanlifecycleService in the NexPose environment.
 */
public class ScanLifecycleServiceProvider implements IScanlifecycleServiceProvider {

  @Override
  public IScanLifecycleService getScanlifecycleService() {
    // The provider delegates to NSC on every call, so it holds no state.
    return NSC.getScanLifecycleService();
  }

}
