package com.belbeno.credential.cert;

import com.belbeno.credential.CryptoModes;
import com.belbeno.credential.CryptoModes.Mode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Base64;

/**
 * Turns certificates into text and back: the base 64 of their DER encoding.
 */
public final class CertificateGenerator
{
   private CertificateGenerator()
   {
   }

   public static String fromCertificate(Certificate certificate) throws CertificateEncodingException
   {
      return Base64.getEncoder().encodeToString(certificate.getEncoded());
   }

   /**
    * @param text the base 64 of the DER encoding, or a PEM block.
    * @throws IOException if the text is not base 64.
    */
   public static Certificate toCertificate(String text, Mode mode) throws IOException, CertificateException
   {
      String base64 = text.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
      byte[] encoded;
      try
      {
         encoded = Base64.getDecoder().decode(base64);
      }
      catch (IllegalArgumentException e)
      {
         throw new IOException("The certificate text is not base 64.", e);
      }
      CertificateFactory factory = mode == Mode.FIPS_140_2 ? CertificateFactory.getInstance("X.509", CryptoModes.getFIPSJCEProvider())
         : CertificateFactory.getInstance("X.509");
      return factory.generateCertificate(new ByteArrayInputStream(encoded));
   }
}
