package com.belbeno.content;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Helpers for the signatures of S/MIME content.
 */
public final class SMimeContentSignature
{
   private static final Map<String, String> OIDS = new HashMap<>();

   static
   {
      OIDS.put("SHA1WITHRSA", "1.2.840.113549.1.1.5");
      OIDS.put("SHA256WITHRSA", "1.2.840.113549.1.1.11");
      OIDS.put("SHA384WITHRSA", "1.2.840.113549.1.1.12");
      OIDS.put("SHA512WITHRSA", "1.2.840.113549.1.1.13");
   }

   private SMimeContentSignature()
   {
   }

   /**
    * @param algorithm a Java signature algorithm name, such as SHA256withRSA, or a digest name,
    *                  such as SHA-256 (with RSA assumed).
    * @return the OID of the RSA signature algorithm.
    * @throws IllegalArgumentException for an algorithm that is not known.
    */
   public static String javaSignatureAlgorithmToOid(String algorithm)
   {
      String name = algorithm.toUpperCase(Locale.ENGLISH).replace("-", "");
      String oid = OIDS.get(name.endsWith("WITHRSA") ? name : name + "WITHRSA");
      if (oid == null)
         throw new IllegalArgumentException("Unknown signature algorithm: " + algorithm);
      return oid;
   }
}
