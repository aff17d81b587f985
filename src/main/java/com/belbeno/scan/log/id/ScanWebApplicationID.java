package com.belbeno.scan.log.id;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identifies a web application of an endpoint within a scan, by its root.
 */
public class ScanWebApplicationID implements Serializable
{
   private static final long serialVersionUID = 1L;

   private final ScanEndpointID m_endpointID;
   private final String m_root;

   public ScanWebApplicationID(ScanEndpointID endpointID, String root)
   {
      m_endpointID = endpointID;
      m_root = root;
   }

   public ScanEndpointID getEndpointID()
   {
      return m_endpointID;
   }

   public String getRoot()
   {
      return m_root;
   }

   @Override
   public boolean equals(Object obj)
   {
      return obj instanceof ScanWebApplicationID && Objects.equals(m_endpointID, ((ScanWebApplicationID) obj).m_endpointID)
         && Objects.equals(m_root, ((ScanWebApplicationID) obj).m_root);
   }

   @Override
   public int hashCode()
   {
      return Objects.hash(m_endpointID, m_root);
   }
}
