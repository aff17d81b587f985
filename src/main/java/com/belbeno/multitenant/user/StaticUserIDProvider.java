package com.belbeno.multitenant.user;

/**
 * Always provides the user ID it was built with.
 */
public class StaticUserIDProvider implements IUserIDProvider
{
   private final UserID m_userID;

   public StaticUserIDProvider(UserID userID)
   {
      m_userID = userID;
   }

   @Override
   public UserID getID()
   {
      return m_userID;
   }
}
