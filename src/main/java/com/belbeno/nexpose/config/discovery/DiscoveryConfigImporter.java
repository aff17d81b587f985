/*
 * Turns one DiscoveryConfig XML element into a DiscoveryConfig by reading its attributes into a
 * DiscoveryConfigBuilder and keeping the result of create(). The start handler is reached through
 * SAXReflectImporter's method dispatch, per its own comment. Missing or malformed id, engine id,
 * name and port attributes raise SAXParseException with the parser's location. Values the builder
 * or an enum valueOf rejects surface as IllegalArgumentException instead. reset() puts the
 * NEW_CONFIG sentinel back, so after a reset and before a successful element the getter returns
 * that sentinel.
 */
package com.belbeno.nexpose.config.discovery;

import com.google.common.base.Strings;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.discovery.DiscoveryCollectionMethod;
import com.belbeno.nex.domain.discovery.DiscoverySource;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.nsc.site.discovery.DiscoveryProtocol;
import com.belbeno.nex.nsc.site.discovery.DiscoveryType;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.nexpose.config.ConfigID;
import com.belbeno.xml.SAXReflectImporter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Importer to handle importing a DiscoveryConfig object
 */
public class DiscoveryConfigImporter extends SAXReflectImporter
{
    private DiscoveryConfig m_discoveryConfig;
    /**
     * Used only to scope parsed config IDs; engine IDs are given MultiTenancyScope.SILO instead.
     */
    private SiloID m_siloID;

    /**
     * @param siloID the silo the imported config IDs belong to
     */
    public DiscoveryConfigImporter(SiloID siloID) {
        m_siloID = siloID;
    }

    /**
     * Returns the built DiscoveryConfig object
     * @return Previously built DiscoveryConfig object
     */
    public DiscoveryConfig getDiscoveryConfig()
    {
        return m_discoveryConfig;
    }

