/*
 * Carries a login call's user name, password, silo ID and token as attributes of a LoginRequest
 * element. The user, silo and token attributes are bound directly to fields. The password is held
 * as a char array and reaches the XML only through its annotated getter and the matching setter.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.session;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.SyncBean;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "LoginRequest")
public class LoginRequest extends SyncBean
{
	@XmlAttribute(name = "user-id", required = true)
	private String	m_userName;
	// marshalled through getPassword()
	private char[]	m_password;

	@XmlAttribute(name = "silo-id")
	private String	m_siloID;

	@XmlAttribute(name = "token")
	private String	m_token;

	public String getName()
	{
		return m_userName;
	}

	/**
	 * @return The user's password.
	 */
	@XmlAttribute(name = "password", required = true)
	public String getPassword()
	{
		// Builds a new String from the stored characters on each call, so the attribute value is
		// taken from the array at marshalling time.
		return new String(m_password);
	}

	public void setPassword(String password)
	{
		// Empty input is refused along with null, so any password set here has at least one
		// character.
		if (password == null || password.isEmpty())
			throw new IllegalArgumentException("The password cannot be null.");

		m_password = password.toCharArray();
	}

	public String getSiloID()
	{
		return m_siloID;
	}

	public String getToken()
	{
		return m_token;
	}
}
