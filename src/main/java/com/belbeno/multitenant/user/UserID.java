package com.belbeno.multitenant.user;

import com.belbeno.model.identity.typesafe.TypeSafeIntegerID;

/**
 * Identifies a user of the console by its integer ID.
 */
public class UserID extends TypeSafeIntegerID implements Comparable<UserID>
{
   private static final long serialVersionUID = 1L;

   public UserID(Integer id)
   {
      super(id);
   }

   @Override
   public int compareTo(UserID other)
   {
      return getID().compareTo(other.getID());
   }
}
