package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.nexpose.nsc.api.legacy.v2.Resource;

import java.util.ArrayList;
import java.util.List;

/**
 * V2 API service JSON object
 *
 */
public class ServiceResource extends Resource
{
    private String m_name;
    
    /**
     * Stays 0 if never set.
     */
    private int m_port;
    
    private String m_protocol;
    
    /**
     * Starts empty so getVulnChecks never returns null unless null is set.
     */
    private List<VulnerabilityCheckResource> m_vulnChecks = new ArrayList<>();
    
    /**
     * Gets the name given to this service.
     * 
     * @return <code>String</code> name of the service
     */
    public String getName()
    {
        return m_name;
    }
    
    /**
     * Sets the name of this service.
     * 
     * @param name <code>String</code> to set for the service name
     * @return {@link ServiceResource} object.
     */
    public ServiceResource setName(String name)
    {
        m_name = name;
        return this;
    }
    
    /**
     * Gets the TCP/IP port number used by this service.
     * 
     * @return <code>int</code> port number value for service.
     */
    public int getPort()
    {
        return m_port;
    }
    
    /**
     * Sets the TCP/IP port number used by this service.
     * 
     * @param port <code>int</code> port number used by this service.
     * @return {@link ServiceResource} object.
     */
    public ServiceResource setPort(int port)
    {
        m_port = port;
        return this;
    }
    
    
    /**
     * Gets the network protocol used by this service.
     * 
     * @return <code>String</code> specifying the protocol.
     */
    public String getProtocol()
    {
        return m_protocol;
    }
    
    /**
     * Sets the network protocol used by this service.
     * 
     * @param protocol <code>String</code> representing the network protocol.
     * @return {@link ServiceResource} object.
     */
    public ServiceResource setProtocol(String protocol)
    {
        m_protocol = protocol;
        return this;
    }
    
    /**
     * Gets the list of Vulnerability Checks associated with this service.
     * 
     * @return List of {@link VulnerabilityCheckResource} objects associated with this service.
     */
    public List<VulnerabilityCheckResource> getVulnChecks()
    {
        return m_vulnChecks;
    }
    
    /**
     * Sets the list of Vulnerability Checks that are associated with this service.
     * 
     * @param vulnChecks List of {@link VulnerabilityCheckResource} to associate with this service.
     */
    @JsonProperty ("vulnerabilities")
    public void setVulnChecks(List<VulnerabilityCheckResource> vulnChecks)
    {
        m_vulnChecks = vulnChecks;
    }
}
