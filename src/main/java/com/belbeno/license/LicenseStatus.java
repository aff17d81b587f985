package com.belbeno.license;

/**
 * The states a licence can be in.
 */
public enum LicenseStatus
{
   UNLICENSED("Unlicensed"),
   EVALUATION("Evaluation"),
   ACTIVATED("Activated"),
   EXPIRED("Expired");

   private final String m_description;

   LicenseStatus(String description)
   {
      m_description = description;
   }

   /**
    * @return the description of the status that users see; that of UNLICENSED for null.
    */
   public static String getDescription(LicenseStatus status)
   {
      return (status == null ? UNLICENSED : status).m_description;
   }

   @Override
   public String toString()
   {
      return m_description;
   }
}
