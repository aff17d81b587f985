/*
 * Holds one discovery connection's settings: identity, engine, type, endpoint, credentials, AWS
 * options and asset criteria. Most fields are fixed at construction, where a missing type falls
 * back to VSPHERE and a missing port or protocol falls back to the type's defaults. The type
 * drives behaviour: it picks the attribute columns, editability and default connection name. Only
 * AWS configs filter assets, first by instance type and elastic IP, then, when restricted, by VPC.
 * Only the connection status and the AWS ARN and session name can change afterwards.
 */
package com.belbeno.nexpose.config.discovery;

import com.amazonaws.services.ec2.model.InstanceType;
import com.belbeno.auth.UserCredentials;
import com.belbeno.log.LoggerConstants;
import com.belbeno.logging.LogContext;
import com.belbeno.nex.domain.database.querybuilder.discovery.AttributeColumn;
import com.belbeno.nex.domain.discovery.DiscoveryCollectionMethod;
import com.belbeno.nex.domain.discovery.DiscoverySource;
import com.belbeno.nex.domain.discovery.vmware.VMWareConstants;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.nsc.site.discovery.DiscoveryProtocol;
import com.belbeno.nex.nsc.site.discovery.DiscoveryType;
import com.belbeno.nexpose.config.ConfigID;
import com.belbeno.nexpose.discovery.DiscoveryAsset;
import com.belbeno.nexpose.discovery.activesync.ActiveSyncConstants;
import com.belbeno.nexpose.discovery.aws.AWSAttributeColumns;
import com.belbeno.nexpose.discovery.dhcp.DHCPConstants;
import com.belbeno.nexpose.discovery.sonar.SonarConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Represent a discovery configuration.
 */
public class DiscoveryConfig {
    public static final int MAX_LENGTH = 255;
    /**
     * Template with only the VSPHERE type and its default port and protocol set; every other field
     * is null or false.
     */
    public static DiscoveryConfig NEW_CONFIG = new DiscoveryConfig(DiscoveryType.VSPHERE);

    private final ConfigID m_configID;

    private final EngineID m_engineID;

    private final DiscoveryType m_type;
    
    private final DiscoverySource m_discoverySource;
    
    private final DiscoveryCollectionMethod m_discoveryCollectionMethod;

    private final String m_address;

    private final String m_name;

    private final UserCredentials m_credentials;

    /**
     * Neither constructor sets this, so it stays null until setConnectionStatus is called.
     */
    private DiscoveryConfigConnectionStatus m_connectionStatus;

    private final SearchCriteria m_assetCriteria;

    private final int m_port;
    
    private final boolean m_usePrivateIPAddress;

    private final boolean m_usePrivateIPAddressForEngine;

    private final boolean m_isAWSRestricted;

    /**
     * Unlike most fields these are mutable; setAwsArn and setAwsSessionName may replace them after
     * construction.
     */
    private String m_awsArn;

    private String m_awsSessionName;

    private final DiscoveryProtocol m_protocol;
    
    private final String m_exchangeHostname;
    
    private final UserCredentials m_exchangeCredentials;

    private static final String ALLOW_ALL_AWS_INSTANCE_TYPES_PROPERTY = "com.belbeno.aws.allow.all.instance.types";
    private static final boolean ms_allowAllAWSInstanceTypes;
    
    static {
    	// Read once when the class loads; parseBoolean gives false when the property is unset, and
    	// later changes to the property have no effect.
    	ms_allowAllAWSInstanceTypes = Boolean.parseBoolean(System.getProperty(ALLOW_ALL_AWS_INSTANCE_TYPES_PROPERTY));
    }
    
    public DiscoveryConfig(
        final ConfigID configID,
        final EngineID engineID,
        final String name,
        final DiscoveryType type,
        final DiscoverySource discoverySource,
        final DiscoveryCollectionMethod discoveryCollectionMethod,
        final String address,
        final UserCredentials credentials,
        final Integer port,
        final DiscoveryProtocol protocol,
        final String exchangeHostname,
        final UserCredentials exchangeCredentials,
        final SearchCriteria criteria,
        boolean usePrivateIPAddress,
        String discoveryArn,
        String discoverySessionName,
        boolean usePrivateIPAddressForEngine,
        boolean isAWSRestricted
    ) 
    {
        m_configID = configID;
        m_engineID = engineID;
        m_name = name;
        // m_type is resolved first because the port and protocol defaults below read it; for
        // example, a null type and a null port give VSPHERE's default port.
        m_type = type !=  null ? type : DiscoveryType.VSPHERE;
        m_discoverySource = discoverySource;
        m_discoveryCollectionMethod = discoveryCollectionMethod;
        m_address = address;
        m_credentials = credentials;
        // port is an Integer so that null can mean "not given"; an explicit 0 is kept as is.
        m_port = port != null ? port : m_type.getDefaultPort();
        m_protocol = protocol != null ? protocol : m_type.getDefaultProtocol();
        m_exchangeHostname = exchangeHostname;
        m_exchangeCredentials = exchangeCredentials;
        m_assetCriteria = criteria;
        m_usePrivateIPAddress = usePrivateIPAddress;
        m_awsArn = discoveryArn;
        m_awsSessionName = discoverySessionName;
        m_usePrivateIPAddressForEngine = usePrivateIPAddressForEngine;
        m_isAWSRestricted = isAWSRestricted;
    }

