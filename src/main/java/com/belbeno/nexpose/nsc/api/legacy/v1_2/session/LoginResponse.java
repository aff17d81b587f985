/*
 * Replies to a login with the caller's sync ID, which is passed to the Response base, and a
 * required session-id attribute; usable instances come only from the two-argument constructor.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.session;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Response;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "LoginResponse")
public class LoginResponse extends Response
{
	//
	// Fields
	// --------------------------------------------------------------------------------------------------------------------------------
	//
	@XmlAttribute(name = "session-id", required = true)
	private String m_sessionID;

	//
	// Constructors
	// --------------------------------------------------------------------------------------------------------------------------------
	//
	public LoginResponse()
	{
		super(null);

		// Every no-argument construction throws right after the base call, so no response can
		// exist without both IDs supplied.
		throw new RuntimeException("The default constructor may not be invoked.");
	}

	public LoginResponse(String syncID, String sessionID)
	{
		super(syncID);

		// Only null is refused, so a constructed response always has a session-id value, though it
		// may be empty.
		if (sessionID == null)
			throw new IllegalArgumentException("The sessionID passed was null.");

		m_sessionID = sessionID;
	}
}
