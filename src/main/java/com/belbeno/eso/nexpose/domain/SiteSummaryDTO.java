package com.belbeno.eso.nexpose.domain;

/**
 * A site: its name and ID.
 */
public class SiteSummaryDTO
{
   private final String m_name;
   private final Integer m_id;

   public SiteSummaryDTO(String name, Integer id)
   {
      m_name = name;
      m_id = id;
   }

   public String getName()
   {
      return m_name;
   }

   public Integer getId()
   {
      return m_id;
   }
}
