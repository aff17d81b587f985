/*
 * Holds one asset reported by a discovery source. Its name, IP, MAC, OS and source details are
 * kept as strings in a single attribute map, while the IDs, type, event and timestamps live in
 * separate fields. An asset can be built from a DNS record, merged with a known Node through
 * update, and compared with another asset through getChanges, which returns a bit mask of
 * ChangeType flags. The typed getters read from the map, so putting a raw attribute under one of
 * the key constants changes what those getters return.
 */
package com.belbeno.nexpose.discovery;

import com.belbeno.labs.sonar.api.v2.type.DnsRecord;
import com.belbeno.log.LoggerConstants;
import com.belbeno.net.IAddress;
import com.belbeno.net.IPAddress;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.nex.domain.discovery.DiscoveryAssetID;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nexpose.node.Node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DiscoveryAsset {

    /**
     * These are the map keys used by the typed accessors; they share the attribute map with any
     * other entries.
     */
    public static final String SOURCE_NAME = "sourceName";
    public static final String SOURCE_TYPE = "sourceType";

    public static final String IP_ADDRESS = "ipAddress";
    public static final String NAME = "name";
    public static final String MAC_ADDRESS = "macAddress";
    public static final String OPERATING_SYSTEM = "operatingSystem";
    public static final String REMOVED = "removed";

    /**
     * Each flag is a distinct power of two, so several can be ORed into one int. For example, a
     * name change plus an OS change gives 1 | 32 = 33.
     */
    public enum ChangeType {
        CHANGED_ASSET_NAME(1),
        CHANGED_IP_ADDRESS(2),
        CHANGED_MAC_ADDRESS(4),
        CHANGED_UNIQUE_ID(8),
        CHANGED_TYPE(16),
        CHANGED_OS(32),
        CHANGED_ATTRIBUTES(64);

        private int m_changeType;

        public int getChangeType() {
            return m_changeType;
        }

        ChangeType(int type) {
            m_changeType = type;
        }
    }

    /**
     * Starts empty. setParentIDs replaces it by reference, so addParent then adds to the caller's
     * collection.
     */
    private Collection<String> m_parentIDs = new ArrayList<>();
    /**
     * setAttributes rejects null. getAttributes returns this live map, so edits made by a caller
     * change the asset.
     */
    private Map<String,String> m_attributes = new HashMap<>();
    private String m_uniqueID;
    private String m_type;
    private String m_event;
    private NodeID m_nodeID;
    private String m_eventDate;
    private Long m_discoveryTime;
    private Long m_timeLastSeen;
    private DiscoveryAssetID m_discoveryAssetID;

    public DiscoveryAsset() {
    }

    /**
     * Fills the name, IP and both timestamps from a DNS record; the discovery time and last-seen
     * time both start from the same source-date value.
     */
    public DiscoveryAsset(DnsRecord dnsRecord) {
        try {
            // If IPAddress rejects the address string, the failure is logged and the asset is
            // still built, just without an IP entry.
            setIPAddress(new IPAddress(dnsRecord.getIpAddress()));
        } catch (Exception ex) {
            LoggerConstants.DEFAULT_LOGGER.warn("Invalid IP address: " + dnsRecord.getIpAddress());
        }
        setName(dnsRecord.getDomainName());
        setDiscoveryTime(dnsRecord.getSourceDate().getTime());
        setTimeLastSeen(dnsRecord.getSourceDate().getTime());
    }

    public void setParentIDs(Collection<String> parentIDs) {
        m_parentIDs = parentIDs;
    }

    public Collection<String> getParentIDs() {
        return m_parentIDs;
    }

    public void addParent(String parentID) {
        m_parentIDs.add(parentID);
    }

    /**
     * Update this Asset with an existing Node.
     *
     * @param node the node used to update this asset
     */
    public void update(Node node) {
        DiscoveryAsset discoveredAsset = node.toDiscoveredAsset();

        // This asset must already carry a unique ID equal to the node's, or
        // IllegalArgumentException is thrown before anything is changed.
        if (getUniqueID() == null) {
            throw new IllegalArgumentException("Unique id cannot be null.");
        }

        if (!getUniqueID().equals(discoveredAsset.getUniqueID())) {
            throw new IllegalArgumentException("Cannot update discovered asset where node does not have the same unique id");
        }

        // The node ID is overwritten and the node's attributes are put over the existing ones.
        // Keys present in both take the node's value, and keys found only on this asset remain.
        setNodeID(discoveredAsset.getNodeID());
        // copy over all attributes of the node
        for(Map.Entry<String, String> entry : discoveredAsset.getAttributes().entrySet()) {
            addAttribute(entry.getKey(), entry.getValue());
        }
        
    }

    public void removeAttribute(String key) {
        m_attributes.remove(key);
    }

    public Map<String, String> getAttributes() {
        return m_attributes;
    }

    public void addAttribute(String key, String value) {
        m_attributes.put(key, value);
    }

    public void setAttributes(Map<String, String> attributes) {
        if (attributes == null) {
            throw new IllegalArgumentException("Attributes cannot be null.");
        }
        // Stores the given map itself, so later changes made by the caller show through here.
        m_attributes = attributes;
    }

    public String getAttribute(String key) {
        return m_attributes.get(key);
    }

    public String getUniqueID() {
        return m_uniqueID;
    }

    public void setUniqueID(String uniqueID) {
        m_uniqueID = uniqueID;
    }

    public String getType() {
        return m_type;
    }

    public void setType(String discoveredType) {
        m_type = discoveredType;
    }

    public DiscoveryAssetID getDiscoveryAssetID() {
        return (m_discoveryAssetID);
    }

    public void setDiscoveryAssetID(final DiscoveryAssetID discoveryAssetID) {
        m_discoveryAssetID = discoveryAssetID;
    }

    public String getSourceName() {
        return m_attributes.get(SOURCE_NAME);
    }

    public void setSourceName(String sourceName) {
        m_attributes.put(SOURCE_NAME, sourceName);
    }

    public String getSourceType() {
        return m_attributes.get(SOURCE_TYPE);
    }

    public void setSourceType(String sourceType) {
        m_attributes.put(SOURCE_TYPE, sourceType);
    }

    public String getName() {
        return m_attributes.get(NAME);
    }

    public void setName(String name) {
        m_attributes.put(NAME, name);
    }

    /**
     * The stored string is parsed on every call; a missing or unparsable value yields null rather
     * than an exception.
     */
    public IPAddress getIPAddress() {
        String ipAddressString;
        IPAddress ipAddress = null;
        ipAddressString = (m_attributes.get(IP_ADDRESS));
        if (ipAddressString != null) {
            try {
                ipAddress = new IPAddress(ipAddressString);
            } catch (InvalidAddressException e) {
                // leave the ip address as null
            }
        }
        return ipAddress;
    }

    public void setIPAddress(IAddress<?> ipAddress) {
        if (ipAddress == null) {
            throw new IllegalArgumentException("The ip address cannot be null or empty");
        }
        // Stores the address's toString form, which getIPAddress parses back when read.
        m_attributes.put(IP_ADDRESS,ipAddress.toString());
    }

    public String getOSName() {
        return m_attributes.get(OPERATING_SYSTEM);
    }

    public void setOSName(String osName) {
        // Blank values such as "  " are rejected, but the untrimmed value is what gets stored;
        // setMACAddress follows the same rule.
        if (osName == null || osName.trim().isEmpty()) {
            throw new IllegalArgumentException("The OS cannot be null or empty");
        }
        m_attributes.put(OPERATING_SYSTEM,osName);
    }

    public String getMACAddress() {
        return m_attributes.get(MAC_ADDRESS);
    }

    public void setMACAddress(String macAddress) {
        if (macAddress == null || macAddress.trim().isEmpty()) {
            throw new IllegalArgumentException("The mac address cannot be null or empty");
        }
        m_attributes.put(MAC_ADDRESS, macAddress);
    }

    /**
     * Each field is compared only when compareTo has a non-null value for it, so a value missing
     * on the other side never counts as a change.
     */
    public int getChanges(DiscoveryAsset compareTo) {
        int change = 0;
        String name;
        IPAddress ipAddress;
        String macAddress;
        String type;
        String uniqueID;
        String osName;
        Map<String,String> attributes;

        // A null comparison sets all six field bits. The attributes bit is added only when this
        // asset has a non-empty name, so with the name "db1" the mask is 127, and with no name it
        // is 63.
        if (compareTo == null) {
            change |= ChangeType.CHANGED_ASSET_NAME.getChangeType();
            change |= ChangeType.CHANGED_IP_ADDRESS.getChangeType();
            change |= ChangeType.CHANGED_MAC_ADDRESS.getChangeType();
            change |= ChangeType.CHANGED_TYPE.getChangeType();
            change |= ChangeType.CHANGED_UNIQUE_ID.getChangeType();
            change |= ChangeType.CHANGED_OS.getChangeType();
            if (getName() != null && getName().length() > 0) {
                change |= ChangeType.CHANGED_ATTRIBUTES.getChangeType();
            }
        } else {
            name = compareTo.getName();
            ipAddress = compareTo.getIPAddress();
            macAddress = compareTo.getMACAddress();
            type = compareTo.getType();
            uniqueID = compareTo.getUniqueID();
            osName = compareTo.getOSName();
            attributes = compareTo.getAttributes();


            if ((name != null) && (!(name.equals(getName())))) {
                change |= ChangeType.CHANGED_ASSET_NAME.getChangeType();
            }
            // IPs are compared as parsed IPAddress objects through IPAddress.equals, not as the
            // stored strings.
            if (ipAddress != null && !ipAddress.equals(getIPAddress())) {
                change |= ChangeType.CHANGED_IP_ADDRESS.getChangeType();
            }
            if ((macAddress != null) && (!(macAddress.equals(getMACAddress())))) {
                change |= ChangeType.CHANGED_MAC_ADDRESS.getChangeType();
            }
            if ((type != null) && (!(type.equals(getType())))) {
                change |= ChangeType.CHANGED_TYPE.getChangeType();
            }
            if ((uniqueID != null) && (!(uniqueID.equals(getUniqueID())))) {
                change |= ChangeType.CHANGED_UNIQUE_ID.getChangeType();
            }
            if ((osName != null) && (!(osName.equals(getOSName())))) {
                change |= ChangeType.CHANGED_OS.getChangeType();
            }
            // if the number of attributes changed then attributes changed or if one of the key/value attributes change
            // attributes have changed
            if (attributes != null && attributes.size() != getAttributes().size()) {
                // A different entry count alone sets the attributes bit, without comparing any
                // values.
                change |= ChangeType.CHANGED_ATTRIBUTES.getChangeType();
            } else {
                // When the sizes match, each key in the other map is looked up here, and a key
                // that is absent or has a different value sets the attributes bit. Because name,
                // IP, MAC and OS are stored as attributes, a change such as {name=a} against
                // {name=b} sets both the name bit and the attributes bit, giving 65.
                for (String key : attributes.keySet()) {
                    String existingValue = getAttribute(key);
                    String newValue = attributes.get(key);
                    // if the existing attribute is null or
                    // if the values of the new and existing don't match attributes have changed
                    if ((existingValue == null || !existingValue.equals(newValue))) {
                        change |= ChangeType.CHANGED_ATTRIBUTES.getChangeType();
                    }
                }
            }
        }
        return (change);
    }

    public void setNodeID(NodeID nodeID) {
        m_nodeID = nodeID;
    }

    public NodeID getNodeID() {
        return (m_nodeID);
    }

    public String getEvent() {
        return (m_event);
    }

    public void setEvent(String event) {
        m_event = event;
    }

    public String getEventDate() {
        return (m_eventDate);
    }

    public void setEventDate(String eventDate) {
        m_eventDate = eventDate;
    }

    /**
     * Both timestamps are boxed Longs and stay null until set, as they do after the no-argument
     * constructor.
     */
    public Long getDiscoveryTime() {
        return (m_discoveryTime);
    }

    public void setDiscoveryTime(Long discoveryTime) {
        m_discoveryTime = discoveryTime;
    }

    public Long getTimeLastSeen() {
        return (m_timeLastSeen);
    }

    public void setTimeLastSeen(Long timeLastSeen) {
        m_timeLastSeen = timeLastSeen;
    }
}
