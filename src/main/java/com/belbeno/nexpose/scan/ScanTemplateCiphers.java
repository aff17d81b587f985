/*
 * Hands out DESede ciphers in CFB8 mode with no padding, each built from a fixed key and parameter
 * pair looked up by license option name. A license manager is set once through init and is
 * consulted only for decrypt requests; encrypt ciphers are returned without any license check.
 * Both entry points first check that the option has an entry and that the key factory exists, then
 * build a new Cipher on every call.
 */
package com.belbeno.nexpose.scan;

import com.belbeno.lang.Pair;
import com.belbeno.nexpose.license.NexposeLicenseManager;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class ScanTemplateCiphers
{

	/**
	 * Stays null until init runs; while null, every decrypt request returns null.
	 */
	private static NexposeLicenseManager ms_licenseMgr;
	/**
	 * Null when the platform offers no DESede key factory, in which case checkCryptAccess throws
	 * for every request.
	 */
	private static final SecretKeyFactory ms_secretKeyFac;

	/**
	 * Option names must match exactly. The first element of each pair is the 24-byte key and the
	 * second is the encoded cipher parameters.
	 */
	private static final Map<String, Pair<byte[], byte[]>> SECRET_KEY_MAP = Collections.unmodifiableMap(new HashMap<String, Pair<byte[], byte[]>>(1) {{
		// SCADA
		put("SCADA", new Pair<>(
			new byte[24],
			new byte[]{4, 8, 37, -75, -17, 13, -98, 12, -95, 51}));
		// CIS
		put("CIS", new Pair<>(
			new byte[24],
			new byte[]{4, 8, 37, -75, -17, 13, -98, 12, -95, 51}));
		// FDCC
		put("FDCC", new Pair<>(
			new byte[24],
			new byte[]{4, 8, 37, -75, -17, 13, -98, 12, -95, 51}));
		// USGCB
		put("USGCB", new Pair<>(
			new byte[24],
			new byte[]{4, 8, 37, -75, -17, 13, -98, 12, -95, 51}));
		// Disa-STIG
		put("DISASTIGS", new Pair<>(
			new byte[24],
			new byte[]{4, 8, 37, -75, -17, 13, -98, 12, -95, 51}));
	}});

	static
	{
		SecretKeyFactory factory = null;
		try
		{
			factory = SecretKeyFactory.getInstance("DESede");
		}
		catch (NoSuchAlgorithmException certainlyNotGonnaHappen) { }
		ms_secretKeyFac = factory;
	}

	/**
	 * Synchronized so that two concurrent callers cannot both pass the null check. A second call
	 * throws even if it passes the same manager.
	 */
	public synchronized static void init(NexposeLicenseManager licenseMgr)
	{
		if (licenseMgr == null)
			throw new IllegalArgumentException("License manager cannot be null");
		if (ms_licenseMgr != null)
			throw new IllegalStateException("Scan template license manager already initialized");
		ms_licenseMgr = licenseMgr;
	}

	/*
	 * Returns a cipher suitable for decryption of the specified license option.
	 *
	 * If the option is not licensed, returns null.
	 */
	public final static Cipher getDecryptCipherForOption(String license)
		throws GeneralSecurityException, IOException
	{
		// This runs before the license check, so an unknown option throws rather than returning
		// null.
		checkCryptAccess(license);

		Cipher t_cipher = null;
		if (ms_licenseMgr != null && ms_licenseMgr.isLicensedOption(license))
			t_cipher = getCipher(license, Cipher.DECRYPT_MODE);

		return t_cipher;
	}

	/*
	 * Returns a cipher suitable for encryption of the specified license option.
	 */
	public final static Cipher getEncryptCipherForOption(String license)
		throws GeneralSecurityException, IOException
	{
		checkCryptAccess(license);
		return getCipher(license, Cipher.ENCRYPT_MODE);
	}

	/**
	 * A null option is also rejected here, because the map holds no null key.
	 */
	private final static void checkCryptAccess(String license)
	{
		if (!SECRET_KEY_MAP.containsKey(license))
			throw new IllegalArgumentException("Cannot provide key for license option " + license);

		if (ms_secretKeyFac == null)
			throw new RuntimeException("Cannot provide key for license option " + license + " (no key factory available)");
	}

	private static Cipher getCipher(String license, int mode)
		throws GeneralSecurityException, IOException
	{
		final SecretKey secret = ms_secretKeyFac.generateSecret(new DESedeKeySpec(SECRET_KEY_MAP.get(license).getA()));

		// CFB8 works one byte at a time, so the output is exactly as long as the input and no
		// padding is needed.
		final Cipher cipher = Cipher.getInstance("DESede/CFB8/NoPadding");

		final AlgorithmParameters parameters = AlgorithmParameters.getInstance("DESede");
		parameters.init(SECRET_KEY_MAP.get(license).getB());

		cipher.init(mode, secret, parameters);
		return cipher;
	}
}
