package com.belbeno.framework.plugin.oval.common;

/**
 * How many of the items an OVAL test collects must exist (the OVAL existence enumeration).
 */
public enum OvalExistenceEnumeration
{
   ALL_EXIST("all_exist"),
   ANY_EXIST("any_exist"),
   AT_LEAST_ONE_EXISTS("at_least_one_exists"),
   NONE_EXIST("none_exist"),
   ONLY_ONE_EXISTS("only_one_exists");

   private final String m_value;

   OvalExistenceEnumeration(String value)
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
   public static OvalExistenceEnumeration getOvalExistence(String value)
   {
      for (OvalExistenceEnumeration constant : values())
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
