package com.belbeno.nexpose.vmware.nsx;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.belbeno.auth.UserCredentials;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.net.IPAddress;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.net.NetUtils;
import com.belbeno.nex.nsc.scan.ScanConfigID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An NSXConfig represents a single NSX Manager object on a specific device. An NSX Manager manages an NSX fabric, and an NSX fabric provides Guest Introspection
 * features to a single vCenter.
 */
public class NSXConfig {
    /**
     * The IDs used by NSX to identify objects this configuration creates on NSX Manager
     */
    public static enum NSXIdentifier {
        /**
         * The identifier for the NSXService.ServiceManager this configuration creates when installed.
         */
        SERVICE_MANAGER_ID,
        
        /**
         * The identifier for the NSXService.Service this configuration creates when installed.
         */
        SERVICE_ID,
        
        /**
         * The identifier for the NSXService.ServiceSpec this configuration creates when installed.
         */
        DEPLOYMENT_SPEC5_ID,
        
        /**
         * The identifier for the NSXService.ServiceDeploymentSpec this configuration creates when installed.
         */
        DEPLOYMENT_SPEC6_ID,
        
        /**
         * The identifier for the NSXService.ServiceDeployment this configuration creates when installed.
         */
        SERVICEINSTANCE_ID,
        
        /**
         * The identifier for the SolutionVendorTemplate this configuration creates when installed.
         */
        VENDOR_TEMPLATE_ID;
    }
    
    /**
     * A map of object identifiers to values that will be mapped to remote objects managed by the NSX Manager.
     */
    private Map<NSXIdentifier, String> m_nsxIds = new HashMap<NSXIdentifier, String>();
    
    /**
     * The local network address for the NSX Manager this configuration is mapped to.
     */
    private String m_address;
    
    /**
     * The public callback address for the assigned IP address. To allow NSX Manager to push alerts back through NAT.
     */
    private String m_callbackAddress;
    
    /**
     * The name used to attributed this NSX Manager configuration
     */
    private String m_name;
    
    /**
     * The credentials used to connect to this NSX Manager
     */
    private UserCredentials m_credentials;
    
    /**
     * The credentials used by NSX Manager to make calls into this application
     */
    private UserCredentials m_callbackCredentials;
   
    /** The pattern to use to parse the raw user name to support domain qualified user names */
    private static Pattern ms_userNamePattern = Pattern.compile("(.*)\\\\{1}?(.+)");
    
    /** The pattern to use to parse the callback raw user names */
    private static Pattern ms_callbackUserNamePattern = Pattern.compile("(.+)_nsx_(\\d+)_.+");
    
    /**
     * The port used by NSX Manager.
     */
    private int m_port;
    
    /**
     * The maximum length of the name and the address
     */
    private static final int MAX_LENGTH = 255;
    
    /**
     * The object identifier for this configuration in the database.
     */
    private NSXConfigID m_configID;
    
    /**
     * The SiloID of this configuration. This is not backed by the database, and will not be persisted or saved. 
     */
    private SiloID m_siloID;
    
    /**
     * ScanConfig IDs
     */
    private List<ScanConfigID> m_scanConfigID;
    
    /**
     * Constructor for this class. Instances of this class should be created using this constructor, and then populated via setters.
     */
    public NSXConfig(SiloID siloID) {
        // The config ID stays null until setNSXConfigID is called, and getCallbackCredentials
        // throws until then.
        m_scanConfigID = new ArrayList<>();
        m_siloID = siloID;
        m_configID = null;
    }
    
    /**
     * Gets the address of the NSX Managers for this NSXManager configuration.
     * @return The IP address of the NSX Manager to communicate with.
     */
    public String getAddress() {
        return m_address;
    }
    
