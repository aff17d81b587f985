package com.belbeno.credential.cert;

import com.belbeno.credential.CryptoModes;
import com.belbeno.credential.CryptoModes.Mode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

/**
 * A key store file with the private keys and certificates of the console. One manager is kept per
 * file. Changes reach the file on {@link #flush()}.
 */
public class KeyStoreManager
{
   /** The signature algorithm of new certificates, unless another is asked for. */
   public static final String DEFAULT_SIGNATURE_ALGORITHM_OID = "1.2.840.113549.1.1.11";

   private static final Map<File, KeyStoreManager> ms_managers = new ConcurrentHashMap<>();
   private static final Pattern ATTRIBUTE_START = Pattern.compile("\\s*[A-Za-z][A-Za-z0-9.]*\\s*=.*", Pattern.DOTALL);

   private final File m_file;
   private final char[] m_password;
   private final boolean m_readOnly;
   private final KeyStore m_keyStore;

   private KeyStoreManager(boolean readOnly, File file, char[] password) throws IOException, GeneralSecurityException
   {
      m_readOnly = readOnly;
      m_file = file;
      m_password = password.clone();
      if (file.exists())
         m_keyStore = KeyStore.getInstance(file, m_password);
      else
      {
         m_keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
         m_keyStore.load(null, m_password);
      }
   }

   /**
    * @return the manager of the key store file, which is made empty if it does not exist yet.
    */
   public static KeyStoreManager getInstance(boolean readOnly, File file, char[] password) throws IOException, KeyStoreException,
      NoSuchAlgorithmException, CertificateException
   {
      File key = file.getAbsoluteFile();
      KeyStoreManager manager = ms_managers.get(key);
      if (manager == null || manager.m_readOnly && !readOnly)
      {
         try
         {
            manager = new KeyStoreManager(readOnly, key, password);
         }
         catch (KeyStoreException | NoSuchAlgorithmException | CertificateException e)
         {
            throw e;
         }
         catch (GeneralSecurityException e)
         {
            throw new KeyStoreException(e);
         }
         ms_managers.put(key, manager);
      }
      return manager;
   }

   /**
    * Forgets the manager of the file, so that the next {@link #getInstance} reads it again.
    */
   public static void removeKeyStoreManager(File file)
   {
      ms_managers.remove(file.getAbsoluteFile());
   }

   /**
    * @return the distinguished name in the form of RFC 2253 (with commas between its parts, which
    * may be separated by commas, semicolons or slashes).
    */
   public static String getFixedUpCertName(String name)
   {
      try
      {
         return new X500Principal(name).getName(X500Principal.RFC2253);
      }
      catch (IllegalArgumentException e)
      {
         // Parts separated by semicolons or slashes, or values with unescaped specials.
      }
      char separator = ',';
      for (char candidate : new char[] { ';', '/', ',' })
      {
         if (splitName(name, candidate).size() > 1)
         {
            separator = candidate;
            break;
         }
      }
      StringBuilder fixed = new StringBuilder();
      for (String part : splitName(name, separator))
      {
         int equals = part.indexOf('=');
         String value = part.substring(equals + 1).trim();
         if (fixed.length() > 0)
            fixed.append(',');
         fixed.append(part.substring(0, equals).trim()).append('=').append(value.replaceAll("([,+\"\\\\<>;])", "\\\\$1"));
      }
      return new X500Principal(fixed.toString()).getName(X500Principal.RFC2253);
   }

   public static String getFixedUpCertName(Principal name)
   {
      return name instanceof X500Principal ? ((X500Principal) name).getName(X500Principal.RFC2253) : getFixedUpCertName(name.getName());
   }

   private static List<String> splitName(String name, char separator)
   {
      List<String> parts = new ArrayList<>();
      int start = 0;
      for (int index = 0; index < name.length(); index++)
      {
         if (name.charAt(index) == separator && index > 0 && name.charAt(index - 1) != '\\' && ATTRIBUTE_START.matcher(name.substring(index + 1)).matches())
         {
            parts.add(name.substring(start, index));
            start = index + 1;
         }
      }
      parts.add(name.substring(start));
      return parts;
   }

   /**
    * @return the date the number of years from now.
    */
   public static Date getDateYearsHence(int years)
   {
      Calendar date = Calendar.getInstance();
      date.add(Calendar.YEAR, years);
      return date.getTime();
   }

   public Iterator<String> getPrivateKeyAliases() throws KeyStoreException
   {
      List<String> aliases = new ArrayList<>();
      for (String alias : Collections.list(m_keyStore.aliases()))
         if (m_keyStore.isKeyEntry(alias))
            aliases.add(alias);
      return aliases.iterator();
   }

   public PrivateKey getPrivateKey(String alias) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
   {
      Key key = m_keyStore.getKey(alias, m_password);
      if (!(key instanceof PrivateKey))
         throw new KeyStoreException("No private key under " + alias);
      return (PrivateKey) key;
   }

