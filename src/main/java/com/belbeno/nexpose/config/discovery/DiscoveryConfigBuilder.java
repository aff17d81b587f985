package com.belbeno.nexpose.config.discovery;

import com.google.common.base.Strings;
import com.belbeno.auth.EncryptedCredentials;
import com.belbeno.auth.EncryptedUserCredentials;
import com.belbeno.auth.UserCredentials;
import com.belbeno.net.IPAddress;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.net.NetUtils;
import com.belbeno.nex.domain.discovery.DiscoveryCollectionMethod;
import com.belbeno.nex.domain.discovery.DiscoverySource;
import com.belbeno.nex.domain.discovery.vmware.VMWareConstants;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.nsc.site.discovery.DiscoveryProtocol;
import com.belbeno.nex.nsc.site.discovery.DiscoveryType;
import com.belbeno.nexpose.config.ConfigID;
import com.belbeno.nexpose.discovery.activesync.ActiveSyncConstants;
import com.belbeno.nexpose.discovery.dhcp.DHCPConstants;
import com.belbeno.nexpose.discovery.sonar.SonarConstants;

import java.security.GeneralSecurityException;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A helper class to create DiscoveryConfig objects
 */
public class DiscoveryConfigBuilder
{
    private DiscoverySource m_discoverySource;
    private DiscoveryCollectionMethod m_discoveryCollectionMethod;
    private String m_address;
    private String m_region;
    private String m_path;
    private String m_name;
    private UserCredentials m_credentials;
    private Pattern m_userNamePattern = Pattern.compile("(.*)\\\\{1}?(.+)");
    private Integer m_port;
    private DiscoveryProtocol m_protocol;
    /**
     * Defaults to VSPHERE, so a builder whose type is never set is checked in create() as a
     * vSphere connection.
     */
    private DiscoveryType m_type = DiscoveryType.VSPHERE;
    private boolean m_usePrivateIPAddress;
    private String m_awsArn;
    private String m_awsSessionName;
    private boolean m_usePrivateIPAddressForEngine;
    private boolean m_isAWSRestricted;
    private String m_exchangeHostname;
    private UserCredentials m_exchangeCredentials;
    private ConfigID m_configID;
    private EngineID m_engineID;
    private SearchCriteria m_assetCriteria;
    /**
     * Read only by asCredential; it is null when the builder comes from the no-argument
     * newInstance().
     */
    private final DiscoveryConfigDecryptor m_decryptor;

    public static DiscoveryConfigBuilder newInstance(DiscoveryConfigDecryptor decryptor)
    {
        return new DiscoveryConfigBuilder(decryptor);
    }

    public static DiscoveryConfigBuilder newInstance()
    {
        return new DiscoveryConfigBuilder(null);
    }

    private DiscoveryConfigBuilder(DiscoveryConfigDecryptor decryptor)
    {
        // The decryptor may be null, in which case passwords are taken as given
        m_decryptor = decryptor;
    }

    /**
     * Overwrites every field from the given config, including ones it holds as null, so setters
     * called before seeding are lost. Call setters afterwards to change single values before
     * create().
     */
    public DiscoveryConfigBuilder seedWith(DiscoveryConfig discoveryConfig)
    {
        m_address = discoveryConfig.getAddress();
        m_region = discoveryConfig.getAddress();
        m_path = discoveryConfig.getAddress();
        m_assetCriteria = discoveryConfig.getAssetCriteria();
        m_configID = discoveryConfig.getConfigID();
        m_credentials = discoveryConfig.getCredentials();
        m_discoveryCollectionMethod = discoveryConfig.getDiscoveryCollectionMethod();
        m_discoverySource = discoveryConfig.getDiscoverySource();
        m_engineID = discoveryConfig.getEngineID();
        m_exchangeCredentials = discoveryConfig.getExchangeCredentials();
        m_exchangeHostname = discoveryConfig.getExchangeHostname();
        m_name = discoveryConfig.getName();
        m_port = discoveryConfig.getPort();
        m_protocol = discoveryConfig.getProtocol();
        m_type = discoveryConfig.getType();
        m_usePrivateIPAddress = discoveryConfig.isUsePrivateIPAddress();
        m_awsArn = discoveryConfig.getAwsArn();
        m_awsSessionName = discoveryConfig.getAwsSessionName();
        m_usePrivateIPAddressForEngine = discoveryConfig.isUsePrivateIPAddressForEngine();
        m_isAWSRestricted = discoveryConfig.isAWSRestricted();
        return this;
    }

