package com.belbeno.net.cifs;

import com.belbeno.auth.Credential;
import com.belbeno.auth.CredentialConverter;
import com.belbeno.auth.CredentialValue;
import com.belbeno.auth.NoSuchCredentialValueException;
import com.belbeno.auth.UserCredentials;

import java.util.Collection;
import java.util.Map;

/**
 * Converts the values of a CIFS account that logs in with an NTLM hash: the hash stands in for
 * the password.
 */
public class NTLMHashCredentialsConverter implements CredentialConverter<UserCredentials> {

    @Override
    public UserCredentials convert(Collection<CredentialValue> values) throws NoSuchCredentialValueException {
        Map<Credential, String> map = CredentialConverter.toMap(values);
        UserCredentials credentials = new UserCredentials(CredentialConverter.require(map, Credential.USERNAME),
            CredentialConverter.require(map, Credential.NTLMHASH), map.get(Credential.DOMAIN));
        CredentialConverter.chainElevation(map, credentials);
        return credentials;
    }
}
