package com.belbeno.credential;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;

/**
 * Hands out the cryptographic primitives of a crypto mode. In the standard mode they come from
 * any installed JCE provider; in the FIPS 140-2 mode from the FIPS JCE provider alone.
 */
public final class CryptoModes
{
   /** The crypto modes. */
   public enum Mode
   {
      STANDARD,
      FIPS_140_2
   }

   /** The system property that names the FIPS JCE provider; by default the first installed. */
   public static final String FIPS_PROVIDER_PROPERTY = "com.belbeno.fips.provider";

   private CryptoModes()
   {
   }

   /**
    * @return the JCE provider used in the FIPS 140-2 mode.
    */
   public static Provider getFIPSJCEProvider()
   {
      String name = System.getProperty(FIPS_PROVIDER_PROPERTY);
      Provider provider = name == null ? null : Security.getProvider(name);
      return provider != null ? provider : Security.getProviders()[0];
   }

   public static SecureRandom createSecureRandom(Mode mode)
   {
      if (mode == Mode.FIPS_140_2)
      {
         try
         {
            return SecureRandom.getInstance("DRBG", getFIPSJCEProvider());
         }
         catch (NoSuchAlgorithmException e)
         {
            throw new IllegalStateException("The FIPS JCE provider does not offer DRBG", e);
         }
      }
      return new SecureRandom();
   }

   public static Cipher getCipher(String transformation, Mode mode) throws GeneralSecurityException
   {
      return mode == Mode.FIPS_140_2 ? Cipher.getInstance(transformation, getFIPSJCEProvider()) : Cipher.getInstance(transformation);
   }

   public static KeyGenerator getKeyGenerator(String algorithm, Mode mode) throws GeneralSecurityException
   {
      return mode == Mode.FIPS_140_2 ? KeyGenerator.getInstance(algorithm, getFIPSJCEProvider()) : KeyGenerator.getInstance(algorithm);
   }

   public static SecretKeyFactory getSecretKeyFactory(String algorithm, Mode mode) throws GeneralSecurityException
   {
      return mode == Mode.FIPS_140_2 ? SecretKeyFactory.getInstance(algorithm, getFIPSJCEProvider()) : SecretKeyFactory.getInstance(algorithm);
   }

   public static Mac getMac(String algorithm, Mode mode) throws GeneralSecurityException
   {
      return mode == Mode.FIPS_140_2 ? Mac.getInstance(algorithm, getFIPSJCEProvider()) : Mac.getInstance(algorithm);
   }

   public static MessageDigest getMessageDigest(String algorithm, Mode mode) throws NoSuchAlgorithmException
   {
      return mode == Mode.FIPS_140_2 ? MessageDigest.getInstance(algorithm, getFIPSJCEProvider()) : MessageDigest.getInstance(algorithm);
   }
}