    /**
     * Sets the address of the NSX Manager to connect to. A valid NSX Manager address is a non-null, non-empty string of not greater than 255 characters.
     * @param address The address to set for the NSX Manager. Must not be null or empty and not be greater than 255 characters.
     */
    public void setAddress(String address) {
        // The checks use the trimmed value, but only IP addresses are stored trimmed and
        // normalised through IPAddress. Anything else, such as a host name, is stored exactly as
        // passed.
        if(address == null || address.trim().isEmpty()) {
            throw new IllegalArgumentException("NSX Manager connection address cannot be null or empty.");
        } else if(address.trim().length() > MAX_LENGTH) {
            throw new IllegalArgumentException("The NSX Manager configuration FQDN/IP address must not be greater than 255 characters.");
        } else if(NetUtils.isValidIPAddress(address)) {
            try {
                m_address = new IPAddress(address.trim()).toString();
            } catch(InvalidAddressException e) {
                // This is thrown only if NetUtils accepts the text but IPAddress rejects its
                // trimmed form.
                throw new IllegalArgumentException("Invalid FQDN/IP address.");
            }
        } else {
            // Not an IP - what ever it is, we'll allow the user to use it.
            m_address = address;
        }
    }
    
    /**
     * Gets the name of this configuration.
     * @return The name of the configuration.
     */
    public String getName() {
        return m_name;
    }
    
    /**
     * Gets the types safe object identifier for this configuration
     * @return The object identifier for this configuration in the database. Null if this is a new one that has not been persisted yet.
     */
    public NSXConfigID getConfigID() {
        return m_configID;
    }
    
    /**
     * Sets the public/callback address of this configuration
     * @param callbackAddress - the public address of the NSX Manager. When NSX Manager creates alerts, it will call this address
     */
    public void setCallbackAddress(String callbackAddress) {
        m_callbackAddress = callbackAddress;
    }
    
    /**
     * Gets the public/callback address of this configuration
     * @return String
     */
    public String getCallbackAddress() {
        return m_callbackAddress;
    }
    
    /**
     * Specifies the name of this configuration. This is the user-friendly reference to what NSX Manager must be contacted in the event that a host needs to have
     * scans for a policy applied. The name must not be empty/null and not be greater than 255 characters.
     * @param name The name of this configuration. Must not be null or empty and must not be greater than 255 characters.
     */
    public void setName(String name) {
        // The length is checked on the trimmed name, but the name is stored untrimmed.
        if(name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("NSX Manager connection name cannot be null or empty.");
        } else {
            if(name.trim().length() > MAX_LENGTH) {
                throw new IllegalArgumentException("The NSX Manager configuration name must not be greater than 255 characters.");
            }
            
            m_name = name;
        }
    }
    
    /**
     * Sets the identifier for this configuration object in the database.
     * @param id The object identifier to assign to this configuration.
     */
    public void setNSXConfigID(NSXConfigID id) {
        m_configID = id;
    }
    
    /**
     * Sets the nsx identifiers for this configuration object in the database.
     * @param objIDs The nsx identifiers to assign to this configuration.
     */
    public void setNSXIdentifiers(Map<NSXIdentifier, String> objIDs) {
        Objects.requireNonNull(objIDs, "The objIDs parameter cannot be null");
        // The values are merged into the existing map. Keys absent from objIDs keep their old
        // values, and nothing is ever removed here.
        m_nsxIds.putAll(objIDs);
    }
    
    /**
     * Gets the nsx identifiers for this configuration object in the database.
     * @return The object IDs
     */
    public Map<NSXIdentifier, String> getNSXIdentifiers() {
        // Returns the live map, the same one getObjectIds returns, so changes made by callers
        // alter this configuration.
        return m_nsxIds;
    }
    
    /**
     * Gets the credentials used to connect to this NSX Manager
     * @return The user credentials to use to contact this NSX Manager
     */
    @JsonIgnore
    public UserCredentials getCredentials() {
        return m_credentials;
    }
    
