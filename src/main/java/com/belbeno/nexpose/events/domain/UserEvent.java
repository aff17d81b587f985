package com.belbeno.nexpose.events.domain;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.system.user.AppUser;

/**
 * Raised when a user of a silo is created, updated or deleted. It carries the user as it stood
 * when the event was raised.
 */
public class UserEvent extends NexposeDomainSiloEvent<UserID>
{
    private final AppUser m_user;

    public UserEvent(SiloID siloID, UserID userID, AppUser user, NexposeDomainSiloEventAction eventAction)
    {
        super(siloID, userID, eventAction);
        m_user = user;
    }

    public AppUser getUser()
    {
        return m_user;
    }
}
