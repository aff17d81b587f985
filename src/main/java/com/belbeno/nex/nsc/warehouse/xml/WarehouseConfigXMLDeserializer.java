package com.belbeno.nex.nsc.warehouse.xml;

import com.belbeno.auth.EncryptedCredentials;
import com.belbeno.auth.UserCredentials;
import com.belbeno.crypt.SecretEncryptor;
import com.belbeno.nex.nsc.warehouse.IdentifiableWarehouseConfig;
import com.belbeno.nex.nsc.warehouse.WarehouseDatabaseType;
import com.belbeno.scheduler.Repeater;
import com.belbeno.scheduler.RepeaterImporter;
import com.belbeno.xml.SAXImporter;

import java.security.GeneralSecurityException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Reads the configuration of the data warehouse export from the XML that
 * {@link WarehouseConfigXMLSerializer} writes: a "WarehouseConfig" element with the attributes enabled,
 * type, server, port, database, encrypt and validate ("1" or "0" for the flags), user and password (left out
 * to keep the stored credentials), and an optional "Schedule" child. The password is encrypted as it is
 * read.
 */
public class WarehouseConfigXMLDeserializer extends SAXImporter
{
	private SecretEncryptor m_secretEncryptor;
	private Attributes m_config;
	private EncryptedCredentials<UserCredentials> m_credentials;
	private Repeater m_repeater;

	/**
	 * @param secretEncryptor Encrypts the password of the warehouse database.
	 */
	public WarehouseConfigXMLDeserializer setSecretEncryptor(SecretEncryptor secretEncryptor)
	{
		m_secretEncryptor = secretEncryptor;
		return this;
	}

	@Override
	public void reset()
	{
		super.reset();
		m_config = null;
		m_credentials = null;
		m_repeater = null;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		if ("WarehouseConfig".equals(qName))
		{
			m_config = new org.xml.sax.helpers.AttributesImpl(attributes);
			String password = attributes.getValue("password");
			if (password != null && !password.isEmpty())
			{
				try
				{
					m_credentials = new EncryptedCredentials<>(new UserCredentials(attributes.getValue("user"), password, null),
						m_secretEncryptor);
				}
				catch (GeneralSecurityException e)
				{
					throw new SAXParseException("The warehouse password cannot be encrypted.", m_locator, e);
				}
			}
		}
		else if ("Schedule".equals(qName))
			m_repeater = RepeaterImporter.parseRepeater(attributes, m_locator);
	}

	/**
	 * @return The configuration that the last {@link #parse} read.
	 * @throws IllegalStateException If the document held no "WarehouseConfig" element.
	 */
	public IdentifiableWarehouseConfig getWarehouseConfig()
	{
		if (m_config == null)
			throw new IllegalStateException("The document holds no warehouse configuration.");
		return new IdentifiableWarehouseConfig(null, "1".equals(m_config.getValue("enabled")),
			WarehouseDatabaseType.getType(m_config.getValue("type")), m_config.getValue("server"),
			Integer.parseInt(m_config.getValue("port")), m_config.getValue("database"), "1".equals(m_config.getValue("encrypt")),
			"1".equals(m_config.getValue("validate")), m_credentials, m_repeater);
	}
}
