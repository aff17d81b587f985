package com.belbeno.multitenant.silo;

/**
 * Always provides the silo ID it was built with.
 */
public class StaticSiloIDProvider implements ISiloIDProvider
{
   private final SiloID m_siloID;

   public StaticSiloIDProvider(SiloID siloID)
   {
      m_siloID = siloID;
   }

   @Override
   public SiloID getID()
   {
      return m_siloID;
   }
}
