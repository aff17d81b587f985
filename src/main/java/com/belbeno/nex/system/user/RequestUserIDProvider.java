package com.belbeno.nex.system.user;

import com.belbeno.multitenant.task.SiloTask;
import com.belbeno.multitenant.user.IUserIDProvider;
import com.belbeno.multitenant.user.SystemUserID;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.system.auth.SecurityContextHolderFacade;

/**
 * Provides the ID of the user of the current request.
 */
public class RequestUserIDProvider implements IUserIDProvider
{
	/**
	 * @return The ID of the user authenticated on the current thread; in a task run as the system user with no
	 * authenticated user, the system user's; else {@code null}.
	 */
	@Override
	public UserID getID()
	{
		User user = SecurityContextHolderFacade.getUser();
		if (user == null && SystemUserID.SYSTEM_USER_ID.equals(SiloTask.getCurrentUserID()))
			return SystemUserID.SYSTEM_USER_ID;
		return user == null ? null : user.getID();
	}
}
