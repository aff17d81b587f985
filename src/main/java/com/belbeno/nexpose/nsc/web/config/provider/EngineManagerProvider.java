package com.belbeno.nexpose.nsc.web.config.provider;

import com.belbeno.nexpose.engine.IEngineManager;
import com.belbeno.nexpose.engine.IEngineManagerProvider;
import com.belbeno.nexpose.nsc.NSC;

/**
 * Provider providing access to the EngineManager in the NexPose environment.
 */
public class EngineManagerProvider implements IEngineManagerProvider {
  @Override
  public IEngineManager getEngineManager() {
    // The scan manager fills the engine manager role, through the same accessor
    // MasterScanManagerProvider uses.
    return NSC.getScanManager();
  }

}
