package com.belbeno.fingerprint;

/**
 * Helpers for fingerprints.
 */
public final class FingerprintUtils
{
   private FingerprintUtils()
   {
   }

   /**
    * @return null for a null, empty or "unknown" (in any case) part of a fingerprint, else the part.
    */
   public static String unknownFingerprintToNull(String value)
   {
      return value == null || value.trim().isEmpty() || "unknown".equalsIgnoreCase(value.trim()) ? null : value;
   }
}
