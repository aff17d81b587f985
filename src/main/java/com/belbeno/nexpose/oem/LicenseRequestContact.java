package com.belbeno.nexpose.oem;

import com.belbeno.mail.RFC822Recipient;
import com.belbeno.net.IAddress;

/**
 * Pairs the relay mail server with the license request recipient; once constructed, neither field
 * is ever null.
 */
public class LicenseRequestContact
{
	/**
	 * The address of the relay server used to transmit the license request
	 * email.
	 */
	private IAddress<?> m_relayMailServer;
	/**
	 * The recipient of the license request.
	 */
	private RFC822Recipient m_recipient;
	
	/**
	 * Creates a new instance of the {@link LicenseRequestContact} class. 
	 * 
	 * @param relayMailServer The address of the relay server to use. 
	 * @param recipient The recipient of the license request.
	 */
	public LicenseRequestContact(IAddress<?> relayMailServer,
			RFC822Recipient recipient)
	{
		// Both values go through the setters, so a null argument throws IllegalArgumentException
		// and no object is created.
		setRelayMailServer(relayMailServer);
		setRecipient(recipient);
	}
	
	/**
	 * Returns the address of the relay server used to transmit the license request
	 * email.
	 * 
	 * @return The address of the relay server.
	 */
	public IAddress<?> getRelayMailServer()
	{
		return m_relayMailServer;
	}
	
	/**
	 * Sets the address of the license request server.
	 * 
	 * @param relayMailServer the relay server address; must not be null
	 */
	public void setRelayMailServer(IAddress<?> relayMailServer)
	{
		// Null is always rejected here, so the relay server can be replaced but never cleared.
		if (relayMailServer == null)
		{
			throw new IllegalArgumentException(
					"Relay mail server is optional but if " +
					"specified must not be null");
		}
		this.m_relayMailServer = relayMailServer;
	}
	
	/**
	 * Returns the recipient of the license request.
	 * 
	 * @return The recipient of the license request.
	 */
	public RFC822Recipient getRecipient()
	{
		return m_recipient;
	}
	
	/**
	 * Sets the recipient of the license request.
	 * 
	 * @param recipient The recipient.
	 */
	public void setRecipient(RFC822Recipient recipient)
	{
		if (recipient == null)
		{
			throw new IllegalArgumentException("The " +
					"licensing recipient cannot be null.");
		}
		this.m_recipient = recipient;
	}
}
