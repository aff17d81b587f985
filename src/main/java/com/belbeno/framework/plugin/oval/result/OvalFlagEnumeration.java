package com.belbeno.framework.plugin.oval.result;

/**
 * How completely the items of an OVAL object were collected (the OVAL flag enumeration).
 */
public enum OvalFlagEnumeration
{
   ERROR("error"),
   COMPLETE("complete"),
   INCOMPLETE("incomplete"),
   DOES_NOT_EXIST("does not exist"),
   NOT_COLLECTED("not collected"),
   NOT_APPLICABLE("not applicable");

   private final String m_value;

   OvalFlagEnumeration(String value)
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

   @Override
   public String toString()
   {
      return m_value;
   }
}
