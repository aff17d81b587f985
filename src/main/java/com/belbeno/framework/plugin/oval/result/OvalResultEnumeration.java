package com.belbeno.framework.plugin.oval.result;

/**
 * The results of OVAL evaluations (the OVAL result enumeration).
 */
public enum OvalResultEnumeration
{
   TRUE("true"),
   FALSE("false"),
   UNKNOWN("unknown"),
   ERROR("error"),
   NOT_EVALUATED("not evaluated"),
   NOT_APPLICABLE("not applicable");

   private final String m_value;

   OvalResultEnumeration(String value)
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
   public static OvalResultEnumeration getOvalResult(String value)
   {
      for (OvalResultEnumeration constant : values())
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
