/*
 * Stores web application authentication configs in the database and loads them back. On create,
 * the in-memory encrypted credentials are decrypted with the decryptor, then marshalled into a
 * blob by a type-specific adapter that uses the encryptor. The blob is inserted together with the
 * plain fields. On read, each row's blob is unmarshalled with the decryptor and re-encrypted with
 * the encryptor, so callers only ever get encrypted credentials. Both the encryptor and the
 * decryptor come from the setters, and create and get use both of them.
 */
package com.belbeno.nexpose.webapp;

import com.belbeno.auth.EncryptedCredentials;
import com.belbeno.contracts.Contracts;
import com.belbeno.crypt.SecretDecryptor;
import com.belbeno.crypt.SecretEncryptor;
import com.belbeno.net.http.HTMLFormCredentials;
import com.belbeno.net.http.HTTPHeaderCredentials;
import com.belbeno.net.http.WebApplicationCredentials;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.nexpose.credentials.account.nexpose.HTMLFormCredentialsAdapter;
import com.belbeno.nexpose.credentials.account.nexpose.HTTPHeaderCredentialsAdapter;
import com.belbeno.nexpose.credentials.repo.MarshallingException;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.security.GeneralSecurityException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class WebAppAuthInfoRepository extends DatabaseRepository<WebAppAuthInfoRepository>
{
    /**
     * Used to marshal blobs in createWebAppConfig and to re-encrypt unmarshalled credentials in
     * getWebAppConfigs; it stays null until setEncryptor runs.
     */
    private SecretEncryptor m_encryptor;
    /**
     * Used to decrypt the in-memory credentials on create and to unmarshal stored blobs on read;
     * it stays null until setDecryptor runs.
     */
    private SecretDecryptor m_decryptor;

    /**
     * Sets the secret encryptor.
     *
     * @param encryptor the secret encryptor.
     */
    public void setEncryptor(SecretEncryptor encryptor)
    {
        m_encryptor = encryptor;
    }

    /**
     * Sets the secret decryptor.
     *
     * @param decryptor the secret decryptor.
     */
    public void setDecryptor(SecretDecryptor decryptor)
    {
        m_decryptor = decryptor;
    }

    /**
     * Creates a web config on the database.
     *
     * @param webAppAuthInfo the web config.
     * @param siteID         the site ID to which the web config is associated.
     */
    public void createWebAppConfig(WebAppAuthInfo webAppAuthInfo, SiteID siteID) throws WebAppAuthInfoRepositoryException
    {
        // The null check throws an unchecked IllegalArgumentException, so this case bypasses the
        // declared repository exception.
        if (webAppAuthInfo == null)
        {
            throw new IllegalArgumentException("The web config cannot be null.");
        }

        try
        {
            WebAppAuthType webAppType = webAppAuthInfo.getType();
            Parameters params = Parameters.params()
                    .set("name", webAppAuthInfo.getName())
                    .set("type", webAppType.getName())
                    .set("enable", webAppAuthInfo.isEnabled())
                    .set("soft403", webAppAuthInfo.getSoft403())
                    .set("baseURL", webAppAuthInfo.getBaseURL().toString())
                    .set("logonURL", webAppAuthInfo.getLogonURL())
                    .set("siteID", siteID.getID());
            String blob;

            // Marshalling
            try
            {
                WebApplicationCredentials webAppCreds;
                try
                {
                    // Credentials are held encrypted in memory, so they are decrypted to plaintext
                    // here before the adapter encrypts them again for storage.
                    webAppCreds = webAppAuthInfo.getWebCredentials().decrypt(m_decryptor);
                }
                catch (GeneralSecurityException e)
                {
                    throw new WebAppAuthInfoRepositoryException("Unable to decrypt web cred", e);
                }

                // The info's type must match its credential subclass, because the casts below are
                // unchecked; an HTML_FORM type holding header credentials would fail the cast.
                switch (webAppType)
                {
                    case HTML_FORM:
                        blob = new HTMLFormCredentialsAdapter().marshall((HTMLFormCredentials) webAppCreds, m_encryptor);
                        break;

                    case HTTP_HEADER:
                        blob = new HTTPHeaderCredentialsAdapter().marshall((HTTPHeaderCredentials) webAppCreds, m_encryptor);
                        break;

                    // With only two constants this branch is reached only if WebAppAuthType gains
                    // a new one that has no adapter case here.
                    default:
                        throw new WebAppAuthInfoRepositoryException("Unexpected web type: " + webAppType);
                }
            } catch (MarshallingException e)
            {
                throw new WebAppAuthInfoRepositoryException("Unable to marshall web cred", e);
            }
            // The blob is added only after marshalling succeeds, so a failed marshal never reaches
            // the insert.
            params.set("blob", blob);
            int result = m_queryExecutor.update(getSQL("q_createWebAppConfig"), params);

            // Exactly one inserted row is accepted; a count of 0 (or 2) is treated as a failed
            // insert even though no DataAccessException was raised.
            if (result != 1)
            {
                throw new WebAppAuthInfoRepositoryException("There was a problem inserting the web auth information, the update count returned was: " +
                        result);
            }
        } catch (DataAccessException e)
        {
            throw new WebAppAuthInfoRepositoryException("Could not create web application config", e);
        }
    }

    /**
     * Deletes all web configs associated with a site ID.
     *
     * @param siteID the site ID to which the web configs are associated.
     */
    public void deleteWebAppConfigs(SiteID siteID) throws WebAppAuthInfoRepositoryException
    {
        try
        {
            // The update count is ignored, so a site with no configs deletes zero rows without
            // error, unlike deleteWebAppConfig.
            m_queryExecutor.update(getSQL("q_removeWebAppConfigsForSiteID"),
                    Parameters.params().set("siteID", Contracts.nonNullValue(siteID, "site ID")));
        } catch (DataAccessException e)
        {
            throw new WebAppAuthInfoRepositoryException("Could not remove web application config(s) for site with ID: " + siteID, e);
        }
    }

    /**
     * Deletes a web app config with a given ID.
     *
     * @param webConfigID the unique ID of the web app auth info.
     * @throws NoSuchWebAuthInfoRepositoryException Thrown if no web config with the ID exists.
     * @throws WebAppAuthInfoRepositoryException Thrown if the database could not be updated.
     */
    public void deleteWebAppConfig(WebAppAuthInfoID webConfigID) throws WebAppAuthInfoRepositoryException, NoSuchWebAuthInfoRepositoryException
    {
        // The null check is done before the try block, so its failure is not wrapped as a
        // repository exception.
        Contracts.nonNullValue(webConfigID, "web config");
        try
        {
            int webCredsDeletedRows = m_queryExecutor.update(getSQL("q_removeWebAppConfigsForWebConfigID"),
                                                             Parameters.params().set("webConfigID", webConfigID.getID()));
            // Zero is checked before the generic count test so that a missing ID raises the more
            // specific subclass, which the service maps to its own not-found exception.
            if (webCredsDeletedRows == 0)
            {
                throw new NoSuchWebAuthInfoRepositoryException("The web auth record does not exist in the DB, ID: " + webConfigID.getID());
            }

            // Any other count, for example 2 rows, means the ID matched more than one record and
            // is reported as a plain repository failure.
            if (webCredsDeletedRows != 1)
            {
                throw new WebAppAuthInfoRepositoryException("The web auth delete returned an invalid count: " + webCredsDeletedRows);
            }
        }
        catch (DataAccessException e)
        {
            throw new WebAppAuthInfoRepositoryException("Could not remove web application config(s): " + webConfigID, e);
        }
    }

    /**
     * Gets the web app auth infos associated with a site.
     *
     * @param siteID The site ID to which the web app configs are associated.
     * @return a list of the {@link WebAppAuthInfo}s of the site.
     * @throws WebAppAuthInfoRepositoryException Thrown when the configs cannot be retrieved.
     */
    public List<WebAppAuthInfo> getWebAppConfigs(SiteID siteID) throws WebAppAuthInfoRepositoryException
    {
        try
        {
            return m_queryExecutor.query(getSQL("q_getWebAppConfigsForSiteID"), Parameters.params()
                    .set("siteID", Contracts.nonNullValue(siteID, "site ID")), new RowMapper<WebAppAuthInfo>()
            {
                @Override
                public WebAppAuthInfo mapRow(ResultSet rs, int rowNum) throws SQLException
                {
                    int webID = rs.getInt("webConfigID");
                    String baseURL = rs.getString("baseURL");
                    String soft403 = rs.getString("soft403");
                    String logonURL = rs.getString("logonURL");
                    String name = rs.getString("name");
                    boolean enabled = rs.getBoolean("enabled");
                    String webType = rs.getString("type");
                    String blob = rs.getString("blob");

                    // The lookup ignores case, so a stored "HTMLForm" resolves to HTML_FORM; an
                    // unknown or null type string yields null.
                    WebAppAuthType webCredentialType = WebAppAuthType.getWebCredentialType(webType);

                    // Unmarshalling
                    EncryptedCredentials<WebApplicationCredentials> creds;
                    try
                    {
                        final WebApplicationCredentials webAppCreds;

                        // A null type is rejected before the switch, because switching on a null
                        // enum would throw NullPointerException instead of SQLException.
                        if (webCredentialType == null)
                        {
                            throw new SQLException("Unrecognized web config type: null");
                        }

                        switch (webCredentialType)
                        {
                            case HTML_FORM:
                                webAppCreds = new HTMLFormCredentialsAdapter().unmarshall(blob, m_decryptor);
                                break;

                            case HTTP_HEADER:
                                webAppCreds = new HTTPHeaderCredentialsAdapter().unmarshall(blob, m_decryptor);
                                break;

                            default:
                                throw new SQLException("Unrecognized web config type: " + (webCredentialType != null ? webCredentialType : "null"));
                        }
                        // The plaintext is re-encrypted so the returned info has the same
                        // encrypted form that createWebAppConfig expects to decrypt.
                        creds = new EncryptedCredentials<>(webAppCreds, m_encryptor);
                    } catch (MarshallingException e)
                    {
                        // mapRow may only throw SQLException, so marshalling and crypto failures
                        // are rethrown in that form with the cause kept.
                        throw new SQLException("Unable to unmarshall web cred", e);
                    } catch (GeneralSecurityException e)
                    {
                        throw new SQLException("Unable to encrypt web cred", e);
                    }

                    // The ID is built from the int column; logonURL and soft403 may be null, while
                    // the constructor rejects a null name or baseURL.
                    return new WebAppAuthInfo(new WebAppAuthInfoID(webID), name, logonURL, baseURL, soft403, enabled, webCredentialType, creds);
                }
            });
        } catch (DataAccessException e)
        {
            throw new WebAppAuthInfoRepositoryException("Could not retrieve credential services for credential ID " + siteID, e);
        }
    }

    @Override
    protected WebAppAuthInfoRepository self()
    {
        // Gives the DatabaseRepository base class this instance typed as the subclass.
        return this;
    }
}
