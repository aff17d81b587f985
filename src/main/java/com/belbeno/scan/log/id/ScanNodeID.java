package com.belbeno.scan.log.id;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identifies a node (an asset) within a scan: by its address or name, of a type.
 */
public class ScanNodeID implements Serializable
{
   private static final long serialVersionUID = 1L;

   private final ScanNodeIDType m_type;
   private final String m_address;

   public ScanNodeID(ScanNodeIDType type, String address)
   {
      m_type = Objects.requireNonNull(type, "type");
      m_address = Objects.requireNonNull(address, "address");
   }

   public ScanNodeIDType getType()
   {
      return m_type;
   }

   /**
    * @return the address or name the node is identified by.
    */
   public String getAddress()
   {
      return m_address;
   }

   /**
    * @return the ID as text: the address or name.
    */
   public String getID()
   {
      return m_address;
   }

   @Override
   public boolean equals(Object obj)
   {
      return obj instanceof ScanNodeID && m_type == ((ScanNodeID) obj).m_type && m_address.equals(((ScanNodeID) obj).m_address);
   }

   @Override
   public int hashCode()
   {
      return Objects.hash(m_type, m_address);
   }

   @Override
   public String toString()
   {
      return m_address;
   }
}