    /**
     * The builder starts with a null config ID and create() passes it through unchecked; only this
     * setter refuses null.
     */
    public DiscoveryConfigBuilder setConfigID(ConfigID id)
    {
        if (Objects.isNull(id)) {
            throw new IllegalArgumentException("configID cannot be set to null");
        }
        m_configID = id;
        return this;
    }

    /**
     * Set the engine ID, can be set to null to indicate the discovery connection does not
     * use an Engine.
     */
    public DiscoveryConfigBuilder setEngineID(EngineID id)
    {
        m_engineID = id;
        return this;
    }

    /**
     * A null address clears the field; any other value goes through validatedAddress, which
     * rejects empty or over-long values and normalizes IP literals.
     */
    public DiscoveryConfigBuilder setAddress(String address)
    {
        m_address = Objects.nonNull(address)? validatedAddress(address) : null;
        return this;
    }

    public DiscoveryConfigBuilder setRegion(String region)
    {
        m_region = Objects.nonNull(region)? validatedAddress(region) : null;
        return this;
    }

    /**
     * For DHCP_SERVICE connections that are not syslog-based, create() sends this path as the
     * config's region.
     */
    public DiscoveryConfigBuilder setPath(String path)
    {
        m_path = Objects.nonNull(path)? validatedAddress(path) : null;
        return this;
    }

