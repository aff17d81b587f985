package com.belbeno.nex.system.user;

import com.belbeno.nex.system.auth.SecurityContextHolderFacade;

/**
 * Provides the user authenticated on the current request's thread.
 */
public class RequestUserProvider implements IRequestUserProvider
{
	@Override
	public User getUser()
	{
		return SecurityContextHolderFacade.getUser();
	}
}
