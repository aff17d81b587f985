package com.belbeno.plugin.oval.common;

/**
 * How an OVAL entity's value is compared (the OVAL operation enumeration).
 */
public enum OvalOperationEnumeration
{
   EQUALS("equals"),
   NOT_EQUAL("not equal"),
   CASE_INSENSITIVE_EQUALS("case insensitive equals"),
   CASE_INSENSITIVE_NOT_EQUAL("case insensitive not equal"),
   GREATER_THAN("greater than"),
   LESS_THAN("less than"),
   GREATER_THAN_OR_EQUAL("greater than or equal"),
   LESS_THAN_OR_EQUAL("less than or equal"),
   BITWISE_AND("bitwise and"),
   BITWISE_OR("bitwise or"),
   PATTERN_MATCH("pattern match"),
   SUBSET_OF("subset of"),
   SUPERSET_OF("superset of");

   private final String m_value;

   OvalOperationEnumeration(String value)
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
   public static OvalOperationEnumeration getOvalOperation(String value)
   {
      for (OvalOperationEnumeration constant : values())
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
