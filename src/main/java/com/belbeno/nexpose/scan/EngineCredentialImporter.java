/*
 * Rebuilds console-side objects from engine-side encrypted credentials using the encryptor and
 * decryptor passed to the superclass. Scan credentials are decrypted and handed to
 * LegacyCredentialsAdapter under a new credential ID. Web configs are decrypted only to learn
 * their kind and URLs, and the original encrypted credentials are stored in the result. Both
 * builders return null rather than throw when decryption fails.
 */
package com.belbeno.nexpose.scan;

import com.belbeno.auth.EncryptedCredentials;
import com.belbeno.auth.ICredentials;
import com.belbeno.auth.KeyCredentialsConverter;
import com.belbeno.net.IAddress;
import com.belbeno.net.http.HTMLFormCredentials;
import com.belbeno.net.http.HTTPHeaderCredentials;
import com.belbeno.net.http.WebApplicationCredentials;
import com.belbeno.nex.nsc.assessment.credential.CredentialID;
import com.belbeno.nexpose.credentials.ScanCredential;
import com.belbeno.nexpose.credentials.legacy.LegacyCredentialImporter;
import com.belbeno.nexpose.credentials.legacy.LegacyCredentialsAdapter;
import com.belbeno.nexpose.webapp.WebAppAuthInfo;
import com.belbeno.nexpose.webapp.WebAppAuthInfoID;
import com.belbeno.nexpose.webapp.WebAppAuthType;

import java.security.GeneralSecurityException;

/***
 * The EngineCredentialImporter class builds scan credentials and web
 * application authentication configs from engine-side encrypted credentials.
 */
@SuppressWarnings("unchecked")
@Deprecated
public class EngineCredentialImporter
	extends LegacyCredentialImporter<ScanCredential, ScannableScanConfig>
	{
	public EngineCredentialImporter(ScanEncryptor encryptor, ScanDecryptor decryptor, KeyCredentialsConverter keyCredentialsConverter)
		{
		super(encryptor, decryptor, keyCredentialsConverter);
	}
	
	/**
	 * Builds the scan credential; returns null if it cannot be built.
	 */
	@Override
	protected ScanCredential buildScanCredential(EncryptedCredentials<?> encryptedCredentials, String host, IAddress<?> scopeAddress, int scopePort)
		{
		// Any exception from decryption or building, checked or not, is swallowed and reported as
		// null, so callers must check for null.
		try {
			return LegacyCredentialsAdapter.buildFrom(
				CredentialID.NEW_ID,
				host,
				scopeAddress,
				scopePort,
				m_decryptor.decrypt((EncryptedCredentials<? extends ICredentials>)encryptedCredentials),
				m_encryptor
			);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Builds the web config
	 */
	@Override
	protected WebAppAuthInfo buildWebConfig(WebAppAuthType authType,
			EncryptedCredentials<WebApplicationCredentials> encCredentials, final String host, String description,
			String configName) {
		ICredentials credentials;
		try {
			credentials = m_decryptor.decrypt(encCredentials);
		} catch (GeneralSecurityException e) {
			return null;
		}
		String urlLoginPage;
		String urlAppRoot;
		String urlSoft403;
		// The decrypted type decides the auth type, overriding the authType argument; form
		// credentials yield HTML_FORM with login page, root and soft-403 URLs.
		if (credentials instanceof HTMLFormCredentials)
		{
			HTMLFormCredentials formCredentials = (HTMLFormCredentials)credentials;
			authType = WebAppAuthType.HTML_FORM;
			urlLoginPage = formCredentials.getLoginPage();
			urlAppRoot = formCredentials.getWebAppRoot();
			urlSoft403 = formCredentials.getSoft403();
		}
		else if (credentials instanceof HTTPHeaderCredentials)
		{
			HTTPHeaderCredentials httpHeaderCredentials = (HTTPHeaderCredentials)credentials;
			authType = WebAppAuthType.HTTP_HEADER;
			// Header credentials have no login page, so it stays null.
			urlLoginPage = null;
			urlAppRoot = httpHeaderCredentials.getWebAppRoot();
			urlSoft403 = httpHeaderCredentials.getSoft403();
		}
		else
		{
			// Any other credential type yields no config.
			return null;
		}
		
		// The encrypted, not decrypted, credentials go into the config, which is always enabled
		// with a fixed name; the host, description and configName arguments are not used.
		return new WebAppAuthInfo(WebAppAuthInfoID.NEW_ID,
                "Engine web header credential",
                urlLoginPage,
                urlAppRoot,
                urlSoft403,
                true /* is enabled */,
                authType,
                encCredentials);
	}
}
