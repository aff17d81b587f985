package com.belbeno.multitenant.user;

/**
 * The ID of the user that works on the console in maintenance mode, when users cannot be looked
 * up.
 */
public final class MaintenanceUserID
{
   /** The maintenance user; its ID is -1, which no real user has. */
   public static final UserID MAINTENANCE_USER_ID = new UserID(-1);

   private MaintenanceUserID()
   {
   }
}
