package com.belbeno.usermanage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * A user authenticated by a login module, with the roles it was given.
 */
public class PrincipalUser implements IPrincipal, Serializable
{
   private static final long serialVersionUID = 1L;

   private final String m_name;
   private String m_authenticationSource;
   private String m_email;
   private boolean m_disabled;
   private final List<IRole> m_roles = new ArrayList<>();

   public PrincipalUser(String name)
   {
      m_name = Objects.requireNonNull(name, "name");
   }

   public PrincipalUser(String name, String authenticationSource, String email, boolean disabled)
   {
      this(name);
      m_authenticationSource = authenticationSource;
      m_email = email;
      m_disabled = disabled;
   }

   @Override
   public String getName()
   {
      return m_name;
   }

   @Override
   public String getAuthenticationSource()
   {
      return m_authenticationSource;
   }

   @Override
   public String getEmail()
   {
      return m_email;
   }

   @Override
   public boolean isDisabled()
   {
      return m_disabled;
   }

   @Override
   public synchronized boolean hasRole(String roleName)
   {
      for (IRole role : m_roles)
         if (role.getName().equals(roleName))
            return true;
      return false;
   }

   @Override
   public synchronized void addRole(IRole role)
   {
      if (!hasRole(role.getName()))
         m_roles.add(role);
   }

   @Override
   public synchronized Iterator<IRole> getRoles()
   {
      return new ArrayList<>(m_roles).iterator();
   }

   /**
    * Principals are the same user when their names are equal, so that the sessions of a user are
    * found by name.
    */
   @Override
   public boolean equals(Object obj)
   {
      return obj instanceof PrincipalUser && m_name.equals(((PrincipalUser) obj).m_name);
   }

   @Override
   public int hashCode()
   {
      return m_name.hashCode();
   }

   @Override
   public String toString()
   {
      return m_name;
   }
}
