package com.belbeno.credential.cert;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * Helpers for X.509 certificates.
 */
public final class X509Utils
{
   private X509Utils()
   {
   }

   /**
    * @return the SHA-1 thumbprint of the certificate, as upper case hex bytes separated by colons.
    */
   public static String getThumbprint(X509Certificate certificate) throws CertificateEncodingException, NoSuchAlgorithmException
   {
      byte[] digest = MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded());
      StringBuilder thumbprint = new StringBuilder();
      for (byte b : digest)
         thumbprint.append(thumbprint.length() == 0 ? "" : ":").append(String.format("%02X", b));
      return thumbprint.toString();
   }
}
