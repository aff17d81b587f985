/*
 * Encrypts an account's credentials for scanning with the server certificate.
 * NexposeAccountResolver converts the account into a raw collection, which becomes UserCredentials
 * and is encrypted by a ScanEncryptor built from the certificate. Security, missing-value and
 * conversion failures are rethrown as RuntimeException carrying only the message, not the original
 * exception.
 */
package com.belbeno.nexpose.nsc.api.credentials;

import com.belbeno.auth.ConversionException;
import com.belbeno.auth.EncryptedCredentials;
import com.belbeno.auth.NoSuchCredentialValueException;
import com.belbeno.auth.UserCredentials;
import com.belbeno.auth.UserCredentialsConverter;
import com.belbeno.nexpose.credentials.account.Account;
import com.belbeno.nexpose.credentials.account.nexpose.NexposeAccountResolver;
import com.belbeno.nexpose.scan.ScanEncryptor;

import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.util.Collection;

import org.springframework.stereotype.Component;

@Component
public class ScanEncryptorProvider {

    /**
     * Static and holds no state; each call creates a new resolver, converter and encryptor.
     */
    public static EncryptedCredentials<?> getEncryptedCredentials(Account account, Certificate serverCertificate) {
        try {
            NexposeAccountResolver nexposeAccountResolver = new NexposeAccountResolver();
            Collection accountCredentials = nexposeAccountResolver.convertAccount(account);
            UserCredentialsConverter converter = new UserCredentialsConverter();
            UserCredentials credentials = converter.convert(accountCredentials);
            ScanEncryptor encryptor = new ScanEncryptor(serverCertificate);
            return encryptor.encrypt(credentials);
        } catch (GeneralSecurityException | NoSuchCredentialValueException | ConversionException e) {
            throw new RuntimeException(e.getMessage());
        }
    }
}
