package com.belbeno.nexpose.nsc.web.config.provider;

import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.report.INSCLocatorProvider;
import com.belbeno.nexpose.report.NSCLocator;

/**
 * Provider providing access to the NSCLocator in the NexPose environment.
 */
public class NSCLocatorProvider implements INSCLocatorProvider {

  @Override
  public NSCLocator getNSCLocator() {
    // The provider delegates on every call and caches nothing.
    return NSC.getNSCLocator();
  }

}
