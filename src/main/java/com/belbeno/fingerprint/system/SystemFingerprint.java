package com.belbeno.fingerprint.system;

import com.belbeno.fingerprint.Fingerprint;
import com.belbeno.fingerprint.IVersion;

/**
 * The fingerprint of an operating system.
 */
public class SystemFingerprint extends Fingerprint implements ISystemFingerprint
{
   private final String m_deviceClass;
   private final String m_architecture;

   public SystemFingerprint(double certainty, String vendor, String family, String deviceClass, String product, String architecture, IVersion<?> version)
   {
      super(certainty, vendor, family, product, version);
      m_deviceClass = deviceClass;
      m_architecture = architecture;
   }

   @Override
   public String getDeviceClass()
   {
      return m_deviceClass;
   }

   @Override
   public String getArchitecture()
   {
      return m_architecture;
   }
}
