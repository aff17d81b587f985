package com.belbeno.fingerprint.service;

import com.belbeno.fingerprint.Fingerprint;
import com.belbeno.fingerprint.IVersion;

/**
 * The fingerprint of a network service.
 */
public class ServiceFingerprint extends Fingerprint implements IServiceFingerprint
{
   private final String m_protocol;

   public ServiceFingerprint(double certainty, String vendor, String family, String product, IVersion<?> version, String protocol)
   {
      super(certainty, vendor, family, product, version);
      m_protocol = protocol;
   }

   @Override
   public String getProtocol()
   {
      return m_protocol;
   }
}
