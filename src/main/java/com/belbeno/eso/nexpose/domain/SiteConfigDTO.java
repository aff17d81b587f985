package com.belbeno.eso.nexpose.domain;

import java.util.Set;

/**
 * The configuration of a site: its ID, silo, the address ranges it scans and whether it is
 * dynamic.
 */
public class SiteConfigDTO
{
   private Integer m_siteID;
   private String m_siloID;
   private Set<String> m_addressRanges;
   private boolean m_dynamic;

   public Integer getSiteID()
   {
      return m_siteID;
   }

   public void setSiteID(Integer siteID)
   {
      m_siteID = siteID;
   }

   public String getSiloID()
   {
      return m_siloID;
   }

   public void setSiloID(String siloID)
   {
      m_siloID = siloID;
   }

   public Set<String> getAddressRanges()
   {
      return m_addressRanges;
   }

   public void setAddressRanges(Set<String> addressRanges)
   {
      m_addressRanges = addressRanges;
   }

   public boolean isDynamic()
   {
      return m_dynamic;
   }

   public void setDynamic(boolean dynamic)
   {
      m_dynamic = dynamic;
   }
}
