package com.belbeno.multitenant.user;

/**
 * Provides the ID of the user that the current work runs for.
 */
public interface IUserIDProvider
{
   UserID getID();
}
