package com.belbeno.framework.plugin.oval.common;

/**
 * How many of the items an OVAL test collects must match its states (the OVAL check enumeration).
 */
public enum OvalCheckEnumeration
{
   ALL("all"),
   AT_LEAST_ONE("at least one"),
   NONE_EXIST("none exist"),
   NONE_SATISFY("none satisfy"),
   ONLY_ONE("only one");

   private final String m_value;

   OvalCheckEnumeration(String value)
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
   public static OvalCheckEnumeration getOvalCheck(String value)
   {
      for (OvalCheckEnumeration constant : values())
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