    /**
     * Sets the credentials used to communicate with NSX Manager
     * @param userId The user ID used to the NSX Manager, optionally prefixed with a domain and a backslash
     * @param password The password for the given user, may be null but not blank
     */
    public void setCredentials(String userId, String password) {
        // A null password is accepted, and only a blank non-null one is rejected. The user ID is
        // not trimmed.
        if(userId == null || userId.isEmpty()) {
            throw new IllegalArgumentException("The user name of the NSX Manager connection cannot be null or empty");
        } else  if(password != null && password.trim().isEmpty()){
            throw new IllegalArgumentException("Cannot set password to an empty value");
        } else {
            // The pattern requires a backslash and splits at the last one, because the first group
            // is greedy. "CORP\jdoe" gives domain "CORP" and user "jdoe", while "a\b\c" gives
            // domain "a\b". A leading backslash gives an empty domain. Without a backslash the
            // whole value is the user and the domain stays null.
            Matcher matcher = ms_userNamePattern.matcher(userId);
            String domain = null;
            
            if(matcher.matches()) {
                domain = matcher.group(1);
                userId = matcher.group(2);
            }
            
            m_credentials = new UserCredentials(userId, password, domain);
        }
    }
    
    /**
     * Gets the credentials NSX Manager should use to make callbacks to this application
     * @return The credentials for NSX Manager to use to make callbacks
     */
    @JsonIgnore
    public UserCredentials getCallbackCredentials() {
        // The credentials are generated once and cached. Later calls return the same pair until
        // setCallbackCredentials replaces it.
        if(m_callbackCredentials == null) {
            if(m_configID == null || m_siloID == null) {
                throw new IllegalStateException("The configuration ID and siloID must be set to generate callback credentials.");
            }
            
            // This format must match ms_callbackUserNamePattern so the static parsers can recover
            // both IDs. Silo "testsilo1234" and config 600 give "testsilo1234_nsx_600_<millis>".
            String userId = m_siloID.toString() + "_nsx_" + m_configID.getID() + "_" + System.currentTimeMillis();
            // A random UUID string serves as the password, and the domain is null.
            String password = UUID.randomUUID().toString();
            
            m_callbackCredentials = new UserCredentials(userId, password, null);
        }
        
        return m_callbackCredentials;
    }
    
    /**
     * Sets the callback credentials used for this NSX Manager configuration.
     * @param credentials The credentials that have been assigned to this configuration.
     */
    public void setCallbackCredentials(UserCredentials credentials) {
        m_callbackCredentials = Objects.requireNonNull(credentials, "The callback credentials cannot be null");
    }
    
    /**
     * Gets the user name used for connecting to NSX Manager
     * @return The user name to connect to NSX Manager
     */
    public String getUserName() {
        if(m_credentials != null) {
            if(m_credentials.getAuthenticationRealm() == null || m_credentials.getAuthenticationRealm().isEmpty()) {
                return m_credentials.getUserId();
            } else {
                return m_credentials.getAuthenticationRealm() + "\\" + m_credentials.getUserId();
            }
        } else {
            return null;
        }
    }
    
    /**
     * Gets the callback user name which is made up of the SiloID and configuration ID.
     * @return The user name NSX Manager should authenticate with while making callbacks.
     */
    @JsonIgnore
    public String getCallbackUserName() {
        return getCallbackCredentials().getUserId();
    }
    
    /**
     * Gets the generated password to give NSX when registering the callback endpoint.
     * @return The generated password to give NSX when registering the callback endpoint.
     */
    @JsonIgnore
    public String getCallbackPassword() {
        return getCallbackCredentials().getPassword();
    }
    
    /**
     * Sets the credentials of this configuration 
     * @param credentials The credentials to use to connect to NSX Manager
     */
    public void setCredentials(UserCredentials credentials) {
        // The same rules apply as in setCredentials(String, String), except that the user ID is
        // taken as given with no domain split.
        if(credentials == null) {
            throw new IllegalArgumentException("The UserCredentials cannot be null.");
        } else if(credentials.getUserId() == null || credentials.getUserId().isEmpty()) {
            throw new IllegalArgumentException("The user id of the UserCredentials cannot be null.");
        } else if(credentials.getPassword() != null && credentials.getPassword().trim().isEmpty()) {
            throw new IllegalArgumentException("The password cannot be set to an emtpy value");
        } else {
            m_credentials = credentials;
        }
    }
    
