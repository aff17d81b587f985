package com.belbeno.nex.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * The built-in store of trusted certificates: the trust store that the "javax.net.ssl.trustStore" property
 * names, else the Java runtime's own (lib/security/cacerts). It is loaded once, by {@link #initialize()}.
 */
public final class ManagedCertificateKeyStore
{
	private static KeyStore ms_defaultKeyStore;

	private ManagedCertificateKeyStore()
	{
	}

	/**
	 * Loads the built-in store unless it is loaded already.
	 */
	public static synchronized void initialize()
	{
		if (ms_defaultKeyStore != null)
			return;
		String path = System.getProperty("javax.net.ssl.trustStore",
			System.getProperty("java.home") + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts");
		String type = System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType());
		String password = System.getProperty("javax.net.ssl.trustStorePassword");
		try (InputStream in = new FileInputStream(path))
		{
			KeyStore keyStore = KeyStore.getInstance(type);
			keyStore.load(in, password == null ? null : password.toCharArray());
			ms_defaultKeyStore = keyStore;
		}
		catch (IOException | GeneralSecurityException e)
		{
			throw new IllegalStateException("The built-in certificate store " + path + " could not be loaded.", e);
		}
	}

	/**
	 * @return The built-in store, or {@code null} before {@link #initialize()}.
	 */
	public static synchronized KeyStore getDefaultKeyStore()
	{
		return ms_defaultKeyStore;
	}
}
