package com.belbeno.usermanage;

import com.belbeno.multitenant.silo.SiloID;

/**
 * A silo that a user can log in to, with its name. Scopes sort by name, then ID.
 */
public class LoginScope implements Comparable<LoginScope>
{
   private final SiloID m_scopeID;
   private String m_scopeName;

   public LoginScope(SiloID scopeID, String scopeName)
   {
      m_scopeID = scopeID;
      m_scopeName = scopeName;
   }

   public SiloID getScopeID()
   {
      return m_scopeID;
   }

   public String getScopeName()
   {
      return m_scopeName;
   }

   public void setScopeName(String scopeName)
   {
      m_scopeName = scopeName;
   }

   @Override
   public int compareTo(LoginScope other)
   {
      int result = String.valueOf(m_scopeName).compareToIgnoreCase(String.valueOf(other.m_scopeName));
      return result != 0 ? result : m_scopeID.compareTo(other.m_scopeID);
   }

   @Override
   public boolean equals(Object obj)
   {
      return obj instanceof LoginScope && compareTo((LoginScope) obj) == 0;
   }

   @Override
   public int hashCode()
   {
      return m_scopeID.hashCode();
   }
}
