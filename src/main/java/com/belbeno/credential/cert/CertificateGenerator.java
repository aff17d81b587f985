package com.belbeno.credential.cert;

import com.belbeno.credential.CryptoModes;
import com.belbeno.credential.CryptoModes.Mode;
import com.belbeno.util.BufferUtils;
import com.belbeno.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Base64;

/**
 * Turns certificates into text and back. The text is that of the scan engines' certificates in
 * the database, as the first-time configuration writes the local engine's: the hexadecimal of the
 * type's length (2 bytes), the type, the encoding's length (2 bytes) and the DER encoding. A
 * base 64 DER encoding or a PEM block is read as well.
 */
public final class CertificateGenerator
{
   private CertificateGenerator()
   {
   }

   public static String fromCertificate(Certificate certificate) throws CertificateEncodingException
   {
      byte[] type = certificate.getType().getBytes(StandardCharsets.US_ASCII);
      byte[] encoded = certificate.getEncoded();
      byte[] data = new byte[4 + type.length + encoded.length];
      BufferUtils.setShort(data, 0, (short) type.length);
      System.arraycopy(type, 0, data, 2, type.length);
      BufferUtils.setShort(data, 2 + type.length, (short) encoded.length);
      System.arraycopy(encoded, 0, data, 4 + type.length, encoded.length);
      return StringUtils.toHexString(data);
   }

   /**
    * @param text the text of {@link #fromCertificate}, the base 64 of the DER encoding, or a PEM
    *           block.
    * @throws IOException if the text is none of these.
    */
   public static Certificate toCertificate(String text, Mode mode) throws IOException, CertificateException
   {
      String type = "X.509";
      byte[] encoded;
      try
      {
         String trimmed = text.trim();
         if (trimmed.matches("([0-9a-fA-F]{2})+"))
         {
            ByteBuffer data = ByteBuffer.wrap(StringUtils.toHexBytes(trimmed));
            byte[] typeBytes = new byte[data.getShort()];
            data.get(typeBytes);
            type = new String(typeBytes, StandardCharsets.US_ASCII);
            encoded = new byte[data.getShort() & 0xFFFF];
            data.get(encoded);
         }
         else
         {
            encoded = Base64.getDecoder().decode(trimmed.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", ""));
         }
      }
      catch (RuntimeException e)
      {
         throw new IOException("The certificate text is neither the console's nor base 64.", e);
      }
      CertificateFactory factory = mode == Mode.FIPS_140_2 ? CertificateFactory.getInstance(type, CryptoModes.getFIPSJCEProvider())
         : CertificateFactory.getInstance(type);
      return factory.generateCertificate(new ByteArrayInputStream(encoded));
   }
}
