package com.belbeno.nexpose.vmware.nsx;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.xml.SAXReflectImporter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Imports NSX Manager configuration into the system by making use of the SAXReflectImporter to reflected onto NSXConfig objects
 */
public class NSXConfigImporter extends SAXReflectImporter {
    
    /**
     * The NSX Manager configuration imported.
     */
    private NSXConfig m_nsxConfig;
    
    /**
     * The silo ID to use for the NSX Manager Configuration
     */
    private SiloID m_siloID;
    
    /**
     * Constructor for the NSX Manager Importer
     * @param siloID - The silo ID used to construct the NSX Manager Configuration
     */
    public NSXConfigImporter(SiloID siloID) {
        m_siloID = siloID;
    }
    
    /**
     * Gets the NSX Manager configuration parsed
     * @return The NSX Manager configuration
     */
    public NSXConfig getNSXConfig() {
        return m_nsxConfig;
    }
    /**
     * Parses out the NSX Manager configuration
     * @param attributes The attributes of the NSX Manager configuration
     * @throws SAXException If a required attribute is missing or the port is invalid
     */
    public void start_nsxConfig(Attributes attributes) throws SAXException {
        // This relies on reset() having created m_nsxConfig. Before that, it throws
        // NullPointerException.
        String address = attributes.getValue("fqdn");
        
        // Only a missing or empty value becomes a SAXParseException. A blank or over-long address
        // fails in setAddress with IllegalArgumentException instead.
        if (address == null || address.isEmpty()) {
            throw new SAXParseException("NSX Manager Connection address must be specified.", m_locator);
        } else {
            m_nsxConfig.setAddress(address);
        }
        
        String name = attributes.getValue("name");
        if (name != null) {
            // The name is trimmed before setName, so names imported here are stored without
            // surrounding whitespace.
            name = name.trim();
        }
        
        if (name == null || name.isEmpty()) {
        	throw new SAXParseException("NSX Manager Connection name must be specified.", m_locator);
        } else {
        	m_nsxConfig.setName(name);
        }
        
        String portString = attributes.getValue("port");
        
        if(portString == null || portString.isEmpty()) {
            throw new SAXParseException("NSX Manager Connection port must be specified.", m_locator);
        } else {
            // Only non-numeric text becomes a SAXParseException. A number other than 443 escapes
            // setPort as an IllegalArgumentException.
            try {
                int port = Integer.parseInt(portString);
                m_nsxConfig.setPort(port);
            } catch (NumberFormatException e) {
                throw new SAXParseException("Invalid port number: " + portString, m_locator);
            }
        }
        
        String userName = attributes.getValue("username");
        String password = attributes.getValue("password");
        // A missing username throws IllegalArgumentException from setCredentials, while a missing
        // password is allowed.
        m_nsxConfig.setCredentials(userName, password);
        
        String callbackAddress = attributes.getValue("callback_address");
        m_nsxConfig.setCallbackAddress(callbackAddress);
        
        // A missing or non-numeric id throws NumberFormatException, which is not turned into a
        // SAXParseException.
        int id = Integer.parseInt(attributes.getValue("id"));
        
        // An id of zero or below leaves the config ID null, so the configuration counts as not yet
        // persisted.
        if(id > 0) {
            m_nsxConfig.setNSXConfigID(new NSXConfigID(id));
        }
    }

    /**
     * Prepares the importer for parsing of a new set of NSX Manager configuration from XML
     */
    @Override
    public void reset() {
        super.reset();
        // Every parse starts from a fresh NSXConfig bound to this importer's silo ID.
        m_nsxConfig = new NSXConfig(m_siloID);
    }

    
}
