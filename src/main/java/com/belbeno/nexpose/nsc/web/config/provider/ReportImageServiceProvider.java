package com.belbeno.nexpose.nsc.web.config.provider;

import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.report.service.IReportImageServiceProvider;
import com.belbeno.nexpose.report.service.ReportImageService;

/**
 * Provider providing access to the ReportImageService in the NexPose environment.
 */
public class ReportImageServiceProvider implements IReportImageServiceProvider {

  @Override
  public ReportImageService getReportImageService() {
    // The image service is fetched from NSC on every call; the provider keeps no reference.
    return NSC.getReportImageService();
  }

}
