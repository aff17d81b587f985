package com.belbeno.framework.plugin.oval.common;

/**
 * The data types of OVAL entities (the OVAL data type enumeration).
 */
public enum OvalDataTypeEnumeration
{
   BINARY("binary"),
   BOOLEAN("boolean"),
   EVR_STRING("evr_string"),
   FILESET_REVISION("fileset_revision"),
   FLOAT("float"),
   IOS_VERSION("ios_version"),
   INT("int"),
   IPV4_ADDRESS("ipv4_address"),
   IPV6_ADDRESS("ipv6_address"),
   STRING("string"),
   VERSION("version"),
   RECORD("record");

   private final String m_value;

   OvalDataTypeEnumeration(String value)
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
   public static OvalDataTypeEnumeration getOvalDataType(String value)
   {
      for (OvalDataTypeEnumeration constant : values())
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
