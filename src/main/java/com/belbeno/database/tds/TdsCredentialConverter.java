package com.belbeno.database.tds;

import java.util.Collection;
import java.util.Map;

import com.belbeno.auth.Credential;
import com.belbeno.auth.CredentialConverter;
import com.belbeno.auth.CredentialValue;
import com.belbeno.auth.NoSuchCredentialValueException;
import com.belbeno.auth.UserCredentials;

/**
 * Builds the credentials of a TDS (Microsoft SQL Server or Sybase) account: a user name, a
 * password and, as the realm, the Windows domain of a Windows login or else the database.
 */
public class TdsCredentialConverter implements CredentialConverter<UserCredentials>
{
    @Override
    public UserCredentials convert(Collection<CredentialValue> values) throws NoSuchCredentialValueException
    {
        Map<Credential, String> map = CredentialConverter.toMap(values);
        String realm = map.get(Credential.DOMAIN);
        if (realm == null || realm.isEmpty())
            realm = map.get(Credential.DATABASE);
        return new UserCredentials(CredentialConverter.require(map, Credential.USERNAME), map.get(Credential.PASSWORD), realm);
    }
}