    /**
     * The empty and length checks use the trimmed name, but the untrimmed name is stored, so
     * surrounding spaces are kept.
     */
    public DiscoveryConfigBuilder setName(String name)
    {
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("Discovery connection name cannot be null or empty.");
        }
        if(name.trim().length() > 255) {
            throw new IllegalArgumentException("The discovery configuration name must not be greater than 255 characters.");
        }
        m_name = name;
        return this;
    }

    /**
     * When both values are null or empty the credentials are cleared to null rather than rejected;
     * see asCredential for the other cases.
     */
    public DiscoveryConfigBuilder setCredentials(String username, String password)
    {
        m_credentials = asCredential(username, password);
        return this;
    }

    /**
     * The user id must be non-empty, but the password is not checked here.
     */
    public DiscoveryConfigBuilder setCredentials(final UserCredentials credentials)
    {
        if (credentials == null)
        {
            throw new IllegalArgumentException("The UserCredentials cannot be null.");
        }

        if (credentials.getUserId() == null || credentials.getUserId().isEmpty())
        {
            throw new IllegalArgumentException("The user id of the UserCredentials cannot be null.");
        }

        m_credentials = credentials;

        return this;
    }

    public DiscoveryConfigBuilder setExchangeHostname(String exchangeHostname)
    {
        // Null is allowed and clears the hostname; only the trimmed length is limited to 255.
        if (exchangeHostname != null &&  exchangeHostname.trim().length() > 255){
            throw new IllegalArgumentException("The discovery configuration exchange hostname must not be greater than 255 characters.");
        }

        m_exchangeHostname = exchangeHostname;

        return this;
    }

    public DiscoveryConfigBuilder setExchangeCredentials(final UserCredentials exchangeCredentials)
    {
        // A null argument clears the exchange credentials; a non-null one must carry a non-empty
        // user id.
        if(Objects.nonNull(exchangeCredentials)) {
          if (exchangeCredentials.getUserId() == null || exchangeCredentials.getUserId().isEmpty()) {
            throw new IllegalArgumentException("The user id of the ExchangeCredentials cannot be null.");
          }
        }

        m_exchangeCredentials = exchangeCredentials;

        return this;
    }

    public DiscoveryConfigBuilder setExchangeCredentials(String exchangeUsername, String exchangePassword)
    {
        m_exchangeCredentials = asCredential(exchangeUsername, exchangePassword);
        return this;
    }

    public DiscoveryConfigBuilder setAssetCriteria(SearchCriteria assetCriteria)
    {
        m_assetCriteria = assetCriteria;
        return this;
    }

    /**
     * Null clears the port, which create() later rejects for types that need one; any non-null
     * value must pass NetUtils.isValidPort.
     */
    public DiscoveryConfigBuilder setPort(Integer port)
    {
        if ((Objects.nonNull(port)) && (!NetUtils.isValidPort(port))) {
            throw new IllegalArgumentException("Enter a valid port number.");
        }
        m_port = port;

        return this;
    }

    public DiscoveryConfigBuilder setProtocol(DiscoveryProtocol protocol)
    {
        if (protocol == null) {
            throw new IllegalArgumentException("The protocol cannot be null.");
        }
        m_protocol = protocol;
        return this;
    }

    /**
     * Sets the discovery type
     * 
     * @param type the discovery type
     * @return builder instance
     */
    public DiscoveryConfigBuilder setType(DiscoveryType type) {
        // Unlike the other setters, a null type raises NullPointerException, not
        // IllegalArgumentException.
        m_type = Objects.requireNonNull(type, "The type must not be null");
        return this;
    }

    public DiscoveryConfigBuilder setUsePrivateIPAddress(final boolean usePrivateIPAddress) {
        m_usePrivateIPAddress = usePrivateIPAddress;
        return this;
    }

    /**
     * Sets the capability which indicates if the private ip address of the external engine should
     * be used for this discovery connection or not by the collector.
     *
     * @param isEnabled
     *        the new usePrivateIPAddressForEngine flag value
     *
     * @return the DiscoveryConnection builder instance for call chaining
     */
    public DiscoveryConfigBuilder setUsePrivateIPAddressForEngine(boolean isEnabled)
    {
        m_usePrivateIPAddressForEngine = isEnabled;
        return this;
    }

    public DiscoveryConfigBuilder setAwsArn(String awsArn) {
        m_awsArn = awsArn;
        return this;
    }

    public DiscoveryConfigBuilder setAwsSessionName(String awsSessionName) {
        m_awsSessionName = awsSessionName;
        return this;
    }

    public DiscoveryConfigBuilder setIsAWSRestricted(boolean value) {
        m_isAWSRestricted = value;
        return this;
    }

    /**
     * Stored unchecked; create() requires it only for DHCP_SERVICE, where SYSLOG picks the
     * port-and-protocol branch.
     */
    public DiscoveryConfigBuilder setDiscoveryCollectionMethod(DiscoveryCollectionMethod discoveryCollectionMethod)
    {
        m_discoveryCollectionMethod = discoveryCollectionMethod;
        return this;
    }

    public DiscoveryConfigBuilder setDiscoverySource(DiscoverySource discoverySource)
    {
        m_discoverySource = discoverySource;
        return this;
    }
    
    /**
     * Sets the user name, without a password.
     * @param userName The domain and user name
     * @return builder instance
     */
    public DiscoveryConfigBuilder setUserName(String userName)
    {
        // Replaces any credentials already set with a password-less credential, so call it after
        // setCredentials only when the password should be dropped.
        if (userName == null || userName.isEmpty())
        {
            throw new IllegalArgumentException("Enter a user name.");
        }
        if (userName.length() > 255)
        {
            throw new IllegalArgumentException("The discovery configuration user name must not be greater than 255 characters.");
        }
        // "CORP\jdoe" gives domain "CORP" and user "jdoe"; "jdoe" keeps a null domain.
        Matcher matcher = m_userNamePattern.matcher(userName);
        String domain = null;
        if (matcher.matches())
        {
            domain = matcher.group(1);
            userName = matcher.group(2);
        }
        
        m_credentials = new UserCredentials(userName, null, domain);
        return this;
    }

    /**
     * Create the connection instance.
     */
    public DiscoveryConfig create()
    {
        // Locals left null stay null in the result unless the switch case for the type assigns
        // them, so each type carries only its own fields. The config ID, engine ID, private-IP
        // flags and AWS role fields pass through for every type.
        ConfigID configID = m_configID;
        EngineID engineID = m_engineID;
        DiscoverySource discoverySource = null;
        DiscoveryCollectionMethod discoveryCollectionMethod = null;
        DiscoveryProtocol protocol = null;
        UserCredentials credentials = null;
        String region = null;
        Integer port = null;
        SearchCriteria assetCriteria = null;
        String exchangeHostname = null;
        UserCredentials exchangeCredentials = null;
        boolean usePrivateIPAddress = m_usePrivateIPAddress;
        String awsArn = m_awsArn;
        String awsSessionName = m_awsSessionName;
        boolean usePrivateIPAddressForEngine = m_usePrivateIPAddressForEngine;
        boolean isAWSRestricted = m_isAWSRestricted;
        String name;
        DiscoveryType type;

        /*
            Null check the required parameters for the given connection type.
            This will throw an IllegalArgumentException if a required parameter is null.
         */
        try {
            name = Objects.requireNonNull(m_name, "missing required parameter 'name'");
            type = Objects.requireNonNull(m_type, "missing required parameter 'type'");
            // Types with no case here keep only name, type and the pass-through values; for those,
            // the only possible later change is the mobile criteria override.
            switch (type) {
                case DHCP_SERVICE:
                    discoveryCollectionMethod = Objects.requireNonNull(m_discoveryCollectionMethod, "missing required parameter 'collectionmethod'");
                    engineID = Objects.requireNonNull(m_engineID, "missing required parameter 'engineID'");
                    discoverySource = Objects.requireNonNull(m_discoverySource, "missing required parameter 'discoverySource'");
                    // A caller-given asset criteria wins; otherwise the DHCP device criteria are
                    // used.
                    assetCriteria = Objects.nonNull(m_assetCriteria) ? m_assetCriteria : DHCPConstants.getDHCPDeviceCriteria();
                    // Syslog collection needs a port and protocol and leaves the folder and
                    // credentials unset; the other collection methods need a folder and
                    // credentials instead.
                    if (DiscoveryCollectionMethod.SYSLOG.equals(discoveryCollectionMethod)) {
                        port = Objects.requireNonNull(m_port, "missing required parameter 'port'");
                        protocol = Objects.requireNonNull(m_protocol, "missing required parameter 'protocol'");
                        break;
                    }
                    // The folder set via setPath, not setRegion, becomes the region of a DHCP
                    // config.
                    region = Objects.requireNonNull(m_path, "missing required parameter 'folder'");
                    credentials = Objects.requireNonNull(m_credentials, "missing required parameter 'credentials'");
                    break;
                case SONAR:
                    // SONAR needs no other fields; it only gets a default asset criteria when none
                    // was set.
                    assetCriteria = Objects.nonNull(m_assetCriteria) ? m_assetCriteria : SonarConstants.getSonarDeviceCriteria();
                    break;
                case ACTIVESYNC_OFFICE365:
                    // Hardcode the exchange hostname
                    m_exchangeHostname = "outlook.office365.com";
                case ACTIVESYNC_POWERSHELL:
                    // Office365 and PowerShell both need an exchange hostname and exchange
                    // credentials, then fall through to the ActiveSync port default.
                    exchangeHostname = Objects.requireNonNull(m_exchangeHostname, "missing required parameter 'exchangeHostname'");
                    exchangeCredentials = Objects.requireNonNull(m_exchangeCredentials, "missing required parameter 'exchangeCredentials'");
                    // Intentional Fall through
                case ACTIVESYNC:
                    // Set the default port for active sync based connection types
                    m_port = type.getDefaultPort();
                    // Intentional fall through
                case VSPHERE:
                    // Reached directly for VSPHERE and by fall-through from the ActiveSync types,
                    // whose port was just replaced with the type's default, so a caller's port
                    // only counts for VSPHERE.
                    protocol = Objects.requireNonNull(m_protocol, "missing required parameter 'protocol'");
                    port = Objects.requireNonNull(m_port, "missing required parameter 'port'");
                    // Copies the address into the region field that the AWS step reads, so for
                    // these types the address is what is stored as the region and any setRegion
                    // value is replaced.
                    m_region = Objects.requireNonNull(m_address, "missing required parameter 'address'");
                    // Intentional fall through
                case AWS:
                    // A caller-given asset criteria is ignored on this path: vSphere, AWS and
                    // ActiveSync all get the virtual-machine criteria here, and mobile types are
                    // overridden just below.
                    assetCriteria = VMWareConstants.getVirtualMachineCriteria();
                    // For AWS this is the region given to setRegion; for the types that fell
                    // through it is the copied address.
                    region = Objects.requireNonNull(m_region, "missing required parameter 'region'");
                    credentials = Objects.requireNonNull(m_credentials, "missing required parameter 'credentials'");
                    break;
            }
            // Applied after the switch, so for mobile types it replaces whatever criteria the
            // switch case chose.
            if (m_type.isMobile()) {
                assetCriteria = ActiveSyncConstants.getActiveSyncDeviceCriteria();
            }
        } catch (NullPointerException ne) {
            // Every requireNonNull failure above becomes an IllegalArgumentException with the same
            // text, for example "missing required parameter 'port'" for a vSphere builder with no
            // port. Any other NullPointerException raised inside the block is converted the same
            // way.
            throw new IllegalArgumentException(ne.getMessage());
        }
        return new DiscoveryConfig(
                configID,
                engineID,
                name,
                type,
                discoverySource,
                discoveryCollectionMethod,
                region,
                credentials,
                port,
                protocol,
                exchangeHostname,
                exchangeCredentials,
                assetCriteria,
                usePrivateIPAddress,
                awsArn,
                awsSessionName,
                usePrivateIPAddressForEngine,
                isAWSRestricted);
    }

    /**
     * Builds credentials from a user name and an optional password. It returns null when both are
     * null or empty, and otherwise needs a non-empty user name of at most 255 characters. A null
     * password is allowed, but an empty one is rejected.
     */
    private UserCredentials asCredential(final String username, final String password)
    {
        if (Strings.isNullOrEmpty(username) && Strings.isNullOrEmpty(password)) {
            return null;
        }
        if (username == null || username.isEmpty())
        {
            throw new IllegalArgumentException("Enter a user name.");
        }
        if (username.length() > 255)
        {
            throw new IllegalArgumentException("The user name must not be greater than 255 characters.");
        }
        // Null and empty are told apart here: a null password yields credentials without one,
        // while "" fails.
        if (Objects.nonNull(password) && password.isEmpty()) {
            throw new IllegalArgumentException("The password of the connection cannot be empty");
        }
        // Same split as in setUserName: "CORP\jdoe" gives domain "CORP" and user "jdoe".
        Matcher matcher = m_userNamePattern.matcher(username);
        String domain = null;
        String plainUserName = username;
        if (matcher.matches())
        {
            domain = matcher.group(1);
            plainUserName = matcher.group(2);
        }
        UserCredentials userCredentials;
        // The password is taken as plain text when no decryptor was given or no password was
        // passed.
        if (m_decryptor == null || password == null)
        {
            userCredentials = new UserCredentials(plainUserName, password, domain);
        }
        else
        {
            // With a decryptor the password holds the encrypted credentials
            try
            {
                // With a decryptor, the password string is wrapped as EncryptedUserCredentials and
                // the decrypted object becomes the whole credential, so the user name and domain
                // parsed above are not used in this branch.
                userCredentials = (UserCredentials) m_decryptor.decrypt(new EncryptedUserCredentials(password));
            }
            catch (GeneralSecurityException gse)
            {
                // A decryption failure surfaces as an unchecked RuntimeException wrapping the
                // GeneralSecurityException, not as IllegalArgumentException.
                throw new RuntimeException(gse);
            }
        }

        return userCredentials;
    }

    /**
     * Shared by the address, region and path setters: it rejects empty input and values whose
     * trimmed length exceeds 255, and normalizes IP literals.
     */
    private String validatedAddress(String address)
    {
        if (Strings.isNullOrEmpty(address)) {
            throw new IllegalArgumentException("Discovery connection address cannot be null or empty.");
        }

        if (address.trim().length() > 255) {
            throw new IllegalArgumentException("The discovery configuration FQDN/IP address must not be greater than 255 characters.");
        }

        // Only strings NetUtils accepts as IP addresses are rewritten, to the IPAddress's toString
        // form; if IPAddress still rejects one, the error becomes IllegalArgumentException.
        if (NetUtils.isValidIPAddress(address))
        {
            try
            {
                return new IPAddress(address).toString();
            }
            catch (InvalidAddressException e)
            {
                throw new IllegalArgumentException("Invalid FQDN/IP address.");
            }
        }

        // Anything else, such as a hostname, is returned unchanged, untrimmed and unresolved.
        return address;
    }
}
