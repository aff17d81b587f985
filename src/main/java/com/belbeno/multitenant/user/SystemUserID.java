package com.belbeno.multitenant.user;

/**
 * The ID of the built-in system user, under which the console's own tasks run.
 */
public final class SystemUserID
{
   /** The system user; its ID is 0, which no real user has. */
   public static final UserID SYSTEM_USER_ID = new UserID(0);

   private SystemUserID()
   {
   }
}
