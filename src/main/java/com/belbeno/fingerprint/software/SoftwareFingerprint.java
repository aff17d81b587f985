package com.belbeno.fingerprint.software;

import com.belbeno.fingerprint.Fingerprint;
import com.belbeno.fingerprint.IVersion;

/**
 * The fingerprint of installed software.
 */
public class SoftwareFingerprint extends Fingerprint implements ISoftwareFingerprint
{
   private final String m_softwareClass;

   public SoftwareFingerprint(double certainty, String vendor, String softwareClass, String family, String product, IVersion<?> version)
   {
      super(certainty, vendor, family, product, version);
      m_softwareClass = softwareClass;
   }

   @Override
   public String getSoftwareClass()
   {
      return m_softwareClass;
   }
}
