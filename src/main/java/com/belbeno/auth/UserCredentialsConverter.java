package com.belbeno.auth;

import java.util.Collection;
import java.util.Map;

/**
 * Builds user credentials from a user name, a password and a domain or database, with the
 * privilege elevation that the values name.
 */
public class UserCredentialsConverter implements CredentialConverter<UserCredentials>
{
   @Override
   public UserCredentials convert(Collection<CredentialValue> values) throws NoSuchCredentialValueException
   {
      Map<Credential, String> map = CredentialConverter.toMap(values);
      String realm = map.get(Credential.DOMAIN);
      if (realm == null || realm.isEmpty())
         realm = map.get(Credential.DATABASE);
      UserCredentials credentials = new UserCredentials(CredentialConverter.require(map, Credential.USERNAME), map.get(Credential.PASSWORD), realm);
      CredentialConverter.chainElevation(map, credentials);
      return credentials;
   }
}
