package com.belbeno.nexpose.nsc.web.config.provider;

import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.scan.IScanDataService;
import com.belbeno.nexpose.scan.IScanDataServiceProvider;

/**
 * Provider providing access to the ScanDataService in the NexPose environment.
 */
public class ScanDataServiceProvider implements IScanDataServiceProvider {
  
  @Override
  public IScanDataService getScanDataService() {
    // The scan data service is fetched from NSC on every call; nothing is cached.
    return NSC.getScanDataService();
  }
  
}
