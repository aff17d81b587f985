package com.belbeno.eso.nexpose.domain;

/**
 * A discovery connection: its name, type and ID.
 */
public class DiscoveryConfigurationSummary
{
   private final String m_name;
   private final String m_type;
   private final Long m_id;

   public DiscoveryConfigurationSummary(String name, String type, Long id)
   {
      m_name = name;
      m_type = type;
      m_id = id;
   }

   public String getName()
   {
      return m_name;
   }

   public String getType()
   {
      return m_type;
   }

   public Long getId()
   {
      return m_id;
   }
}