    /**
     * Creates a default DiscoveryConfig of the passed type. No parameters are set with the exception of the type.
     *
     * @param type The {@link DiscoveryType} to create a {@link DiscoveryConfig} for
     */
    private DiscoveryConfig(final DiscoveryType type) {
        m_type = type;
        m_configID = null;
        m_engineID =  null;
        m_name = null;
        m_discoverySource = null;
        m_discoveryCollectionMethod = null;
        m_address = null;
        m_credentials = null;
        m_port = type.getDefaultPort();
        m_protocol = type.getDefaultProtocol();
        m_exchangeHostname = null;
        m_exchangeCredentials = null;
        m_assetCriteria = null;
        m_usePrivateIPAddress = false;
        m_awsArn = null;
        m_awsSessionName = null;
        m_usePrivateIPAddressForEngine = false;
        m_isAWSRestricted = false;
    }

    public ConfigID getConfigID() {
        return m_configID;
    }
    
    public EngineID getEngineID() {
        return m_engineID;
    }

    public String getAddress() {
        return m_address;
    }

    public String getName() {
        return m_name;
    }

    public UserCredentials getCredentials() {
        return m_credentials;
    }

    public String getUserName() {
        // Realm-qualified form: realm DOMAIN and user admin give DOMAIN\admin; a null or empty
        // realm gives just the user ID, and no credentials give null.
        if (m_credentials != null) {
            if (m_credentials.getAuthenticationRealm() != null &&
                    !m_credentials.getAuthenticationRealm().isEmpty()) {
                return m_credentials.getAuthenticationRealm() + "\\" + m_credentials.getUserId();
            }
            else {
                return m_credentials.getUserId();
            }
        }

        return null;
    }
    
    public String getExchangeHostname() {
        return m_exchangeHostname;
    }
    
    public UserCredentials getExchangeCredentials() {
        return m_exchangeCredentials;
    }

    public String getExchangeUserName() {
        if (m_exchangeCredentials != null) {
            if (m_exchangeCredentials.getAuthenticationRealm() != null &&
                    !m_exchangeCredentials.getAuthenticationRealm().isEmpty()) {
                return m_exchangeCredentials.getAuthenticationRealm() + "\\" + m_exchangeCredentials.getUserId();
            }
            else {
                return m_exchangeCredentials.getUserId();
            }
        }

        return null;
    }

    public String getConnectionStatus(){
        // Returns the status label, such as "Not Connected", or null if no status has been set
        // yet.
        return m_connectionStatus == null ? null : m_connectionStatus.getConnectionStatus();
    }

    public void setConnectionStatus(final DiscoveryConfigConnectionStatus connectionStatus){
        // A status can be replaced but never cleared back to null once set.
        if (connectionStatus == null){
            throw new IllegalArgumentException("Discovery config connection status cannot be null.");
        }
        m_connectionStatus = connectionStatus;
    }

    public SearchCriteria getAssetCriteria() {
        return m_assetCriteria;
    }

    public int getPort() {
        return m_port;
    }
    
    public DiscoveryProtocol getProtocol() {
        return m_protocol;
    }
    
    public DiscoveryType getType() {
        return m_type;
    }

    /**
     * Gets the default discovery connection name of this configuration's type.
     *
     * @return The discovery connection name
     */
    public String getDiscoveryConnectionName() {
        return m_type.getDefaultConnectionName();
    }

    public boolean isUsePrivateIPAddress() {
        return m_usePrivateIPAddress;
    }
    
    public String getAwsArn() {
        return m_awsArn;
    }
    
    public void setAwsArn(final String arn) {
        m_awsArn = arn;
    }
    
    public String getAwsSessionName() {
        return m_awsSessionName;
    }
    
    public void setAwsSessionName(final String sessionName) {
        m_awsSessionName = sessionName;
    }

    public boolean isUsePrivateIPAddressForEngine() {
        return m_usePrivateIPAddressForEngine;
    }

    public boolean isAWSRestricted() {
        return m_isAWSRestricted;
    }

    public boolean isEditable(){
        return m_type.isEditable();
    }

    public String getUniqueID(){
        // Needs a config ID; a config without one, such as NEW_CONFIG, throws NullPointerException
        // here.
        return String.valueOf(getConfigID().getID());
    }


    /**
     * Filters out unallowed assets by discovery type
     *
     * @param assets The assets to filter
     * @return The filtered assets
     */
    public Collection<DiscoveryAsset> filterOutUnallowedAssets(Collection<DiscoveryAsset> assets) {
        // Non-AWS types pass the same collection through untouched, while AWS gets a filtered
        // list.
        switch (m_type) {
            case AWS: return filterAssets(assets);
            default: return assets;
        }

    }

