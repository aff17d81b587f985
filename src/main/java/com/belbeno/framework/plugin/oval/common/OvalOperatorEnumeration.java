package com.belbeno.framework.plugin.oval.common;

/**
 * How the results of an OVAL test's states, or of criteria, combine (the OVAL operator enumeration).
 */
public enum OvalOperatorEnumeration
{
   AND("AND"),
   ONE("ONE"),
   OR("OR"),
   XOR("XOR");

   private final String m_value;

   OvalOperatorEnumeration(String value)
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
   public static OvalOperatorEnumeration getOvalOperator(String value)
   {
      for (OvalOperatorEnumeration constant : values())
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
