package com.belbeno.nexpose.nsc.web.config.provider;

import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.report.IReportDecryptorProvider;
import com.belbeno.nexpose.report.ReportDecryptor;

/**
 * Provider providing access to the ReportDecryptor in the NexPose environment.
 */
public class ReportDecryptorProvider implements IReportDecryptorProvider {

  @Override
  public ReportDecryptor getReportDecryptor() {
    // The decryptor is fetched from NSC on every call; the provider caches nothing.
    return NSC.getReportDecryptor();
  }

}
