package com.belbeno.auth;

import java.util.Objects;

/**
 * A user name and password, with the realm (domain or database) they belong to, if any.
 */
public class UserCredentials extends ChainableCredentials
{
   private static final long serialVersionUID = 1L;

   private final String m_authenticationRealm;

   public UserCredentials(String userId, String password, String authenticationRealm)
   {
      super(userId, password, null);
      m_authenticationRealm = authenticationRealm;
   }

   public String getAuthenticationRealm()
   {
      return m_authenticationRealm;
   }

   @Override
   public CredentialsTypeEnum getCredentialsType()
   {
      return CredentialsTypeEnum.USER;
   }

   @Override
   public boolean equals(Object obj)
   {
      return super.equals(obj) && Objects.equals(m_authenticationRealm, ((UserCredentials) obj).m_authenticationRealm);
   }

   @Override
   public int hashCode()
   {
      return Objects.hash(super.hashCode(), m_authenticationRealm);
   }

   @Override
   public String toString()
   {
      return m_authenticationRealm == null || m_authenticationRealm.isEmpty() ? String.valueOf(getUserId()) : m_authenticationRealm + "\\" + getUserId();
   }
}
