package com.belbeno.scan.log.id;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identifies an endpoint (a service) of a node within a scan: its protocol and port.
 */
public class ScanEndpointID implements Serializable
{
   private static final long serialVersionUID = 1L;

   private final ScanNodeID m_nodeID;
   private final int m_protocol;
   private final int m_port;

   public ScanEndpointID(ScanNodeID nodeID, int protocol, int port)
   {
      m_nodeID = Objects.requireNonNull(nodeID, "node ID");
      m_protocol = protocol;
      m_port = port;
   }

   public ScanNodeID getNodeID()
   {
      return m_nodeID;
   }

   public int getProtocol()
   {
      return m_protocol;
   }

   public int getPort()
   {
      return m_port;
   }

   @Override
   public boolean equals(Object obj)
   {
      if (!(obj instanceof ScanEndpointID))
         return false;
      ScanEndpointID other = (ScanEndpointID) obj;
      return m_nodeID.equals(other.m_nodeID) && m_protocol == other.m_protocol && m_port == other.m_port;
   }

   @Override
   public int hashCode()
   {
      return Objects.hash(m_nodeID, m_protocol, m_port);
   }

   @Override
   public String toString()
   {
      return m_nodeID + ":" + m_protocol + "/" + m_port;
   }
}
