package com.belbeno.framework.plugin.vulnck;

import com.belbeno.model.asset.assessment.type.AssessmentResultStatus;

/**
 * Helpers for the status flags of vulnerability test results: 1 not vulnerable, 2 vulnerable
 * (exploited), 3 vulnerable (version), 4 skipped (version), 5 skipped (denial of service), 6 error,
 * 7 skipped (disabled), 8 not tested, 9 vulnerable (potential), 10 unknown, 11 to 13 the
 * vulnerable ones under an exception, 14 vulnerable (version) overridden, 15 not vulnerable
 * (superseded).
 */
public final class VulnStatusUtils
{
   private static final String[] CODES = { null, "nv", "ve", "vv", "sv", "sd", "er", "ds", "nt", "vp", "uk", "ee", "ev", "ep", "ov", "ns" };
   private static final String[] NAMES = { null, "not-vulnerable", "vulnerable-exploited", "vulnerable-version", "skipped-version", "skipped-dos",
      "error", "skipped-disabled", "not-tested", "potential", "unknown", "exception-vulnerable-exploited", "exception-vulnerable-version",
      "exception-vulnerable-potential", "overridden-vulnerable-version", "not-vulnerable-superseded" };
   private static final byte UNKNOWN = 10;

   private VulnStatusUtils()
   {
   }

   /**
    * @return whether the flag is that of a vulnerable result not under an exception.
    */
   public static boolean isVulnerableClass(byte status)
   {
      return status == 2 || status == 3 || status == 9;
   }

   /**
    * @return the flag of the status written as its code (such as "ve"), name (such as
    * "vulnerable-exploited") or number; unknown (10) for anything else.
    */
   public static byte getStatusFlag(String status)
   {
      if (status == null)
         return UNKNOWN;
      String text = status.trim().toLowerCase();
      for (byte flag = 1; flag < CODES.length; flag++)
         if (text.equals(CODES[flag]) || text.equals(NAMES[flag]))
            return flag;
      try
      {
         int flag = Integer.parseInt(text);
         return flag > 0 && flag < CODES.length ? (byte) flag : UNKNOWN;
      }
      catch (NumberFormatException e)
      {
         return UNKNOWN;
      }
   }

   /**
    * @return whether a result that is not vulnerable is kept: only those that found the asset not
    * vulnerable are, not skipped or failed tests.
    */
   public static boolean shouldStore(AssessmentResultStatus status)
   {
      return status != null && status.name().startsWith("NOT_VULNERABLE");
   }
}
