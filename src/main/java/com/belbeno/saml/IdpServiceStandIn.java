package com.belbeno.saml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.Principal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.parse.XMLParserException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the console as a SAML 2 identity provider, a sign-in service that is not rebuilt
 * here. It keeps the service providers registered with it in memory (alias, entity ID and the
 * assertion consumer URL of the HTTP-POST binding, read from the metadata that their URL serves),
 * and gives its own metadata under its entity ID. It holds no signing key: building a signed SAML
 * response and a single logout are refused.
 */
public class IdpServiceStandIn implements IdpService
{
    private static final String METADATA_NAMESPACE = "urn:oasis:names:tc:SAML:2.0:metadata";
    private static final String HTTP_POST_BINDING = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";
    private static final int TIMEOUT = 60000;

    /**
     * A registered service provider.
     */
    private static class ServiceProvider
    {
        private final String m_alias;
        private final String m_assertionConsumerUrl;

        ServiceProvider(String alias, String assertionConsumerUrl)
        {
            m_alias = alias;
            m_assertionConsumerUrl = assertionConsumerUrl;
        }
    }

    /** The registered service providers by entity ID, in the order of their registration. */
    private final Map<String, ServiceProvider> m_serviceProviders = new LinkedHashMap<>();
    private final BasicParserPool m_parserPool = new BasicParserPool();
    private String m_entityID;

    /**
     * Sets the entity ID of this identity provider.
     */
    public void setEntityID(String entityID)
    {
        m_entityID = entityID;
    }

    @Override
    public IdpMetadata getIdpMetadata()
    {
        final String metadata = "<md:EntityDescriptor xmlns:md=\"" + METADATA_NAMESPACE + "\" entityID=\"" + m_entityID
            + "\"><md:IDPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\"/>"
            + "</md:EntityDescriptor>";
        return new IdpMetadata()
        {
            @Override
            public String getMetadata()
            {
                return metadata;
            }

            @Override
            public String getIdpEntityId()
            {
                return m_entityID;
            }
        };
    }

    @Override
    public synchronized String registerServiceProvider(String alias, String metadataURL)
        throws MetadataProviderException
    {
        Element entity;
        try
        {
            URLConnection connection = new URL(metadataURL).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            try (InputStream in = connection.getInputStream())
            {
                entity = m_parserPool.parse(in).getDocumentElement();
            }
        }
        catch (IOException | XMLParserException e)
        {
            throw new MetadataProviderException("Unable to read the service provider metadata at " + metadataURL, e);
        }
        String entityID = entity.getAttribute("entityID");
        if (!METADATA_NAMESPACE.equals(entity.getNamespaceURI()) || !"EntityDescriptor".equals(entity.getLocalName())
            || entityID.isEmpty())
            throw new MetadataProviderException("The metadata at " + metadataURL + " is no entity descriptor with an entity ID.");
        NodeList services = entity.getElementsByTagNameNS(METADATA_NAMESPACE, "AssertionConsumerService");
        for (int i = 0; i < services.getLength(); i++)
        {
            Element service = (Element)services.item(i);
            if (HTTP_POST_BINDING.equals(service.getAttribute("Binding")))
            {
                m_serviceProviders.put(entityID, new ServiceProvider(alias, service.getAttribute("Location")));
                return entityID;
            }
        }
        throw new MetadataProviderException("The service provider " + entityID
            + " has no assertion consumer service for the HTTP-POST binding.");
    }

    @Override
    public synchronized void unRegisterServiceProvider(String entityID) throws MetadataProviderException
    {
        if (m_serviceProviders.remove(entityID) == null)
            throw new MetadataProviderException("No service provider is registered as " + entityID + ".");
    }

    @Override
    public synchronized String getFirstRegisteredSpEntityId()
    {
        return m_serviceProviders.isEmpty() ? null : m_serviceProviders.keySet().iterator().next();
    }

    @Override
    public synchronized String getAssertionConsumerUrl(String entityID) throws MetadataProviderException
    {
        ServiceProvider serviceProvider = m_serviceProviders.get(entityID);
        if (serviceProvider == null)
            throw new MetadataProviderException("No service provider is registered as " + entityID + ".");
        return serviceProvider.m_assertionConsumerUrl;
    }

    @Override
    public String buildIdpSamlResponse(String entityID, HttpSession session, Principal user,
        HashMap<String, String> attributes)
    {
        throw new UnsupportedOperationException(
            "This console's identity provider is a stand-in without a signing key: it can't sign a SAML response.");
    }

    @Override
    public void executeIdpLogout(HttpServletRequest request, HttpServletResponse response, Principal user,
        HttpSession session)
    {
        throw new UnsupportedOperationException(
            "This console's identity provider is a stand-in: it has no single sign-on session to log out of.");
    }
}
