package com.belbeno.net.ssh;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads and writes the PEM files of SSH key pairs.
 */
public final class SSHUtils {

    private SSHUtils() {
    }

    /**
     * Reads an RSA or DSA key pair from a PEM private key: PKCS#8 ("PRIVATE KEY") or PKCS#1
     * ("RSA PRIVATE KEY"), the latter also encrypted by OpenSSL with AES-CBC or DES-EDE3-CBC.
     *
     * @param password the password of an encrypted key, else ignored
     * @throws IOException if the text holds no key that can be read
     */
    public static KeyPair readPEMKeyPair(Reader reader, String password) throws IOException {
        BufferedReader lines = new BufferedReader(reader);
        String type = null;
        Map<String, String> headers = new HashMap<>();
        StringBuilder body = new StringBuilder();
        for (String line = lines.readLine(); line != null; line = lines.readLine()) {
            line = line.trim();
            if (type == null) {
                if (line.startsWith("-----BEGIN ") && line.endsWith("-----")) {
                    type = line.substring(11, line.length() - 5);
                }
            } else if (line.startsWith("-----END ")) {
                break;
            } else if (line.contains(":")) {
                headers.put(line.substring(0, line.indexOf(':')).trim(), line.substring(line.indexOf(':') + 1).trim());
            } else {
                body.append(line);
            }
        }
        if (type == null) {
            throw new IOException("No PEM key found.");
        }
        byte[] der = Base64.getMimeDecoder().decode(body.toString());
        try {
            if (headers.containsKey("DEK-Info")) {
                der = decrypt(der, headers.get("DEK-Info"), password);
            }
            PrivateKey privateKey;
            switch (type) {
                case "PRIVATE KEY":
                    privateKey = readPKCS8(der);
                    break;
                case "RSA PRIVATE KEY":
                    List<BigInteger> values = readIntegerSequence(der);
                    privateKey = KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(values.get(1), values.get(2), values.get(3),
                        values.get(4), values.get(5), values.get(6), values.get(7), values.get(8)));
                    break;
                default:
                    throw new IOException("Unsupported PEM key type: " + type);
            }
            return new KeyPair(publicKeyOf(privateKey), privateKey);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new IOException("Could not read the PEM key: " + e.getMessage(), e);
        }
    }

    /**
     * Writes the private key of the pair as an unencrypted PKCS#8 PEM key.
     */
    public static void writePEMKeyPair(Writer writer, KeyPair keyPair) throws IOException {
        if (keyPair == null || keyPair.getPrivate() == null) {
            throw new IOException("No private key to write.");
        }
        writer.write("-----BEGIN PRIVATE KEY-----\n");
        writer.write(Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(keyPair.getPrivate().getEncoded()));
        writer.write("\n-----END PRIVATE KEY-----\n");
        writer.flush();
    }

    private static PrivateKey readPKCS8(byte[] der) throws GeneralSecurityException {
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(der);
        for (String algorithm : new String[] {"RSA", "DSA", "EC"}) {
            try {
                return KeyFactory.getInstance(algorithm).generatePrivate(spec);
            } catch (GeneralSecurityException e) {
                // try the next algorithm
            }
        }
        throw new GeneralSecurityException("Unknown key algorithm.");
    }

    private static PublicKey publicKeyOf(PrivateKey key) throws GeneralSecurityException {
        if (key instanceof RSAPrivateCrtKey) {
            RSAPrivateCrtKey rsa = (RSAPrivateCrtKey) key;
            return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(rsa.getModulus(), rsa.getPublicExponent()));
        }
        if (key instanceof DSAPrivateKey) {
            DSAPrivateKey dsa = (DSAPrivateKey) key;
            BigInteger p = dsa.getParams().getP();
            BigInteger g = dsa.getParams().getG();
            return KeyFactory.getInstance("DSA").generatePublic(new DSAPublicKeySpec(g.modPow(dsa.getX(), p), p, dsa.getParams().getQ(), g));
        }
        throw new GeneralSecurityException("Unsupported key algorithm: " + key.getAlgorithm());
    }

    /**
     * Decrypts a key that OpenSSL encrypted: the key is derived from the password and the first
     * eight bytes of the IV with MD5, as EVP_BytesToKey does.
     */
    private static byte[] decrypt(byte[] data, String dekInfo, String password) throws GeneralSecurityException {
        if (password == null) {
            throw new GeneralSecurityException("The key is encrypted and no password was given.");
        }
        String[] parts = dekInfo.split(",");
        String algorithm = parts[0].trim().toUpperCase();
        byte[] iv = HexFormat.of().parseHex(parts[1].trim());
        int keyLength;
        String cipher;
        String keyAlgorithm;
        if (algorithm.startsWith("AES-")) {
            keyLength = Integer.parseInt(algorithm.substring(4, algorithm.indexOf('-', 4))) / 8;
            cipher = "AES/CBC/PKCS5Padding";
            keyAlgorithm = "AES";
        } else if (algorithm.equals("DES-EDE3-CBC")) {
            keyLength = 24;
            cipher = "DESede/CBC/PKCS5Padding";
            keyAlgorithm = "DESede";
        } else {
            throw new GeneralSecurityException("Unsupported PEM encryption: " + algorithm);
        }
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte[] key = new byte[keyLength];
        byte[] previous = new byte[0];
        for (int filled = 0; filled < keyLength;) {
            md5.update(previous);
            md5.update(password.getBytes(StandardCharsets.UTF_8));
            md5.update(iv, 0, 8);
            previous = md5.digest();
            int count = Math.min(previous.length, keyLength - filled);
            System.arraycopy(previous, 0, key, filled, count);
            filled += count;
        }
        Cipher decryptor = Cipher.getInstance(cipher);
        decryptor.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, keyAlgorithm), new IvParameterSpec(iv));
        return decryptor.doFinal(data);
    }

    /**
     * @return the integers of a DER sequence of integers
     */
    private static List<BigInteger> readIntegerSequence(byte[] der) throws GeneralSecurityException {
        int[] position = {0};
        if ((der[position[0]++] & 0xff) != 0x30) {
            throw new GeneralSecurityException("Not a DER sequence.");
        }
        int end = readLength(der, position) + position[0];
        List<BigInteger> values = new ArrayList<>();
        while (position[0] < end) {
            if ((der[position[0]++] & 0xff) != 0x02) {
                throw new GeneralSecurityException("Not a DER integer.");
            }
            int length = readLength(der, position);
            values.add(new BigInteger(Arrays.copyOfRange(der, position[0], position[0] + length)));
            position[0] += length;
        }
        if (values.size() < 9) {
            throw new GeneralSecurityException("Not an RSA private key.");
        }
        return values;
    }

    private static int readLength(byte[] der, int[] position) {
        int first = der[position[0]++] & 0xff;
        if (first < 0x80) {
            return first;
        }
        int length = 0;
        for (int i = 0; i < (first & 0x7f); i++) {
            length = (length << 8) | (der[position[0]++] & 0xff);
        }
        return length;
    }
}
