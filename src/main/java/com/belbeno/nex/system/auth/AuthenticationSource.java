package com.belbeno.nex.system.auth;

import com.belbeno.model.identity.IIdentifiable;

/**
 * A stored authentication source of console users, identified by a typed ID.
 */
public class AuthenticationSource extends com.belbeno.nexpose.usermanage.AuthenticationSource
	implements IIdentifiable<AuthenticationSourceID>
{
	public AuthenticationSource(int authSourceID, String authType, String authName)
	{
		super(authSourceID, authType, authName);
	}

	public AuthenticationSourceID getID()
	{
		return new AuthenticationSourceID(getAuthenticatorID());
	}
}
