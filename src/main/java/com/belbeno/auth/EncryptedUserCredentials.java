package com.belbeno.auth;

import com.belbeno.credential.CryptoModes.Mode;

import java.security.GeneralSecurityException;
import java.security.cert.Certificate;

/**
 * Encrypted user credentials.
 */
public class EncryptedUserCredentials extends EncryptedCredentials<UserCredentials>
{
   public EncryptedUserCredentials(String securityBlob)
   {
      super(securityBlob);
   }

   /**
    * Views other encrypted credentials as encrypted user credentials.
    */
   public EncryptedUserCredentials(EncryptedCredentials<?> credentials)
   {
      super(credentials);
   }

   public EncryptedUserCredentials(UserCredentials credentials, Certificate[] certificates, Mode mode) throws GeneralSecurityException
   {
      super(credentials, certificates, mode);
   }
}
