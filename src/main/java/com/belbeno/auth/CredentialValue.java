package com.belbeno.auth;

/**
 * One value of credentials, such as the user name.
 */
public class CredentialValue
{
   private final Credential m_credential;
   private final String m_value;

   public CredentialValue(Credential credential, String value)
   {
      m_credential = credential;
      m_value = value;
   }

   public Credential getType()
   {
      return m_credential;
   }

   public String getValue()
   {
      return m_value;
   }
}
