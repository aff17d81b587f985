/*
 * Rebuilds scan credentials and web-app authentication settings from ciphertext that legacy API
 * clients send in a site configuration. Each builder first decrypts the ciphertext. When the
 * result is a LegacyCredential, the builder keeps its embedded ID and re-encrypts only the inner
 * credentials; otherwise it logs a deprecation warning and assigns a new ID. Any decryption or
 * encryption failure, and web credentials of an unsupported kind, yield null instead of an
 * exception. m_encryptor, m_decryptor and m_scanConfig are inherited from the base importer.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_1;

import com.belbeno.auth.EncryptedCredentials;
import com.belbeno.auth.ICredentials;
import com.belbeno.auth.KeyCredentialsConverter;
import com.belbeno.jess.credentials.ServiceCategory;
import com.belbeno.log.LoggerConstants;
import com.belbeno.net.IAddress;
import com.belbeno.net.http.HTMLFormCredentials;
import com.belbeno.net.http.HTTPHeaderCredentials;
import com.belbeno.net.http.WebApplicationCredentials;
import com.belbeno.nex.nsc.assessment.credential.CredentialID;
import com.belbeno.nexpose.credentials.Credential;
import com.belbeno.nexpose.credentials.CredentialScope;
import com.belbeno.nexpose.credentials.CredentialSiteAssociations;
import com.belbeno.nexpose.credentials.Service;
import com.belbeno.nexpose.credentials.account.IAccount;
import com.belbeno.nexpose.credentials.legacy.LegacyCredential;
import com.belbeno.nexpose.credentials.legacy.LegacyCredentialImporter;
import com.belbeno.nexpose.credentials.legacy.LegacyCredentialsAdapter;
import com.belbeno.nexpose.credentials.restriction.BooleanAndRestriction;
import com.belbeno.nexpose.credentials.restriction.PortRangeRestriction;
import com.belbeno.nexpose.credentials.restriction.WildcardAddressRestriction;
import com.belbeno.nexpose.scan.ScanDecryptor;
import com.belbeno.nexpose.scan.ScanEncryptor;
import com.belbeno.nexpose.scan.ServiceCredentials;
import com.belbeno.nexpose.site.SiteConfig;
import com.belbeno.nexpose.webapp.WebAppAuthInfo;
import com.belbeno.nexpose.webapp.WebAppAuthInfoID;
import com.belbeno.nexpose.webapp.WebAppAuthType;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class APICredentialImporter extends LegacyCredentialImporter<Credential, SiteConfig>
{
    public APICredentialImporter(ScanEncryptor encryptor, ScanDecryptor decryptor, KeyCredentialsConverter converter)
    {
        super(encryptor, decryptor, converter);
    }

    @Override
    protected Credential buildScanCredential(EncryptedCredentials<?> ciphertext, String serviceName, IAddress<?> host, int port)
    {
        ICredentials credentials;
        try
        {
            credentials = m_decryptor.decrypt(ciphertext);
        }
        catch (GeneralSecurityException e1)
        {
            return null;
        }

        CredentialID id;
        if (!(credentials instanceof LegacyCredential))
        {
            LoggerConstants.DEFAULT_LOGGER.warn(
                    "The API site config importer detected a deprecated credential configuration.  Please update " +
                            "the API client sending this credential.");
            // In this case the ciphertext is stored exactly as received.
            id =  CredentialID.NEW_ID;
        }
        else
        {
            LegacyCredential legacyCredential = (LegacyCredential) credentials;

            id = new CredentialID(legacyCredential.getID());
            // The wrapper is discarded and its inner credentials are re-encrypted, so the stored
            // Service never carries the wrapper or its ID.
            credentials = legacyCredential.getCredentials();
            try
            {
                ciphertext = m_encryptor.encrypt(credentials);
            }
            catch (GeneralSecurityException e1)
            {
                return null;
            }
        }

        // Starts empty; it is handed to the account builder and then to the Service, so both use
        // the same property set.
        Properties p = new Properties();
        IAccount account = LegacyCredentialsAdapter.buildAccount(serviceName, credentials, p);

        // The Service keeps the ciphertext of the unwrapped credentials.
        List<Service> services = Arrays.asList(
                new Service(ServiceCategory.fromName(serviceName), p, ciphertext));

        BooleanAndRestriction restriction = new BooleanAndRestriction();
        if (host != ServiceCredentials.ALL_HOSTS)
            restriction.addRestriction(new WildcardAddressRestriction(host.toString()));
        if (port != -1)
            restriction.addRestriction(new PortRangeRestriction(port, port));

        // Every imported credential is site-specific and enabled for the site whose configuration
        // is being imported.
        return new Credential(
                id, restriction, services, CredentialScope.SITE_SPECIFIC,
                "Imported from API", null, "nexpose",
                account, CredentialSiteAssociations.createWithEnabled(m_scanConfig.getSiteID()));
    }

    /**
     * Follows the same decrypt, unwrap and re-encrypt steps as buildScanCredential. Note that the
     * type parameter passed in is always replaced, based on the class of the decrypted
     * credentials.
     */
    protected WebAppAuthInfo buildWebConfig(WebAppAuthType type,
                                            EncryptedCredentials<WebApplicationCredentials> ciphertext, String name,
                                            String userAgent, String enclosingWebAppNetAddress)
    {
        ICredentials credentials;

        try
        {
            credentials = m_decryptor.decrypt(ciphertext);
        }
        catch (GeneralSecurityException e1)
        {
            return null;
        }

        WebAppAuthInfoID authID;
        if (!(credentials instanceof LegacyCredential))
        {
            LoggerConstants.DEFAULT_LOGGER.warn(
                    "The API site config importer detected a deprecated credential configuration.  Please update " +
                            "the API client sending this credential.");
            authID =  WebAppAuthInfoID.NEW_ID;
        }
        else
        {
            LegacyCredential legacyCredential = (LegacyCredential) credentials;

            authID = new WebAppAuthInfoID(legacyCredential.getID());
            credentials =  legacyCredential.getCredentials();
            try
            {
                // The cast is unchecked; it relies on the inner credentials being web-application
                // credentials. An inner value of any other class still returns null further down.
                ciphertext = (EncryptedCredentials<WebApplicationCredentials>) m_encryptor.encrypt(credentials);
            }
            catch (GeneralSecurityException e1)
            {
                return null;
            }
        }

        String webRoot;
        String soft403;
        String loginPage = null;

        // HTML form credentials also supply a login page; header credentials leave loginPage null;
        // any other credential class yields null.
        if (credentials instanceof HTMLFormCredentials)
        {
            HTMLFormCredentials oldCreds = (HTMLFormCredentials) credentials;
            loginPage = oldCreds.getLoginPage();
            webRoot = oldCreds.getWebAppRoot();
            soft403 = oldCreds.getSoft403();
            type = WebAppAuthType.HTML_FORM;
        }
        else if (credentials instanceof HTTPHeaderCredentials)
        {
            HTTPHeaderCredentials oldCreds = (HTTPHeaderCredentials) credentials;
            webRoot = oldCreds.getWebAppRoot();
            soft403 = oldCreds.getSoft403();
            type = WebAppAuthType.HTTP_HEADER;
        }
        else
            return null;

        return new WebAppAuthInfo(authID, "Imported from API", loginPage, webRoot, soft403, true, type, ciphertext);
    }

}
