package com.belbeno.framework.plugin.oval.result;

/**
 * Whether an OVAL item, or an entity of one, was found (the OVAL status enumeration).
 */
public enum OvalStatusEnumeration
{
   ERROR("error"),
   EXISTS("exists"),
   DOES_NOT_EXIST("does not exist"),
   NOT_COLLECTED("not collected");

   private final String m_value;

   OvalStatusEnumeration(String value)
   {
      m_value = value;
   }

   /**
    * @return the value as the OVAL language writes it.
    */
   public String getValue()
   {
      return m_value;
   }

   /**
    * @return the constant of the value, or null if there is none.
    */
   public static OvalStatusEnumeration getOvalStatus(String value)
   {
      for (OvalStatusEnumeration constant : values())
         if (constant.m_value.equals(value))
            return constant;
      return null;
   }

   @Override
   public String toString()
   {
      return m_value;
   }
}
