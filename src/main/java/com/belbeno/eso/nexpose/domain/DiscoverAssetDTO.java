package com.belbeno.eso.nexpose.domain;

/**
 * An asset that a discovery connection found: its name, address and when it was last seen.
 */
public class DiscoverAssetDTO
{
   private final String m_name;
   private final String m_address;
   private final Long m_timeLastSeen;

   public DiscoverAssetDTO(String name, String address, Long timeLastSeen)
   {
      m_name = name;
      m_address = address;
      m_timeLastSeen = timeLastSeen;
   }

   public String getName()
   {
      return m_name;
   }

   public String getAddress()
   {
      return m_address;
   }

   public Long getTimeLastSeen()
   {
      return m_timeLastSeen;
   }
}
