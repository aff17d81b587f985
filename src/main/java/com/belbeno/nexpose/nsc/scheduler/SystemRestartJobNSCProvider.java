package com.belbeno.nexpose.nsc.scheduler;

import com.belbeno.nexpose.nsc.NSC;

import java.io.File;

/**
 * Provider for the SystemRestartJob concrete tasks to access the NSC class.
 */
public class SystemRestartJobNSCProvider {

  /**
   * Instance wrapper around the static NSC calls, so callers depend on an object instead.
   */
  public void restartServer() {
    NSC.restartServer();
  }

  /**
   * @return the root dir.
   */
  public File getRootDir() {
    return NSC.getRootDir();
  }

  /**
   * @return oem product label
   */
  public String getOemConfigProductName() {
    return NSC.getOEMConfig().getProductName();
  }

}
