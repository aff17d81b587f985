package com.belbeno.nex.security;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

/**
 * The TLS protocols and cipher suites that the console's connections to and from scan engines enable: the
 * comma-separated lists of the standard "https.protocols" and "https.cipherSuites" properties, else the
 * defaults of the Java runtime.
 */
public class NetworkPrivacySettings
{
	public static final String PROTOCOLS_PROPERTY = "https.protocols";
	public static final String CIPHER_SUITES_PROPERTY = "https.cipherSuites";

	private final String[] m_protocols;
	private final String[] m_cipherSuites;

	public NetworkPrivacySettings(Properties properties)
	{
		SSLParameters defaults = defaultParameters();
		m_protocols = list(properties.getProperty(PROTOCOLS_PROPERTY), defaults.getProtocols());
		m_cipherSuites = list(properties.getProperty(CIPHER_SUITES_PROPERTY), defaults.getCipherSuites());
	}

	public String[] getProtocols()
	{
		return m_protocols.clone();
	}

	public String[] getCipherSuites()
	{
		return m_cipherSuites.clone();
	}

	private static String[] list(String value, String[] defaults)
	{
		if (value == null || value.trim().isEmpty())
			return defaults;
		return Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toArray(String[]::new);
	}

	private static SSLParameters defaultParameters()
	{
		try
		{
			return SSLContext.getDefault().getDefaultSSLParameters();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException("The Java runtime has no default SSL context.", e);
		}
	}
}
