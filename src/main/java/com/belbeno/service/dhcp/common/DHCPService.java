package com.belbeno.service.dhcp.common;

import com.belbeno.service.api.IEncryptor;
import com.belbeno.service.dhcp.api.IDHCPService;

/**
 * Base of the local DHCP service that the service registry provides; the console hands it the
 * encryptor for the secrets of its configurations.
 */
public abstract class DHCPService implements IDHCPService
{
   private IEncryptor m_encryptor;

   public void setEncryptor(IEncryptor encryptor)
   {
      m_encryptor = encryptor;
   }

   protected IEncryptor getEncryptor()
   {
      return m_encryptor;
   }
}
