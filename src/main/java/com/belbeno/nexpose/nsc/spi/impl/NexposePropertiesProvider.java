/*
 * Reports host properties from NSC: statistics are sent only when the multitenancy option isn't
 * licensed, and they are stored under the NSC root directory.
 */
package com.belbeno.nexpose.nsc.spi.impl;

import com.belbeno.editions.LicensedOption;
import com.belbeno.eso.nexpose.spi.IHostPropertiesProvider;
import com.belbeno.nexpose.nsc.NSC;

import java.nio.file.Path;

public class NexposePropertiesProvider implements IHostPropertiesProvider {

  @Override
  public boolean sendStats() {
    return !NSC.getFeatureSet().isLicensedOption(LicensedOption.MULTITENANCY);
  }

  @Override
  public Path getRootStatisticsPath() {
    return NSC.getRootDir().toPath();
  }

}
