package com.belbeno.nexpose.credentials.repo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.credential.CryptoModes.Mode;
import com.belbeno.credential.cert.KeyStoreManager;
import com.belbeno.crypt.SecretDecryptor;
import com.belbeno.crypt.SecretEncryptor;
import com.belbeno.nexpose.credentials.account.Account;
import com.belbeno.nexpose.credentials.account.IAccount;
import com.belbeno.nexpose.credentials.account.nexpose.NexposeAccountResolver;

import java.io.File;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A shared credential's account as stored: JSON name-value pairs whose secret fields are encrypted
 * for the console, read back with or without decrypting them.
 */
class JSONAccountMarshallerTest
{
    @TempDir
    File m_dir;

    @Test
    void secretFieldsAreStoredEncryptedAndReadBack() throws Exception
    {
        KeyStoreManager keys = KeyStoreManager.getInstance(false, new File(m_dir, "keystore"), "changeit".toCharArray());
        Certificate console = keys.createCertificate(null, "CN=console", null, 2048, KeyStoreManager.getDateYearsHence(1), "console", Mode.STANDARD);
        JSONAccountMarshaller marshaller = new JSONAccountMarshaller(new SecretEncryptor(new Certificate[] {console}),
            new SecretDecryptor((X509Certificate) console, (RSAPrivateKey) keys.getPrivateKey("console")));
        NexposeAccountResolver resolver = new NexposeAccountResolver();

        Account account = new Account(NexposeAccountResolver.ACCOUNT_TYPE);
        account.setFieldValue(NexposeAccountResolver.USERNAME, "root");
        account.setFieldValue(NexposeAccountResolver.PASSWORD, "t0ps3cret");
        String json = marshaller.marshall(resolver, account);
        assertFalse(json.contains("t0ps3cret"));
        assertTrue(json.contains("\"root\""));

        IAccount read = marshaller.unmarshall(resolver, json);
        assertEquals("root", read.getFieldValue("USERNAME"));
        assertEquals("t0ps3cret", read.getFieldValue("PASSWORD"));
        // without decryption the password stays as stored
        assertNotEquals("t0ps3cret", marshaller.unmarshallWithoutDecryption(resolver, json).getFieldValue("PASSWORD"));
        // except the password of an account that has a PEM key
        account.setFieldValue(NexposeAccountResolver.PEMKEY, "-----BEGIN RSA PRIVATE KEY-----");
        assertEquals("t0ps3cret", marshaller.unmarshallWithoutDecryption(resolver, marshaller.marshall(resolver, account)).getFieldValue("PASSWORD"));
    }
}
