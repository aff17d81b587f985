package com.belbeno.framework.plugin.oval.result;

import java.util.Objects;

/**
 * The value that an OVAL variable had when an item was collected. Equal by ID and value.
 */
public class OvalItemVariable
{
   private final String m_id;
   private final String m_value;

   public OvalItemVariable(String id, String value)
   {
      m_id = id;
      m_value = value;
   }

   public String getID()
   {
      return m_id;
   }

   public String getValue()
   {
      return m_value;
   }

   @Override
   public boolean equals(Object obj)
   {
      return obj instanceof OvalItemVariable && Objects.equals(m_id, ((OvalItemVariable) obj).m_id) && Objects.equals(m_value, ((OvalItemVariable) obj).m_value);
   }

   @Override
   public int hashCode()
   {
      return Objects.hash(m_id, m_value);
   }
}
