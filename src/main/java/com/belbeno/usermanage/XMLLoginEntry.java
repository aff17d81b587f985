package com.belbeno.usermanage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A user of the built-in user store: its login name, full name, e-mail address, the salt and
 * hash of its password, whether it is locked and enabled, and its roles.
 */
public class XMLLoginEntry
{
   private final String m_loginName;
   private final String m_fullName;
   private final String m_email;
   private final long m_salt;
   private final byte[] m_hash;
   private final boolean m_locked;
   private final boolean m_enabled;
   private final List<String> m_roles = new ArrayList<>();

   public XMLLoginEntry(String loginName, String fullName, String email, long salt, byte[] hash, boolean locked, boolean enabled,
      Collection<String> roles)
   {
      m_loginName = loginName;
      m_fullName = fullName;
      m_email = email;
      m_salt = salt;
      m_hash = hash.clone();
      m_locked = locked;
      m_enabled = enabled;
      if (roles != null)
         m_roles.addAll(roles);
   }

   public String getLoginName()
   {
      return m_loginName;
   }

   public String getFullName()
   {
      return m_fullName;
   }

   public String getEmail()
   {
      return m_email;
   }

   public long getSalt()
   {
      return m_salt;
   }

   public byte[] getHash()
   {
      return m_hash.clone();
   }

   public boolean isLocked()
   {
      return m_locked;
   }

   public boolean isEnabled()
   {
      return m_enabled;
   }

   public void addRole(String role)
   {
      if (!m_roles.contains(role))
         m_roles.add(role);
   }

   public boolean hasRole(String role)
   {
      return m_roles.contains(role);
   }

   public List<String> getRoles()
   {
      return Collections.unmodifiableList(m_roles);
   }
}