    /**
     * Sets the HTTP/HTTPS port to use to connect to the NSX Manager on.
     * @param port The port to use to connect to NSX Manager on. Currently only 443 is accepted.
     */
    public void setPort(int port) {
        // The range check runs first, so an out-of-range port gets that message rather than the
        // 443 one.
        if(!NetUtils.isValidPort(port)) {
            throw new IllegalArgumentException("The port number " + port + " is not a valid port.");
        } else if(port != 443) {
            throw new IllegalArgumentException("Currently only port 443 is supported");
        }
        
        m_port = port;
    }
    
    /**
     * Gets the port used to connect to the NSX Manager
     * @return The port used to connect to the NSX Manager
     */
    public int getPort() {
        return m_port;
    }
    
    /**
     * Removes credentials from underlying UserCredentials object
     */
    public void clearCredentials() {
        if(m_credentials != null) {
            // The user ID and domain are kept and only the password is dropped, so getUserName
            // still works after clearing.
            m_credentials = new UserCredentials(m_credentials.getUserId(), null, m_credentials.getAuthenticationRealm());
        }
    }
    
    /**
     * Gets the SiloID of the configuration.
     * @return The SiloID for this NSX Manager configuration.
     */
    @JsonIgnore
    public SiloID getSiloID() {
        return m_siloID;
    }
    
    /**
     * Parses out the SiloID from the given calback user name
     * @param callbackUserName - the user name passed to the callback action. For example {@code testsilo1234_nsx_600_1500000000000}
     * @return The SiloID based on the callback user or null if not valid
     */
    @JsonIgnore
    public static SiloID getSiloIDForCallbackUser(String callbackUserName) {
        Objects.requireNonNull(callbackUserName, "The callback user cannot be null");
        // The first group is greedy, so the split falls at the last "_nsx_<digits>_".
        // "testsilo1234_nsx_600_1500000000000" gives silo "testsilo1234", and a silo ID that
        // itself contains "_nsx_<digits>_" still parses correctly.
        Matcher matcher = ms_callbackUserNamePattern.matcher(callbackUserName);
        if(matcher.matches()) {
            return new SiloID(matcher.group(1));
        } else {
            return null;
        }
    }
    
    /**
     * Parses out the NSXConfigID from the given calback user name
     * @param callbackUserName - the user name passed to the callback action. For example {@code testsilo1234_nsx_600_1500000000000}
     * @return The NSXConfigID based on the callback user or null if not valid
     */
    @JsonIgnore
    public static NSXConfigID getNSXConfigIDForCallbackUser(String callbackUserName) {
        Objects.requireNonNull(callbackUserName, "The callback user cannot be null");
        Matcher matcher = ms_callbackUserNamePattern.matcher(callbackUserName);
        if(matcher.matches()) {
            // Digits beyond the int range make Integer.parseInt throw NumberFormatException
            // instead of this method returning null.
            return new NSXConfigID(Integer.parseInt(matcher.group(2)));
        } else {
            return null;
        }
    }
    
    @JsonIgnore
    public Map<NSXIdentifier, String> getObjectIds() {
        // This is the same live map as getNSXIdentifiers, but it is hidden from JSON.
        return m_nsxIds;
    }
    
    public void addScanConfigID(ScanConfigID scanConfigID) {
        // Duplicates and null are not rejected.
        m_scanConfigID.add(scanConfigID);
    }

    @JsonIgnore
    public List<ScanConfigID> getScanConfigIDs() {
        // Returns the live list, so changes made by callers alter this configuration.
        return m_scanConfigID;
    }
}
