package com.belbeno.auth;

import java.util.Objects;

/**
 * A user name and password of an authentication type (such as a privilege elevation type), which
 * can be followed by other credentials.
 */
public class ChainableCredentials implements IChainableCredentials
{
   private static final long serialVersionUID = 1L;

   private final String m_userId;
   private final String m_password;
   private final String m_authenticationType;
   private IChainableCredentials m_next;

   public ChainableCredentials(String userId, String password, String authenticationType)
   {
      m_userId = userId;
      m_password = password;
      m_authenticationType = authenticationType;
   }

   public String getUserId()
   {
      return m_userId;
   }

   public String getPassword()
   {
      return m_password;
   }

   public String getAuthenticationType()
   {
      return m_authenticationType;
   }

   @Override
   public CredentialsTypeEnum getCredentialsType()
   {
      return CredentialsTypeEnum.PRIVILEGE_ELEVATION;
   }

   @Override
   public void chainCredential(IChainableCredentials credentials)
   {
      if (m_next == null)
         m_next = credentials;
      else
         m_next.chainCredential(credentials);
   }

   @Override
   public boolean hasNextCredential()
   {
      return m_next != null;
   }

   @Override
   public IChainableCredentials nextCredential()
   {
      return m_next;
   }

   @Override
   public boolean equals(Object obj)
   {
      if (obj == null || obj.getClass() != getClass())
         return false;
      ChainableCredentials other = (ChainableCredentials) obj;
      return Objects.equals(m_userId, other.m_userId) && Objects.equals(m_password, other.m_password)
         && Objects.equals(m_authenticationType, other.m_authenticationType) && Objects.equals(m_next, other.m_next);
   }

   @Override
   public int hashCode()
   {
      return Objects.hash(m_userId, m_authenticationType);
   }
}
