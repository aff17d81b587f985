package com.belbeno.eso.nexpose.domain;

/**
 * An asset: its ID, host type and IP address.
 */
public class Asset
{
   private final Long m_id;
   private final String m_hostType;
   private final String m_ipAddress;

   public Asset(Long id, String hostType, String ipAddress)
   {
      m_id = id;
      m_hostType = hostType;
      m_ipAddress = ipAddress;
   }

   public Long getId()
   {
      return m_id;
   }

   public String getHostType()
   {
      return m_hostType;
   }

   public String getIpAddress()
   {
      return m_ipAddress;
   }

   @Override
   public boolean equals(Object obj)
   {
      return obj instanceof Asset && java.util.Objects.equals(m_id, ((Asset) obj).m_id);
   }

   @Override
   public int hashCode()
   {
      return java.util.Objects.hashCode(m_id);
   }
}