   public Certificate getCertificate(String alias) throws KeyStoreException
   {
      return m_keyStore.getCertificate(alias);
   }

   public Certificate[] getCertificateChain(String alias) throws KeyStoreException
   {
      return m_keyStore.getCertificateChain(alias);
   }

   /**
    * Makes an RSA key pair and a certificate for it, signed with SHA-256 and RSA, and keeps them.
    *
    * @see #createCertificate(String, String, String[], int, String, Date, String, Mode)
    */
   public Certificate createCertificate(String signerAlias, String subjectDN, String[] subjectAltNames, int keySize, Date notAfter, String alias,
      Mode mode) throws IOException, CertificateException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, SignatureException,
      UnrecoverableKeyException
   {
      return createCertificate(signerAlias, subjectDN, subjectAltNames, keySize, DEFAULT_SIGNATURE_ALGORITHM_OID, notAfter, alias, mode);
   }

   /**
    * Makes an RSA key pair and an X.509 certificate for it, valid from now until the given date,
    * and keeps them under the alias (the subject's distinguished name if none is given). The
    * certificate is signed by the key of the signer alias, or by its own key if none is given.
    *
    * @param subjectAltNames not supported; must be null or empty.
    * @param signatureAlgorithmOID an RSA signature algorithm, such as 1.2.840.113549.1.1.11 for
    *                              SHA-256 with RSA.
    */
   public Certificate createCertificate(String signerAlias, String subjectDN, String[] subjectAltNames, int keySize, String signatureAlgorithmOID,
      Date notAfter, String alias, Mode mode) throws IOException, CertificateException, InvalidKeyException, KeyStoreException,
      NoSuchAlgorithmException, SignatureException, UnrecoverableKeyException
   {
      if (subjectAltNames != null && subjectAltNames.length > 0)
         throw new IllegalArgumentException("Subject alternative names are not supported.");
      if (m_readOnly)
         throw new KeyStoreException("The key store " + m_file + " is read only.");
      KeyPairGenerator generator = mode == Mode.FIPS_140_2 ? KeyPairGenerator.getInstance("RSA", CryptoModes.getFIPSJCEProvider())
         : KeyPairGenerator.getInstance("RSA");
      generator.initialize(keySize, CryptoModes.createSecureRandom(mode));
      KeyPair keyPair = generator.generateKeyPair();
      X500Principal subject = new X500Principal(getFixedUpCertName(subjectDN));
      X500Principal issuer = subject;
      PrivateKey signingKey = keyPair.getPrivate();
      List<Certificate> chain = new ArrayList<>();
      if (signerAlias != null)
      {
         issuer = ((X509Certificate) getCertificate(signerAlias)).getSubjectX500Principal();
         signingKey = getPrivateKey(signerAlias);
         chain.addAll(Arrays.asList(getCertificateChain(signerAlias)));
      }
      byte[] signatureAlgorithm = Der.sequence(Der.oid(signatureAlgorithmOID), Der.NULL);
      byte[] tbs = Der.sequence(Der.explicit(0, Der.integer(BigInteger.valueOf(2))),
         Der.integer(new BigInteger(64, CryptoModes.createSecureRandom(mode)).add(BigInteger.ONE)), signatureAlgorithm, issuer.getEncoded(),
         Der.sequence(Der.time(new Date()), Der.time(notAfter)), subject.getEncoded(), keyPair.getPublic().getEncoded());
      Signature signature = Signature.getInstance(signatureAlgorithmOID);
      signature.initSign(signingKey);
      signature.update(tbs);
      byte[] encoded = Der.sequence(tbs, signatureAlgorithm, Der.bitString(signature.sign()));
      Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(encoded));
      chain.add(0, certificate);
      m_keyStore.setKeyEntry(alias != null ? alias : subject.getName(X500Principal.RFC2253), keyPair.getPrivate(), m_password,
         chain.toArray(new Certificate[0]));
      return certificate;
   }

   /**
    * Replaces the certificate chain of the key under the alias.
    */
   public void replaceKeyCertificate(String alias, Certificate[] chain) throws KeyStoreException, NoSuchAlgorithmException
   {
      PrivateKey key;
      try
      {
         key = getPrivateKey(alias);
      }
      catch (UnrecoverableKeyException e)
      {
         throw new KeyStoreException(e);
      }
      m_keyStore.setKeyEntry(alias, key, m_password, chain);
   }

   /**
    * Writes the key store to its file.
    */
   public synchronized void flush() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException
   {
      if (m_readOnly)
         throw new KeyStoreException("The key store " + m_file + " is read only.");
      File parent = m_file.getParentFile();
      if (parent != null)
         parent.mkdirs();
      try (OutputStream out = new FileOutputStream(m_file))
      {
         m_keyStore.store(out, m_password);
      }
   }

   /**
    * @param trustKeyStore whether peers are trusted by the certificates of this key store, rather
    *                      than by those the Java runtime trusts.
    * @return a TLS context that authenticates with the key under the alias, or null if the key
    *         store has no private key or certificate under it.
    * @throws IllegalStateException if the context cannot be made.
    */
   public SSLContext getSSLContext(String alias, boolean trustKeyStore)
   {
      try
      {
         Certificate[] chain = getCertificateChain(alias);
         if (chain == null || !m_keyStore.isKeyEntry(alias))
            return null;
         KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
         keys.load(null, m_password);
         keys.setKeyEntry(alias, getPrivateKey(alias), m_password, chain);
         KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
         keyManagers.init(keys, m_password);
         TrustManager[] trustManagers = null;
         if (trustKeyStore)
         {
            TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustFactory.init(m_keyStore);
            trustManagers = trustFactory.getTrustManagers();
         }
         SSLContext context = SSLContext.getInstance("TLS");
         context.init(keyManagers.getKeyManagers(), trustManagers, null);
         return context;
      }
      catch (GeneralSecurityException | IOException e)
      {
         throw new IllegalStateException("Cannot make the TLS context of " + alias + ".", e);
      }
   }

   /**
    * Checks that the chain leads to a certificate of one of the trusted key stores.
    */
   public PKIXCertPathValidatorResult validateCertificateChain(X509Certificate[] chain, List<File> trustedKeyStores) throws KeyStoreException,
      InvalidAlgorithmParameterException, CertificateException, NoSuchAlgorithmException, CertPathValidatorException, IOException
   {
      Set<TrustAnchor> anchors = new HashSet<>();
      for (File file : trustedKeyStores)
      {
         if (!file.isFile())
            continue;
         KeyStore store;
         try (InputStream in = new FileInputStream(file))
         {
            store = KeyStore.getInstance(KeyStore.getDefaultType());
            store.load(in, null);
         }
         for (String alias : Collections.list(store.aliases()))
         {
            Certificate certificate = store.getCertificate(alias);
            if (certificate instanceof X509Certificate)
               anchors.add(new TrustAnchor((X509Certificate) certificate, null));
         }
      }
      PKIXParameters parameters = new PKIXParameters(anchors);
      parameters.setRevocationEnabled(false);
      return (PKIXCertPathValidatorResult) CertPathValidator.getInstance("PKIX")
         .validate(CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(chain)), parameters);
   }

   /**
    * The few DER encodings that a certificate needs.
    */
   private static final class Der
   {
      static final byte[] NULL = { 0x05, 0x00 };

      static byte[] tag(int tag, byte[]... contents)
      {
         ByteArrayOutputStream body = new ByteArrayOutputStream();
         for (byte[] content : contents)
            body.write(content, 0, content.length);
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         out.write(tag);
         int length = body.size();
         if (length < 0x80)
            out.write(length);
         else
         {
            byte[] bytes = BigInteger.valueOf(length).toByteArray();
            int start = bytes[0] == 0 ? 1 : 0;
            out.write(0x80 | (bytes.length - start));
            out.write(bytes, start, bytes.length - start);
         }
         byte[] content = body.toByteArray();
         out.write(content, 0, content.length);
         return out.toByteArray();
      }

      static byte[] sequence(byte[]... contents)
      {
         return tag(0x30, contents);
      }

      static byte[] explicit(int number, byte[] content)
      {
         return tag(0xA0 | number, content);
      }

      static byte[] integer(BigInteger value)
      {
         return tag(0x02, value.toByteArray());
      }

      static byte[] bitString(byte[] bits)
      {
         return tag(0x03, new byte[] { 0 }, bits);
      }

      static byte[] oid(String oid)
      {
         String[] arcs = oid.split("\\.");
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         out.write(Integer.parseInt(arcs[0]) * 40 + Integer.parseInt(arcs[1]));
         for (int index = 2; index < arcs.length; index++)
         {
            long arc = Long.parseLong(arcs[index]);
            byte[] groups = new byte[10];
            int count = 0;
            do
            {
               groups[count++] = (byte) (arc & 0x7F);
               arc >>>= 7;
            }
            while (arc != 0);
            for (int group = count - 1; group >= 0; group--)
               out.write(groups[group] | (group > 0 ? 0x80 : 0));
         }
         return tag(0x06, out.toByteArray());
      }

      static byte[] time(Date date)
      {
         Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
         calendar.setTime(date);
         boolean utc = calendar.get(Calendar.YEAR) < 2050;
         SimpleDateFormat format = new SimpleDateFormat(utc ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'");
         format.setTimeZone(TimeZone.getTimeZone("UTC"));
         return tag(utc ? 0x17 : 0x18, format.format(date).getBytes(java.nio.charset.StandardCharsets.US_ASCII));
      }
   }
}
