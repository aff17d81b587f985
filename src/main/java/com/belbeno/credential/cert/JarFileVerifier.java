package com.belbeno.credential.cert;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Checks that every file of a jar is signed, with a signature that verifies, by a key of one of
 * the fingerprints given. The fingerprint of a key is the first eight bytes of the SHA-256 digest
 * of its encoded form, as a long.
 */
public class JarFileVerifier
{
   private final Set<Long> m_fingerprints;

   public JarFileVerifier(Long fingerprint)
   {
      this(Collections.singleton(fingerprint));
   }

   public JarFileVerifier(Set<Long> fingerprints)
   {
      m_fingerprints = new HashSet<>(fingerprints);
   }

   /**
    * @throws InvalidCertificateException if a file is not signed, its signature does not verify,
    * or no signer has a known fingerprint.
    */
   public void verifyAllFilesInJar(File jar) throws InvalidCertificateException, IOException
   {
      try (JarFile jarFile = new JarFile(jar, true))
      {
         verifyAllFilesInJar(jarFile);
      }
   }

   /**
    * @param jarFile a jar opened to be verified.
    * @see #verifyAllFilesInJar(File)
    */
   public void verifyAllFilesInJar(JarFile jarFile) throws InvalidCertificateException, IOException
   {
      {
         byte[] buffer = new byte[8192];
         for (Enumeration<JarEntry> entries = jarFile.entries(); entries.hasMoreElements();)
         {
            JarEntry entry = entries.nextElement();
            if (entry.isDirectory() || entry.getName().toUpperCase().startsWith("META-INF/"))
               continue;
            try (InputStream in = jarFile.getInputStream(entry))
            {
               // Reading the whole entry verifies its digest against the signature.
               while (in.read(buffer) >= 0)
                  ;
            }
            catch (SecurityException e)
            {
               throw new InvalidCertificateException("The signature of " + entry.getName() + " does not verify.", e);
            }
            if (!isSignedByKnownKey(entry.getCertificates()))
               throw new InvalidCertificateException(entry.getName() + " in " + jarFile.getName() + " is not signed by a trusted key.");
         }
      }
   }

   private boolean isSignedByKnownKey(Certificate[] certificates) throws InvalidCertificateException
   {
      if (certificates == null)
         return false;
      for (Certificate certificate : certificates)
         if (m_fingerprints.contains(getFingerprint(certificate)))
            return true;
      return false;
   }

   private static long getFingerprint(Certificate certificate) throws InvalidCertificateException
   {
      try
      {
         return ByteBuffer.wrap(MessageDigest.getInstance("SHA-256").digest(certificate.getPublicKey().getEncoded())).getLong();
      }
      catch (NoSuchAlgorithmException e)
      {
         throw new InvalidCertificateException("Could not compute a key fingerprint.", e);
      }
   }
}
