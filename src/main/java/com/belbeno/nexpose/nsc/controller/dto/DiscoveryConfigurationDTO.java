package com.belbeno.nexpose.nsc.controller.dto;

import com.belbeno.nex.domain.discovery.DiscoveryCollectionMethod;
import com.belbeno.nex.domain.discovery.DiscoverySource;
import com.belbeno.nex.nsc.site.discovery.DiscoveryProtocol;
import com.belbeno.nex.nsc.site.discovery.DiscoveryType;
import com.belbeno.nexpose.nsc.controller.dto.credentials.DomainAuthenticationDTO;

/**
 * A discovery connection as the connection pages show and edit it. The credentials carry no
 * password on the way out; on the way in, a password given is the new one.
 */
public class DiscoveryConfigurationDTO {
    private long m_id;
    private int m_engineId;
    private String m_name;
    private String m_address;
    private String m_path;
    private String m_region;
    private String m_connectionStatus;
    private DiscoveryType m_connectionType;
    private int m_port;
    private DiscoveryProtocol m_protocol;
    private boolean m_usePrivateIPAddress;
    private boolean m_usePrivateIPAddressForEngine;
    private DomainAuthenticationDTO m_credentials;
    private String m_exchangeHostname;
    private DomainAuthenticationDTO m_exchangeCredentials;
    private DiscoveryCollectionMethod m_discoveryCollectionMethod;
    private DiscoverySource m_discoverySource;
    private String m_awsArn;
    private String m_awsSessionName;

    public long getId() {
        return m_id;
    }

    public void setId(long id) {
        m_id = id;
    }

    public int getEngineId() {
        return m_engineId;
    }

    public void setEngineId(int engineId) {
        m_engineId = engineId;
    }

    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        m_name = name;
    }

    public String getAddress() {
        return m_address;
    }

    public void setAddress(String address) {
        m_address = address;
    }

    public String getPath() {
        return m_path;
    }

    public void setPath(String path) {
        m_path = path;
    }

    public String getRegion() {
        return m_region;
    }

    public void setRegion(String region) {
        m_region = region;
    }

    public String getConnectionStatus() {
        return m_connectionStatus;
    }

    public void setConnectionStatus(String connectionStatus) {
        m_connectionStatus = connectionStatus;
    }

    public DiscoveryType getConnectionType() {
        return m_connectionType;
    }

    public void setConnectionType(DiscoveryType connectionType) {
        m_connectionType = connectionType;
    }

    public int getPort() {
        return m_port;
    }

    public void setPort(int port) {
        m_port = port;
    }

    public DiscoveryProtocol getProtocol() {
        return m_protocol;
    }

    public void setProtocol(DiscoveryProtocol protocol) {
        m_protocol = protocol;
    }

    public boolean getUsePrivateIPAddress() {
        return m_usePrivateIPAddress;
    }

    public void setUsePrivateIPAddress(boolean usePrivateIPAddress) {
        m_usePrivateIPAddress = usePrivateIPAddress;
    }

    public boolean getUsePrivateIPAddressForEngine() {
        return m_usePrivateIPAddressForEngine;
    }

    public void setUsePrivateIPAddressForEngine(boolean usePrivateIPAddressForEngine) {
        m_usePrivateIPAddressForEngine = usePrivateIPAddressForEngine;
    }

    public DomainAuthenticationDTO getCredentials() {
        return m_credentials;
    }

    public void setCredentials(DomainAuthenticationDTO credentials) {
        m_credentials = credentials;
    }

    public String getExchangeHostname() {
        return m_exchangeHostname;
    }

    public void setExchangeHostname(String exchangeHostname) {
        m_exchangeHostname = exchangeHostname;
    }

    public DomainAuthenticationDTO getExchangeCredentials() {
        return m_exchangeCredentials;
    }

    public void setExchangeCredentials(DomainAuthenticationDTO exchangeCredentials) {
        m_exchangeCredentials = exchangeCredentials;
    }

    public DiscoveryCollectionMethod getDiscoveryCollectionMethod() {
        return m_discoveryCollectionMethod;
    }

    public void setDiscoveryCollectionMethod(DiscoveryCollectionMethod discoveryCollectionMethod) {
        m_discoveryCollectionMethod = discoveryCollectionMethod;
    }

    public DiscoverySource getDiscoverySource() {
        return m_discoverySource;
    }

    public void setDiscoverySource(DiscoverySource discoverySource) {
        m_discoverySource = discoverySource;
    }

    public String getAwsArn() {
        return m_awsArn;
    }

    public void setAwsArn(String awsArn) {
        m_awsArn = awsArn;
    }

    public String getAwsSessionName() {
        return m_awsSessionName;
    }

    public void setAwsSessionName(String awsSessionName) {
        m_awsSessionName = awsSessionName;
    }
}
