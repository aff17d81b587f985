package com.belbeno.nex.system.user;

import com.belbeno.multitenant.user.IUserIDProvider;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.system.auth.SecurityContextHolderFacade;

/**
 * Provides the ID of the user of the current request.
 */
public class RequestUserIDProvider implements IUserIDProvider
{
	/**
	 * @return The ID of the user authenticated on the current thread, or {@code null}.
	 */
	@Override
	public UserID getID()
	{
		User user = SecurityContextHolderFacade.getUser();
		return user == null ? null : user.getID();
	}
}
