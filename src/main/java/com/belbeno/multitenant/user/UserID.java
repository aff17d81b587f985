package com.belbeno.multitenant.user;

import com.belbeno.model.identity.IIdentifier;

import java.io.Serializable;

/**
 * Identifies a user of the console by its integer ID.
 */
public class UserID implements IIdentifier, Serializable, Comparable<UserID>
{
   private static final long serialVersionUID = 1L;

   private final Integer m_id;

   public UserID(Integer id)
   {
      if (id == null)
         throw new IllegalArgumentException("User ID cannot be null.");
      m_id = id;
   }

   public Integer getID()
   {
      return m_id;
   }

   @Override
   public int compareTo(UserID other)
   {
      return m_id.compareTo(other.m_id);
   }

   @Override
   public boolean equals(Object obj)
   {
      return obj instanceof UserID && m_id.equals(((UserID) obj).m_id);
   }

   @Override
   public int hashCode()
   {
      return m_id.hashCode();
   }

   @Override
   public String toString()
   {
      return m_id.toString();
   }
}
