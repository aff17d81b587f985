package com.belbeno.database;

import java.util.Collection;
import java.util.Map;

import com.belbeno.auth.Credential;
import com.belbeno.auth.CredentialConverter;
import com.belbeno.auth.CredentialValue;
import com.belbeno.auth.NoSuchCredentialValueException;
import com.belbeno.auth.UserCredentials;

/**
 * Builds the credentials of a database account: a user name, a password and the database (or,
 * when none is given, the domain) as the realm.
 */
public class DatabaseCredentialsConverter implements CredentialConverter<UserCredentials>
{
    @Override
    public UserCredentials convert(Collection<CredentialValue> values) throws NoSuchCredentialValueException
    {
        Map<Credential, String> map = CredentialConverter.toMap(values);
        String realm = map.get(Credential.DATABASE);
        if (realm == null || realm.isEmpty())
            realm = map.get(Credential.DOMAIN);
        return new UserCredentials(CredentialConverter.require(map, Credential.USERNAME), map.get(Credential.PASSWORD), realm);
    }
}
