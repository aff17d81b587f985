/*
 * Keeps a username, password and realm encrypted so that any of several RSA certificate holders
 * can recover them. A fresh 168-bit DESede key and 8-byte IV encrypt each value in CBC mode, after
 * the value is zero-padded to a fixed 100 bytes. That key and IV are then wrapped once per
 * certificate by raw RSA over a PKCS#1 v1.5 type-2 block, and each wrapped copy is stored beside
 * an identifier built from the certificate's serial number and issuer. decrypt finds the wrapped
 * key whose identifier matches the given certificate, unwraps it with the private key and decrypts
 * the three values; the blob methods and the hex constructor carry the same data as hex strings.
 */
package com.belbeno.nexpose.datastore;

import com.belbeno.auth.UserCredentials;
import com.belbeno.credential.CryptoModes;
import com.belbeno.credential.CryptoModes.Mode;
import com.belbeno.credential.FIPSMode;
import com.belbeno.credential.cert.KeyStoreManager;
import com.belbeno.util.StringUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EncryptedUserCredentials {

  /**
   * The username, password, and realm are each limited to a maximum length of
   * <code>PASSWORD_MAX_LENGTH</code> bytes once UTF-8 encoded.
   */
  private static final int PASSWORD_MAX_LENGTH = 100;

  /**
   * When built by the encrypting constructors each of the three ciphertexts is 104 bytes: the
   * 100-byte padded value gains 4 bytes of PKCS#5 padding to reach a multiple of the 8-byte block.
   */
  private byte[] m_cryptedUsername;
  private byte[] m_cryptedPassword;
  private byte[] m_cryptedRealm;
  /**
   * Parallel to m_cryptKeys: the identifier at index n names the certificate whose public key
   * wrapped m_cryptKeys[n].
   */
  private String[] m_cryptKeyIDs;
  private byte[][] m_cryptKeys;

  /**
   * Leaves every field null.
   */
  protected EncryptedUserCredentials() {
  }

  /**
   * Create a set of encrypted credentials using the public key of the
   * given {@link Certificate}.
   * <p>
   * This implementation uses the 168-bit variant of the DESede cipher with
   * a PKCS#5 padding and CBC mode.  The key used to instantiate the Cipher
   * and encrypt the String parameters is padded with a randomly generated
   * block of data and encrypted with the RSA public key of the certificate.
   * The same certificate and its private key must be passed to
   * {@link #decrypt} in order to decrypt the data.
   */
  public EncryptedUserCredentials(
    UserCredentials  user,
    Certificate      certificate
    )
    throws GeneralSecurityException
  {
    this(user, new Certificate[] { certificate });
  }

  /**
   * Create a set of encrypted credentials using the public keys of a set of
   * {@link Certificate} objects.
   * <p>
   * This implementation uses the 168-bit variant of the DESede cipher with
   * a PKCS#5 padding and CBC mode.  The key used to instantiate the Cipher
   * and encrypt the String parameters is padded with a randomly generated
   * block of data and encrypted separately with the RSA public key of each
   * certificate.  Any one of the certificates, together with its private
   * key, can be passed to {@link #decrypt} in order to decrypt the data.
   */
  public EncryptedUserCredentials(
    UserCredentials  user,
    Certificate      certificates[]
    )
    throws GeneralSecurityException
  {
    // With no certificate there would be no way to recover the key, so this is rejected before any
    // encryption work.
    if ((certificates == null) || (certificates.length == 0))
    {
      throw new IllegalArgumentException("No certificates specified");
    }

    // Eight bytes matches the DESede block size, which CBC mode requires for its IV.
    final byte[] iv = new byte[8];

    final Mode fipsMode = FIPSMode.getCryptoMode();
    final SecureRandom srand = CryptoModes.createSecureRandom(fipsMode);
    srand.nextBytes(iv);

    final IvParameterSpec iv_params = new IvParameterSpec(iv);

    final KeyGenerator keyGen = CryptoModes.getKeyGenerator("DESede", fipsMode);
    final Cipher cipher = CryptoModes.getCipher("DESede/CBC/PKCS5Padding", fipsMode);

    keyGen.init(168, srand);
    SecretKey  key         = keyGen.generateKey();
    Certificate certificate;
    PublicKey  publickey;
    byte           clearPass[] = new byte[PASSWORD_MAX_LENGTH];

    // The cipher is initialised once and used for all three values; each doFinal resets it to this
    // initial state, so every value starts from the same IV, and decrypt reuses one cipher the
    // same way.
    cipher.init(Cipher.ENCRYPT_MODE, key, iv_params, srand);

    // clearPass is shared scratch space; crypt zero-fills it first, so a short realm never carries
    // the tail of a longer password.
    m_cryptedUsername = crypt(clearPass, cipher, user.getUserId());

    m_cryptedPassword = crypt(clearPass, cipher, user.getPassword());

    m_cryptedRealm = crypt(clearPass, cipher, user.getAuthenticationRealm());

    m_cryptKeyIDs = new String[certificates.length];

    m_cryptKeys = new byte[certificates.length][];

    // A null entry throws only after the values are encrypted and earlier entries wrapped, but the
    // constructor then fails, so no partly built object is returned.
    for (int cn = 0; cn < certificates.length; cn++) {
      certificate = certificates[cn];
      if (certificate == null) {
        throw new IllegalArgumentException("Null certificate specified");
      }

      m_cryptKeyIDs[cn] = getCertificateIdentifier(certificate);

      publickey = certificate.getPublicKey();

      // Every certificate wraps the same IV and key, so any one of them unlocks all three values.
      m_cryptKeys[cn] = encryptKey(iv, key, publickey);
    }
  }

  private byte[] crypt(
    byte    clearBuf[],
    Cipher  cipher,
    String  data
    )
    throws GeneralSecurityException
  {
    // The zeros also mark where the text ends for decrypt; a null value leaves the buffer all
    // zero, so it comes back as an empty string, not null.
    Arrays.fill(clearBuf, (byte)0);

    if (data != null) {
      try {
        // getBytes with a charset name can throw UnsupportedEncodingException, which is an
        // IOException, hence the catch below.
        byte  temp[] = data.getBytes("UTF8");

        // The limit counts encoded bytes, not characters: 40 characters that each take three UTF-8
        // bytes make 120 bytes and are refused.
        if (temp.length > clearBuf.length) {
          throw new RuntimeException(
            "Maximum length exceeded (" + clearBuf.length + ")"
            );
        }

        System.arraycopy(temp, 0, clearBuf, 0, temp.length);
      }
      catch (IOException ex) {
        throw new RuntimeException(ex.toString());
      }
    }

    return cipher.doFinal(clearBuf);
  }

  /**
   * Rebuild the encrypted credentials from hex blobs such as those returned
   * by {@link #toKeyBlob}, {@link #toUsernameBlob}, {@link #toPasswordBlob}
   * and {@link #toRealmBlob}.
   */
  public EncryptedUserCredentials(
    Certificate  certificate,
    String       keyBlob,
    String       username,
    String       password,
    String       realm
    )
  {
    // No decryption happens here; the hex is only turned back into bytes, so a wrong key blob
    // shows up later, in decrypt.
    m_cryptedUsername = StringUtils.toHexBytes(username);
    m_cryptedPassword = StringUtils.toHexBytes(password);
    m_cryptedRealm = StringUtils.toHexBytes(realm);

    m_cryptKeyIDs = new String[1];
    // Only one wrapped key is kept, filed under this certificate's identifier, so decrypt and
    // toKeyBlob match only a certificate with the same serial number and issuer.
    m_cryptKeyIDs[0] = getCertificateIdentifier(certificate);
    m_cryptKeys = new byte[1][];
    m_cryptKeys[0] = StringUtils.toHexBytes(keyBlob);
  }

  public String toKeyBlob(
    Certificate  certificate
    )
  {
    String  certID = getCertificateIdentifier(certificate);

    // Matches by identifier, not by certificate object; unlike decrypt, an unmatched certificate
    // throws instead of yielding null.
    for (int cn = 0; cn < m_cryptKeyIDs.length; cn++) {
      if (!certID.equals(m_cryptKeyIDs[cn])) {
        continue;
      }

      return StringUtils.toHexString(m_cryptKeys[cn]);
    }

    throw new RuntimeException("Not encrypted with specified certificate");
  }

  public String toUsernameBlob() {
    return StringUtils.toHexString(m_cryptedUsername);
  }

  public String toPasswordBlob() {
    return StringUtils.toHexString(m_cryptedPassword);
  }

  public String toRealmBlob() {
    return StringUtils.toHexString(m_cryptedRealm);
  }

  /**
   * Internal crypt method used to encrypt the secret key used with the
   * DESede Cipher to decrypt the clear text sensitive data.  This method
   * is only functional for generic RSA key structures.
   */
  private byte[] encryptKey(
    byte       initVec[],
    SecretKey  key,
    PublicKey  publickey
    )
    throws GeneralSecurityException
  {
    if (!(publickey instanceof RSAPublicKey)) {
      throw new IllegalArgumentException("Only RSA keys are currently supported");
    }

    final RSAPublicKey pubkey = (RSAPublicKey)publickey;

    final Mode  fipsMode = FIPSMode.getCryptoMode();
    DESedeKeySpec  desKeySpec =
      ((DESedeKeySpec)CryptoModes.getSecretKeyFactory(
        "DESede",
        fipsMode
        )
        .getKeySpec(key, DESedeKeySpec.class));
    byte           keyData[] = desKeySpec.getKey();
    // The block to wrap is the 8-byte IV followed by the key bytes; with a 24-byte DESede key it
    // is 32 bytes long.
    byte           peerBuffer[] = new byte[8 + keyData.length];

    System.arraycopy(initVec, 0, peerBuffer, 0, 8);
    System.arraycopy(keyData, 0, peerBuffer, 8, keyData.length);
    Arrays.fill(keyData, (byte)0);

    BigInteger modulus = pubkey.getModulus();
    BigInteger exponent = pubkey.getPublicExponent();

    // Example: a 2048-bit modulus gives length 256, and with a 32-byte payload padSize is 256 - 32
    // - 3 = 221. The 3 covers the leading 0, the 2 and the 0 separator, so the modulus needs at
    // least 35 bytes.
    int  length = (modulus.bitLength() + 7) / 8;
    int  padSize = length - peerBuffer.length - 3;

    if (padSize < 0) {
      throw new RuntimeException("Public key modulus is too small");
    }

    byte  clearBuf[] = new byte[length];
    SecureRandom srand = CryptoModes.createSecureRandom(fipsMode);
    srand.nextBytes(clearBuf);

    // The leading zero keeps the block's value positive for BigInteger and below the modulus; the
    // 2 marks a PKCS#1 v1.5 encryption block, which decryptKey checks for.
    clearBuf[0] = 0;
    clearBuf[1] = 2;

    // The random padding must not contain zero bytes
    for (int cn = 0; cn < padSize; cn++) {
      while (clearBuf[cn + 2] == 0) {
        // nextInt(0xff) yields 0 to 254, so the loop draws again until the byte is nonzero; a zero
        // pad byte would be taken for the separator when decryptKey scans for it.
        clearBuf[cn + 2] = (byte)srand.nextInt(0xff);
      }
    }

    // With padSize 221 the separator sits at index 223 and the payload fills indices 224 to 255.
    clearBuf[padSize + 2] = 0;

    System.arraycopy(
      peerBuffer,
      0,
      clearBuf,
      padSize + 3,
      peerBuffer.length
      );

    BigInteger clearVal = new BigInteger(clearBuf);
    // Raw RSA: the block, read as a positive integer, is raised to the public exponent modulo the
    // modulus. toByteArray may give fewer bytes than the modulus or one extra leading zero, which
    // decryptKey absorbs by rebuilding the number with new BigInteger.
    BigInteger cryptVal = clearVal.modPow(exponent, modulus);
    byte           data[] = cryptVal.toByteArray();

    return data;
  }

  protected String getCertificateIdentifier(
    Certificate  certificate
    )
  {
    if (!(certificate instanceof X509Certificate)) {
      throw new IllegalArgumentException("Only X.509 certificates are currently supported");
    }

    X509Certificate  cert = (X509Certificate)certificate;
    // Example: serial number 255 becomes "ff", so the identifier begins "ff:" followed by the
    // issuer name passed through getFixedUpCertName.
    String              serialNo = cert.getSerialNumber().toString(16);
    String              issuerDN = KeyStoreManager.getFixedUpCertName(
      cert.getIssuerDN()
      );

    return serialNo + ":" + issuerDN;
  }

  /**
   * Decrypt the credentials as cleartext, given the certificate used for
   * encryption as well as the private key that corresponds to the public
   * key contained within the certificate.  The key used to encrypt the
   * credentials is located and decrypted and then used to decrypt the
   * remaining portions of the credentials.  Returns null if the credentials
   * were not encrypted with the given certificate.
   */
  public UserCredentials decrypt(
    Certificate  certificate,
    PrivateKey   privatekey
    )
    throws GeneralSecurityException
  {
    Cipher  cipher = null;
    String  certID = getCertificateIdentifier(certificate);

    // The first matching identifier wins; if none matches, cipher stays null and the method
    // returns null rather than throwing.
    for (int cn = 0; cn < m_cryptKeyIDs.length; cn++) {
      if (!certID.equals(m_cryptKeyIDs[cn])) {
        continue;
      }

      cipher = decryptKey(m_cryptKeys[cn], privatekey);

      break;
    }

    if (cipher == null) {
      return null;
    }

    // All three values go through the one cipher; doFinal resets it after each, mirroring how they
    // were encrypted.
    return new UserCredentials(
      decrypt(cipher, m_cryptedUsername),
      decrypt(cipher, m_cryptedPassword),
      decrypt(cipher, m_cryptedRealm)
      );
  }

  private String decrypt(
    Cipher  cipher,
    byte           cryptBuf[]
    )
    throws GeneralSecurityException
  {
    byte  clearBuf[] = cipher.doFinal(cryptBuf);

    try {
      int  length = 0;
      // The text ends at the first zero byte, where crypt's zero fill began; a value that itself
      // contained a zero byte comes back cut short there.
      while (length < clearBuf.length && clearBuf[length] != 0) {
        length++;
      }

      if (length == 0) {
        return "";
      }

      return new String(clearBuf, 0, length, StandardCharsets.UTF_8);
    }
    finally {
      // The plaintext buffer is wiped even when decoding fails.
      Arrays.fill(clearBuf, (byte)0);
    }
  }

  /**
   * Internal crypt method used to decrypt the secret key used with the
   * DESede Cipher to decrypt the clear text sensitive data.  This method
   * is only functional for generic RSA key structures.
   */
  private Cipher decryptKey(
    byte       keyBlob[],
    PrivateKey  privatekey
    )
    throws GeneralSecurityException
  {
    if (!(privatekey instanceof RSAPrivateKey)) {
      throw new IllegalArgumentException("Only RSA keys are currently supported");
    }

    RSAPrivateKey privkey = (RSAPrivateKey)privatekey;

    BigInteger  cryptVal = new BigInteger(keyBlob);
    BigInteger  modulus = privkey.getModulus();
    BigInteger  exponent = privkey.getPrivateExponent();
    BigInteger  clearVal = cryptVal.modPow(exponent, modulus);
    // toByteArray drops the block's leading zero byte, so the first byte read is the 2 marker.
    byte           clearBuf[] = clearVal.toByteArray();
    int            index = 0;

    if (clearBuf[index++] != 2) {
      throw new RuntimeException("Invalid encryption block");
    }

    // Skips the nonzero padding up to the zero separator; the following increment steps past that
    // separator onto the IV.
    while (clearBuf[index] != 0) {
      index++;
    }

    index++;

    byte  initVec[] = new byte[8];
    System.arraycopy(clearBuf, index, initVec, 0, initVec.length);
    index += initVec.length;

    // Everything after the IV becomes key material; DESedeKeySpec uses its first 24 bytes.
    byte  peerBuffer[] = new byte[clearBuf.length - index];
    System.arraycopy(clearBuf, index, peerBuffer, 0, peerBuffer.length);

    final Mode  fipsMode = FIPSMode.getCryptoMode();
    final SecretKeyFactory keyFactory = CryptoModes.getSecretKeyFactory("DESede", fipsMode);
    DESedeKeySpec keySpec = new DESedeKeySpec(peerBuffer);
    SecretKey key = keyFactory.generateSecret(keySpec);
    final Cipher cipher = CryptoModes.getCipher("DESede/CBC/PKCS5Padding", fipsMode);

    final SecureRandom srand = CryptoModes.createSecureRandom(fipsMode);

    IvParameterSpec  iv_params = new IvParameterSpec(initVec);

    // The cipher is returned ready to decrypt, with the recovered key and IV.
    cipher.init(Cipher.DECRYPT_MODE, key, iv_params, srand);

    return cipher;
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }

    if (!(obj instanceof EncryptedUserCredentials)) {
      return false;
    }

    // super is Object here, so this is reference equality: two instances holding identical blobs
    // are unequal, consistent with the identity hashCode above.
    return super.equals(obj);
  }
}