    public Set<AttributeColumn> getAttributeColumns() {
        // The three ActiveSync types share one column set, and any type not listed here, including
        // VSPHERE, falls back to the VMware columns.
        switch (m_type) {
            case AWS: return AWSAttributeColumns.getAttributeColumns();
            case ACTIVESYNC: return ActiveSyncConstants.getAttributeColumns();
            case ACTIVESYNC_POWERSHELL:
            case ACTIVESYNC_OFFICE365: return ActiveSyncConstants.getAttributeColumns();
            case DHCP_SERVICE: return DHCPConstants.getAttributeColumns();
            case SONAR: return SonarConstants.getAttributeColumns();
            default: return VMWareConstants.getAttributeColumns();
        }
    }

    /**
     * Filter assets based on instance type.
     *
     * Assets without an instance type, or of the m1.small, t1.micro or t2.nano instance types, are dropped, as are
     * assets without an elastic IP unless the private IP address is used for the engine. This filtering is bypassed
     * if the "com.belbeno.aws.allow.all.instance.types" system property is set to "true".
     *
     * @param assets Assets to filter
     * @return The filtered assets
     */
    private Collection<DiscoveryAsset> filterOutUnallowedAWSAssets(final Collection<DiscoveryAsset> assets){
    	// With the override on, the input collection itself is returned with no filtering at all.
    	if (ms_allowAllAWSInstanceTypes) {
    		return assets;
    	}
    	
        List<DiscoveryAsset> filteredAssets = new ArrayList<>(assets.size());

        for (DiscoveryAsset asset : assets) {
            String instanceType = asset.getAttribute("InstanceType");
            // Assets with no instance type are logged and dropped rather than kept.
            if (instanceType == null) {
                LoggerConstants.DEFAULT_LOGGER.error("AWS instance {} does not have an instance type", asset.getIPAddress());
            } else {
                // Lower-cased before comparing, so a value such as "T2.Nano" still matches t2.nano
                // and is dropped.
                instanceType = instanceType.toLowerCase();
                if (!instanceType.equals(InstanceType.M1Small.toString())
                        && !instanceType.equals(InstanceType.T1Micro.toString())
                        && !instanceType.equals(InstanceType.T2Nano.toString())) {
                    // Using the private IP for the engine keeps every allowed type; otherwise the
                    // asset needs an ElasticIP attribute that parseBoolean reads as true, so a
                    // missing attribute or "yes" drops it.
                    if (m_usePrivateIPAddressForEngine) {
                        filteredAssets.add(asset);
                    } else if (Boolean.parseBoolean(asset.getAttribute("ElasticIP"))) {
                        filteredAssets.add(asset);
                    } else {
                        LoggerConstants.DEFAULT_LOGGER.debug("Filtering out AWS instance without elastic ip: {}", asset.getIPAddress());
                    }
                } else {
                    LoggerConstants.DEFAULT_LOGGER.debug("Filtering out unallowed AWS {}: {}", instanceType, asset.getIPAddress());
                }
            }
        }
        return filteredAssets;
    }
    
    /**
     * Filters AWS assets by instance type; when AWS is restricted, non-VPC instances are filtered out as well.
     */
    private Collection<DiscoveryAsset> filterAssets(final Collection<DiscoveryAsset> assets) {
        final Collection<DiscoveryAsset> results;
        // Instance-type filtering always runs first, so the VPC check only sees assets that
        // survived it.
        if(isAWSRestricted()) {
            Collection<DiscoveryAsset> filteredAssets = filterOutUnallowedAWSAssets(assets);
            results = filterNonVPCAssets(filteredAssets);
        } else {
            results = filterOutUnallowedAWSAssets(assets);
        }

        return results;
    }
    
    /**
     * Keeps only the assets that have a VPC ID.
     */
    private Collection<DiscoveryAsset> filterNonVPCAssets(final Collection<DiscoveryAsset> assets) {
        Collection<DiscoveryAsset> filteredAssets = new ArrayList<>();
        String vpcId = "";
        
        for (DiscoveryAsset asset : assets) {
            vpcId = asset.getAttribute("VpcID");
            // Null and empty VPC IDs both count as outside a VPC and are dropped.
            if (vpcId != null  && vpcId.length() > 0) {
                filteredAssets.add(asset);
            }
        }
        
        return filteredAssets;
    }

    /**
     * Gets the discovery collection method this connection will be using.
     *
     * @return The collection method used for this connection
     */
    public DiscoveryCollectionMethod getDiscoveryCollectionMethod() {
        return m_discoveryCollectionMethod;
    }

    public DiscoverySource getDiscoverySource() {
        return m_discoverySource;
    }

    public static LogContext discoveryConfigContext(DiscoveryConfig discoveryConfig) {
		// Tags log entries with the connection's name under the "Connection Name" key; the config
		// passed in must not be null.
		return LogContext.context("Connection Name", discoveryConfig.getName());
	}

    /**
     * Maps each connection status to the display label that getConnectionStatus returns.
     */
    public enum DiscoveryConfigConnectionStatus{
        CONNECTED("Connected"),
        NOT_CONNECTED("Not Connected");
        private String m_value;

        public String getConnectionStatus(){
            return m_value;
        }

        DiscoveryConfigConnectionStatus(String value){
            m_value = value;
        }
    }
}
