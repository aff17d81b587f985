package com.belbeno.scan.log.nodedata;

import java.io.Serializable;

/**
 * A named piece of data that a scan collected about a node.
 */
public class NodeData implements Serializable
{
   private static final long serialVersionUID = 1L;

   private final String m_name;
   private final String m_value;

   public NodeData(String name, String value)
   {
      m_name = name;
      m_value = value;
   }

   public String getName()
   {
      return m_name;
   }

   public String getValue()
   {
      return m_value;
   }
}
