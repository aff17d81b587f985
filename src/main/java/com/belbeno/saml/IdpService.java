package com.belbeno.saml;

import java.security.Principal;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.xml.security.SecurityException;

/**
 * The console as a SAML 2 identity provider: it keeps the service providers that trust it and
 * signs the assertions that log its users into them.
 */
public interface IdpService
{
    /**
     * The metadata that describes this identity provider.
     */
    interface IdpMetadata
    {
        /**
         * Returns the metadata document (XML).
         */
        String getMetadata();

        String getIdpEntityId();
    }

    IdpMetadata getIdpMetadata() throws SecurityException;

    /**
     * Trusts the service provider whose metadata the URL serves, under the alias, and returns its
     * entity ID.
     */
    String registerServiceProvider(String alias, String metadataURL) throws MetadataProviderException;

    void unRegisterServiceProvider(String entityID) throws MetadataProviderException;

    /**
     * Returns the entity ID of the first service provider that was registered, or null.
     */
    String getFirstRegisteredSpEntityId();

    /**
     * Returns the URL at which the service provider takes assertions.
     */
    String getAssertionConsumerUrl(String entityID) throws MetadataProviderException;

    /**
     * Returns the signed SAML response (Base64) that logs the user of the session into the
     * service provider, with the given attributes.
     */
    String buildIdpSamlResponse(String entityID, HttpSession session, Principal user, HashMap<String, String> attributes)
        throws Exception;

    /**
     * Ends the user's single sign-on session and answers the logout request.
     */
    void executeIdpLogout(HttpServletRequest request, HttpServletResponse response, Principal user, HttpSession session)
        throws Exception;
}
