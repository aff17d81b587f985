package com.belbeno.framework.plugin.oval.result;

import com.belbeno.framework.plugin.oval.common.OvalDataTypeEnumeration;

/**
 * An entity (a named value) of a collected OVAL item.
 */
public class OvalItemEntity
{
   private final String m_name;
   private final OvalDataTypeEnumeration m_dataType;
   private final OvalStatusEnumeration m_status;
   private final String m_value;

   public OvalItemEntity(String name, OvalDataTypeEnumeration dataType, OvalStatusEnumeration status, String value)
   {
      m_name = name;
      m_dataType = dataType;
      m_status = status;
      m_value = value;
   }

   public String getName()
   {
      return m_name;
   }

   public OvalDataTypeEnumeration getDataType()
   {
      return m_dataType;
   }

   public OvalStatusEnumeration getStatus()
   {
      return m_status;
   }

   /**
    * @return the value, or null when there is none.
    */
   public String getValue()
   {
      return m_value;
   }
}
