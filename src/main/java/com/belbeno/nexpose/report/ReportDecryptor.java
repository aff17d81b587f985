/*
 * Decrypts stored user credentials with a certificate and private key fixed at construction,
 * either from four separate encrypted text blobs or from an existing encrypted credentials object.
 */
package com.belbeno.nexpose.report;

import com.belbeno.auth.EncryptedCredentials;
import com.belbeno.auth.UserCredentials;
import com.belbeno.nexpose.datastore.EncryptedUserCredentials;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class ReportDecryptor
{
	private X509Certificate m_cert;
	private PrivateKey m_pKey;

	public ReportDecryptor(X509Certificate cert, PrivateKey pKey)
	{
		m_cert = cert;
		m_pKey = pKey;
	}

	public UserCredentials decrypt
		(
			String keyBlob,
			String realmBlob,
			String loginNameBlob,
			String passwordBlob
		)
		throws GeneralSecurityException
	{
		// Rebuilds the encrypted credentials from the blobs and the certificate, then decrypts
		// them with that same certificate and the private key.
		return new EncryptedUserCredentials(m_cert, keyBlob, realmBlob, loginNameBlob, passwordBlob).decrypt(m_cert, m_pKey);
	}

	public UserCredentials decrypt(EncryptedCredentials<UserCredentials> encryptedAuthenticationCredentials) throws GeneralSecurityException
	{
		return encryptedAuthenticationCredentials.decrypt(m_cert, m_pKey);
	}
}
