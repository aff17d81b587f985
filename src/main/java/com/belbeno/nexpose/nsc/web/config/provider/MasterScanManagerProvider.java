package com.belbeno.nexpose.nsc.web.config.provider;

import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.scan.IMasterScanManager;
import com.belbeno.nexpose.scan.IMasterScanManagerProvider;

/**
 * Provider providing access to the MasterScanManager in the NexPose environment.
 */
public class MasterScanManagerProvider implements IMasterScanManagerProvider {
  
  @Override
  public IMasterScanManager getMasterScanManager() {
    // This is the same accessor EngineManagerProvider uses, so one scan manager fills both roles.
    return NSC.getScanManager();
  }
  
}