    /**
     * Called explicitly from the method dispatcher
     * @param attrs The attribute representation being parsed
     */
    public void start_DiscoveryConfig(Attributes attrs) throws SAXException {
        /* Strategy:
         * 1. Build the DiscoveryConfig object
         * 2. Return the object in getDiscoveryConfig
         * This allows us to ensure that the object is a valid object before it is returned
         */
        DiscoveryConfigBuilder builder = DiscoveryConfigBuilder.newInstance();

        // Read in the config from the attributes
        DiscoveryType type = null;
        // The trimmed value must be the exact name of a DiscoveryType constant, or valueOf throws
        // IllegalArgumentException; an absent or blank attribute falls back to VSPHERE.
        String typeString = attrs.getValue("type");
        if(typeString != null && !(typeString = typeString.trim()).isEmpty()) {
            type = DiscoveryType.valueOf(typeString);
        } else {
            type = DiscoveryType.VSPHERE;
        }
        builder.setType(type);

        // Only the exact string "1" enables the flag; an absent attribute or "true" leaves it
        // false.
        builder.setUsePrivateIPAddress("1".equals(attrs.getValue("usePrivateIPAddress")));
        builder.setAwsArn(attrs.getValue("awsArn"));
        builder.setAwsSessionName(attrs.getValue("awsSessionName"));
        builder.setUsePrivateIPAddressForEngine("1".equals(attrs.getValue("usePrivateIPAddressForEngine")));

        String configIdValue = attrs.getValue("id");
        if (!Strings.isNullOrEmpty(configIdValue)) {
            try{
                long configID = Long.parseLong(configIdValue);
                // The NULL_ID value is accepted but not passed on, so the built config keeps a
                // null config ID.
                if(configID != ConfigID.NULL_ID.getID()) {
                    builder.setConfigID(new ConfigID(m_siloID,configID));
                }
            } catch ( NumberFormatException e ){
                throw new SAXParseException("Invalid Discovery Config ID: " + configIdValue, m_locator);
            }
        } else {
            throw new SAXParseException("Config ID must be specified.", m_locator);
        }

        String engineIdValue = attrs.getValue("engineid");
        if (!Strings.isNullOrEmpty(engineIdValue)) {
            try {
                int engineID = Integer.parseInt(engineIdValue);
                // Zero and negative IDs are rejected. The SAXParseException thrown here is not
                // caught by the NumberFormatException handler below.
                if (engineID > 0) {
                    builder.setEngineID(new EngineID(MultiTenancyScope.SILO, engineID));
                } else {
                    throw new SAXParseException("Invalid engine ID: " + engineIdValue, m_locator);
                }
            } catch (NumberFormatException e) {
                throw new SAXParseException("Invalid engine ID: " + engineIdValue, m_locator);
            }
        } else {
            throw new SAXParseException("Engine ID must be specified.", m_locator);
        }

        String fqdnString = attrs.getValue("fqdn");
        // Empty fqdn, region and folder attributes are skipped rather than passed to the builder,
        // which would reject them as empty.
        if (!Strings.isNullOrEmpty(fqdnString)) {
            builder.setAddress(fqdnString);
        }

        String region = attrs.getValue("region");
        if(!Strings.isNullOrEmpty(region)) {
            builder.setRegion(region);
        }

        String path = attrs.getValue("folder");
        if(!Strings.isNullOrEmpty(path)) {
            builder.setPath(path);
        }

        // After nullToEmpty the value is never null, so only the emptiness test decides; the
        // trimmed name is what the builder stores.
        String nameString = Strings.nullToEmpty(attrs.getValue("name")).trim();
        if (nameString != null && !nameString.isEmpty()) {
            builder.setName(nameString);
        } else {
            throw new SAXParseException("Connection name must be specified.", m_locator);
        }

        /* Port specification is required. Ensure this is set correctly */
        String portString = attrs.getValue("port");
        if (Strings.isNullOrEmpty(portString)) {
            // Only AWS may omit the port and get its type's default; every other type needs the
            // attribute.
            if (DiscoveryType.AWS.equals(type)) {
                // AWS connections may omit the port and get the default one
                builder.setPort(DiscoveryType.AWS.getDefaultPort());
            } else {
                throw new SAXParseException("Connection port must be specified.", m_locator);
            }
        } else {
            try {
                int portNumber = Integer.parseInt(portString);
                // A parsed number outside the valid port range fails in the builder with
                // IllegalArgumentException, not SAXParseException.
                builder.setPort(portNumber);
            } catch (NumberFormatException e) {
                throw new SAXParseException("Invalid port number: " + portString, m_locator);
            }
        }

        String protocolString = attrs.getValue("protocol");
        if (!Strings.isNullOrEmpty(protocolString)) {
            // The protocol, collection method and event source strings must match enum constant
            // names exactly, or valueOf throws IllegalArgumentException.
            DiscoveryProtocol protocol = Enum.valueOf(DiscoveryProtocol.class, protocolString);
            builder.setProtocol(protocol);
        }

        String discoveryCollectionMethodString = attrs.getValue("collectionmethod");
        if (!Strings.isNullOrEmpty(discoveryCollectionMethodString)) {
            DiscoveryCollectionMethod discoveryCollectionMethod = DiscoveryCollectionMethod.valueOf(discoveryCollectionMethodString);
            builder.setDiscoveryCollectionMethod(discoveryCollectionMethod);
        }

        if (!Strings.isNullOrEmpty(attrs.getValue("eventsource"))) {
            DiscoverySource discoverySource = DiscoverySource.valueOf(attrs.getValue("eventsource"));
            builder.setDiscoverySource(discoverySource);
        }

        String exchangeHostname = attrs.getValue("exchangeHostname");
        if (!Strings.isNullOrEmpty(exchangeHostname)) {
            builder.setExchangeHostname(exchangeHostname);
        }

        String username = attrs.getValue("username");
        // The builder has no decryptor, so a password attribute is stored as read, and a missing
        // one gives credentials with a null password. Without a user name the password attribute
        // is ignored.
        if (!Strings.isNullOrEmpty(username)) {
            builder.setCredentials(username, attrs.getValue("password"));
        }

        String exchangeUsername = attrs.getValue("exchangeUsername");
        // These are the last attributes read; create() runs right after, so failures of its
        // type-specific required-field checks are thrown from here as IllegalArgumentException and
        // no config is stored.
        if (!Strings.isNullOrEmpty(exchangeUsername)) {
            builder.setExchangeCredentials(exchangeUsername, attrs.getValue("exchangePassword"));
        }

        // All information gathered, build the connection
        m_discoveryConfig = builder.create();
    }

    @Override
    public void reset() {
        super.reset();
        // The parent state is reset first, then the last result is replaced by the sentinel so a
        // later parse does not expose the previous element's config.
        m_discoveryConfig = DiscoveryConfig.NEW_CONFIG;
    }
}
