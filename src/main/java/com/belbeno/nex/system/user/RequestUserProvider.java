package com.belbeno.nex.system.user;

import com.belbeno.multitenant.task.SiloTask;
import com.belbeno.multitenant.user.SystemUserID;
import com.belbeno.nex.system.auth.SecurityContextHolderFacade;

/**
 * Provides the user authenticated on the current request's thread; in a task run as the system user
 * (such as an AdminGlobalTask) with no authenticated user, the reserved system user.
 */
public class RequestUserProvider implements IRequestUserProvider
{
	@Override
	public User getUser()
	{
		User user = SecurityContextHolderFacade.getUser();
		if (user == null && SystemUserID.SYSTEM_USER_ID.equals(SiloTask.getCurrentUserID()))
		{
			user = new User(SystemUserID.SYSTEM_USER_ID.getID());
			user.setReserved(true);
		}
		return user;
	}
}
