package com.belbeno.nexpose.nsc.web.config.provider;

import com.belbeno.nexpose.engine.IEngineInfoService;
import com.belbeno.nexpose.engine.IEngineInfoServiceProvider;
import com.belbeno.nexpose.nsc.NSC;

/**
 * Provider providing access to the EngineInfoService in the NexPose environment.
 */
public class EngineInfoServiceProvider implements IEngineInfoServiceProvider {
  @Override
  public IEngineInfoService getEngineInfoService() {
    // The service is looked up on every call, so this provider holds no state.
    return NSC.getEngineInfoService();
  }

}
