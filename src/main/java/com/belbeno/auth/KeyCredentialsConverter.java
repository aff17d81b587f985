package com.belbeno.auth;

import com.belbeno.net.ssh.SSHPublicKeyCredentials;
import com.belbeno.net.ssh.SSHUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.Map;

/**
 * Builds SSH public key credentials from a PEM encoded private key, the password that protects
 * it, if any, and the user name, if any, with the privilege elevation that the values name.
 */
public class KeyCredentialsConverter implements CredentialConverter<SSHPublicKeyCredentials>
{
   @Override
   public SSHPublicKeyCredentials convert(Collection<CredentialValue> values) throws CredentialValidationException
   {
      Map<Credential, String> map = CredentialConverter.toMap(values);
      String pemKey = CredentialConverter.require(map, Credential.PEMKEY);
      if (pemKey == null || pemKey.trim().isEmpty())
         throw new CredentialValidationException("No PEM key given.");
      SSHPublicKeyCredentials credentials;
      try
      {
         credentials = new SSHPublicKeyCredentials(map.get(Credential.USERNAME),
            SSHUtils.readPEMKeyPair(new StringReader(pemKey.trim()), map.get(Credential.PASSWORD)));
      }
      catch (IOException e)
      {
         throw new CredentialValidationException("Could not read the PEM key.", e);
      }
      CredentialConverter.chainElevation(map, credentials);
      return credentials;
   }
}
