package com.belbeno.scan.log.id;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identifies a page of a web application within a scan, by its path.
 */
public class ScanWebPageID implements Serializable
{
   private static final long serialVersionUID = 1L;

   private final ScanWebApplicationID m_applicationID;
   private final String m_path;

   public ScanWebPageID(ScanWebApplicationID applicationID, String path)
   {
      m_applicationID = applicationID;
      m_path = path;
   }

   public ScanWebApplicationID getApplicationID()
   {
      return m_applicationID;
   }

   public String getPath()
   {
      return m_path;
   }

   @Override
   public boolean equals(Object obj)
   {
      return obj instanceof ScanWebPageID && Objects.equals(m_applicationID, ((ScanWebPageID) obj).m_applicationID)
         && Objects.equals(m_path, ((ScanWebPageID) obj).m_path);
   }

   @Override
   public int hashCode()
   {
      return Objects.hash(m_applicationID, m_path);
   }
}
