package com.belbeno.nexpose.node;

import com.belbeno.lang.Pair;
import com.belbeno.model.identity.IIdentifiable;
import com.belbeno.net.IAddress;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.discovery.DiscoveryAsset;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A representation of a node.
 */
public class Node implements Comparable<Node>, IIdentifiable<NodeID>
{

    public enum NodeFilter {
        POLICY_COMPLETED_BY_DAY,
        POLICY_ALL
    }

    /**
     * The current scan status for this node
     */
    public enum NodeScanStatus
    {
        COMPLETED('C'),

        STOPPED('S'),

        PAUSED('P'),

        ERROR('E'),

        /**
         * If the state is unknown
         */
        UNDEFINED('U');

        /**
         * Each constant carries a one-letter code, such as 'C' for COMPLETED, which getStatus
         * returns boxed.
         */
        private Character m_status;

        public Character getStatus()
        {
            return m_status;
        }

        NodeScanStatus(Character status)
        {
            m_status = status;
        }

    }

    /**
     * Leaves the ID null, so isNewNode returns true until setID is called.
     */
    public Node() {}
    public Node(NodeID nodeID)
    {
        setID(nodeID);
    }

    /**
     * Denotes the type of node (hierarchy or shallow) information that this
     * asset represents.
     */
    public enum NodeKind
    {
        /**
         * This string is the attribute key under which one of the other kinds' strings is stored.
         * It is not itself a kind a node takes.
         */
        NODE_KIND("node.kind"),
        /**
         * An update to one or many of the values of a node.
         */
        NODE_KIND_UPDATE_VALUE("node.update.value"),
        /**
         * An update to the hierarchy of a node.
         */
        NODE_KIND_UPDATE_HIERARCHY("node.update.hierachy"),
        /**
         * A node with the full set of information.
         */
        NODE_KIND_FULL("node.full"),
        /**
         * The node in question should be removed.
         */
        NODE_KIND_REMOVE("node.remove");


        private String m_name;

        NodeKind(String name)
        {
            m_name = name;
        }

        @Override
        public String toString()
        {
            return m_name;
        }

        /**
         * Matching is exact and case-sensitive against toString. A null or unknown name returns
         * null rather than throwing.
         */
        public static NodeKind getKind(String name)
        {
            for (NodeKind kind : NodeKind.values())
            {
                if (kind.toString().equals(name))
                {
                    return kind;
                }
            }
            return null;
        }
    }
    public static final String NAME_CHANGE_ATTRIBUTE = "name.change";
    public static final String PARENT_ATTRIBUTE = "parent";
    protected NodeID m_nodeID;
    /**
     * The status of this node
     */
    private char m_status;
    /**
     * The unique identifier for this node
     */
    private Pair<String, String> m_uniqueID;
    private List<String> m_names = new ArrayList<String>();
    /**
     * Insertion-ordered sets drop duplicates and keep first-added order, which getSystemName and
     * toDiscoveredAsset rely on.
     */
    private final Collection<String> m_macs = new LinkedHashSet<String>();
    private final Collection<IAddress<?>> m_ipAddresses = new LinkedHashSet<IAddress<?>>();
    /**
     * A repeated key replaces the earlier value.
     */
    private final Map<String, String> m_attributes = new HashMap<String, String>();
    /**
     * The end of the scan.
     */
    private Date m_scanEndDate;
    /**
     * Kept apart from m_scanEndDate; setting one never updates the other.
     */
    private long m_scanEndTime;

    /**
     * The start of the scan
     */
    private Date m_scanStart;
    /**
     * The ID of the scan where this node last was scanned
     */
    private ScanID m_scanID;
    /**
     * The current scan status for this node.
     */
    private Character m_scanStatus;

    public static final String DISCOVERY_TYPE = "type";

    public static final String DISCOVERY_SOURCE = "Discovery";

    /**
     *  The set of discovered parent IDs connected to the node
     */
    private final Collection<String> m_discoveredParents = new LinkedHashSet<String>();

    /**
     * The {@link com.belbeno.nex.nsc.asset.AssetID} that identifies the asset for this node.
     */
    private AssetID m_assetID;

    /**
     * Builds a DiscoveryAsset from this node. The type, name-change marker and node kind are taken
     * out of the plain attributes: the type becomes the asset type and the kind becomes a
     * "removed" flag.
     */
    public DiscoveryAsset toDiscoveredAsset()
    {
        final DiscoveryAsset asset = new DiscoveryAsset();

        // first, construct the attributes
        asset.setUniqueID(getUniqueID());
        // Read the type before it is removed from the asset's attributes below.
        asset.setType(getAttributes().get(Node.DISCOVERY_TYPE));
        asset.setAttributes(getAttributes());
        asset.removeAttribute(Node.DISCOVERY_TYPE);
        asset.removeAttribute(Node.NAME_CHANGE_ATTRIBUTE);
        // Must be read before the kind key is removed further down.
        final String kindID = asset.getAttribute(NodeKind.NODE_KIND.toString());

        // Only REMOVE and FULL set "removed"; the update kinds or a missing kind leave it unset.
        if (NodeKind.NODE_KIND_REMOVE.toString().equals(kindID)) {
            // Mark the node as removed
            asset.addAttribute("removed", Boolean.TRUE.toString());
        } else if (NodeKind.NODE_KIND_FULL.toString().equals(kindID)) {
            // A full node is considered present
            asset.addAttribute("removed", Boolean.FALSE.toString());
        }
        asset.removeAttribute(NodeKind.NODE_KIND.toString());
        asset.setParentIDs(getDiscoveredParents());

        // Build the collection of IP addresses
        for (IAddress<?> address : getIPAddresses()) {
            // Added once per address, in the order the addresses were first added to the node.
            asset.addAttribute("ipAddress", address.toString());
        }

        // Check for and add the name to the discovered asset
        String assetName = getName();
        if (assetName != null) {
            asset.addAttribute("name", assetName);
        }

        // Build a collection of MAC addresses
        for (String address : getMacAddresses()) {
            asset.addAttribute("macAddress", address);
        }

        // Apply the node ID
        asset.setNodeID(getID());

        return asset;
    }

    public Collection<String> getDiscoveredParents() {
        return m_discoveredParents;
    }

    /**
     * Indicates whether this is a new node.
     *
     * @return <code>true</code> if the node has not had an id assigned to it. <code>false</code> otherwise.
     */
    public boolean isNewNode()
    {
        return m_nodeID == null;
    }

    public void setID(NodeID nodeID)
    {
        m_nodeID = nodeID;
    }

    @Override
    public NodeID getID()
    {
        return m_nodeID;
    }

    /**
     * @return The current scan status for this node.
     */
    public Character getScanStatus()
    {
        return m_scanStatus;
    }

    /**
     * @param scanStatus The current scan status for this node.
     */
    public void setScanStatus(Character scanStatus)
    {
        m_scanStatus = scanStatus;
    }

    /**
     * @return The end of the scan.
     */
    public Date getScanEnd()
    {
        return m_scanEndDate;
    }

    /**
     * @param scanEnd The end of the scan.
     */
    public void setScanEnd(Date scanEnd)
    {
        m_scanEndDate = scanEnd;
    }

    /**
     * @return The end of the scan.
     */
    public long getScanEndTimestamp()
    {
        return m_scanEndTime;
    }

    /**
     * @param scanEndTime The end of the scan.
     */
    public void setScanEndTimestamp(long scanEndTime)
    {
        m_scanEndTime = scanEndTime;
    }

    /**
     * @return The beginning of the scan.
     */
    public Date getScanStart()
    {
        return m_scanStart;
    }

    /**
     * @param scanStart The beginning of the scan.
     */
    public void setScanStart(Date scanStart)
    {
        m_scanStart = scanStart;
    }

    /**
     * @return The ID of the scan where this node last was scanned.
     */
    public ScanID getScanID()
    {
        return m_scanID;
    }

    /**
     * @param scanID The ID of the scan where this node last was scanned.
     */
    public void setScanID(ScanID scanID)
    {
        m_scanID = scanID;
    }

    /**
     * @return the source of the unique id for the node.
     */
    public String getUniqueIDSource()
    {
        // Null until setUniqueID is called; the source is the second element of the pair.
        return (m_uniqueID == null) ? null : m_uniqueID.getB();
    }

    /**
     * @return the unique ID for this node.
     */
    public String getUniqueID()
    {
        return (m_uniqueID == null) ? null : m_uniqueID.getA();
    }

    public void setUniqueID(String uniqueID, String source)
    {
        // The pair holds the ID first and its source second; either may be null.
        m_uniqueID = new Pair<String, String>(uniqueID, source);
    }

    public Collection<IAddress<?>> getIPAddresses()
    {
        return m_ipAddresses;
    }

    public void addIPAddress(IAddress<?> ipAddress)
    {
        m_ipAddresses.add(ipAddress);
    }

    public Collection<String> getMacAddresses()
    {
        return m_macs;
    }

    public void addMacAddress(String macAddress)
    {
        m_macs.add(macAddress);
    }

    public Map<String, String> getAttributes()
    {
        return m_attributes;
    }

    public void addAttribute(String key, String value)
    {
        // The "parent" key is never stored as an attribute. It goes to the discovered parents, and
        // here null or empty values are kept, unlike in addDiscoveredParent.
        if (Node.PARENT_ATTRIBUTE.equals(key)) {
            m_discoveredParents.add(value);
        } else {
            m_attributes.put(key, value);
        }
    }

    public String getAttribute(String key) {
        return m_attributes.get(key);
    }

    public String getSystemName()
    {
        String result = null;

        // The first IP address wins over any name; the result is null when the node has neither.
        if (!m_ipAddresses.isEmpty())
        {
            result = m_ipAddresses.iterator().next().toString();
        }
        else if (!m_names.isEmpty()) {
            result = m_names.get(0);
        }

        return result;
    }

    /**
     *
     * @return the names that were allocated to the node.
     */
    public List<String> getNames()
    {
        // Copy names to protect list items
        return new ArrayList<String>(m_names);
    }

    /**
     * Sets the names that can be associated with the node.
     * @param names The non null list of names for the node.
     */
    public void setNames(List<String> names)
    {
        if(names == null)
        {
            throw new IllegalArgumentException("The names parameter cannot be null");
        }
        // The caller's list is stored as given, so later changes to it show up in this node.
        m_names = names;
    }

    /**
     * The first name on the list of names.
     * <p/>
     * Use {@link #getNames()} to get the full collection
     */
    public String getName()
    {
        // Null when there are no names. The first entry itself may be null after setName(null).
        if(this.m_names.isEmpty())
            return  null;

        return this.m_names.get(0);
    }

    /**
     * Sets the name of the node, replacing all other names.
     * @param name The name that is to be associated with the node.
     */
    public void setName(String name)
    {
        // Clears the list currently held, which may be the one passed to setNames.
        m_names.clear();
        m_names.add(name);
    }

    /**
     * @return The status of this node.
     */
    public char getStatus()
    {
        return m_status;
    }

    /**
     * @param status The status of this node.
     */
    public void setStatus(char status)
    {
        m_status = status;
    }

    public void addDiscoveredParent(String parent) {
        // Null and empty IDs are ignored.
        if(parent != null && !parent.isEmpty()) {
            m_discoveredParents.add(parent);
        }
    }

    /**
     * @return The {@link AssetID} that identifies the asset for this node.
     */
    public AssetID getAssetID()
    {
        return m_assetID;
    }

    /**
     * @param assetID The {@link AssetID} that identifies the asset for this node.
     */
    public void setAssetID(AssetID assetID)
    {
        m_assetID = assetID;
    }

    //region Policy ID manipulation methods

    /**
     * Indicates if the node is associated with any policies.
     * @return A boolean value indicating true if the {@link #m_policyIDs} is not empty or false otherwise.
     */
    public boolean isPolicyNode()
    {
        return !this.m_policyIDs.isEmpty();
    }

    private final Set<PolicyID> m_policyIDs = new HashSet<PolicyID>();

    public Set<PolicyID> getPolicyIDs()
    {
        return this.m_policyIDs;
    }

    /**
     * Adds a policyID to the node.
     * @param id The non null policy ID to the node.
     */
    public void addPolicyID(PolicyID id)
    {
        // Adding an ID already present changes nothing, since IDs are held in a set.
        if(id == null)
        {
            throw new IllegalArgumentException("Cannot add a null policy ID");
        }
        this.m_policyIDs.add(id);
    }

    /**
     * Determines if the node is associated with a particular policy or not.
     * @param policyID The policy ID which is searched for.
     * @return  A boolean value indicating true if the {@link PolicyID} value was found otherwise false.
     */
    public boolean hasPolicyID(PolicyID policyID)
    {
        if(policyID== null)
        {
            throw new IllegalArgumentException("The policy ID parameter cannot be null");
        }
        return this.m_policyIDs.contains(policyID);
    }

    /**
     * Sets the collection of policy IDs for the node.
     * @param policyIDs The set of policy IDs associated with the node.
     */
    public void setPolicyIDs(Set<PolicyID> policyIDs)
    {
        if(policyIDs == null)
        {
            throw new IllegalArgumentException("Cannot set the set of policy ids to null");
        }
        // Contents are copied, so later changes to the argument do not affect this node.
        this.m_policyIDs.clear();
        this.m_policyIDs.addAll(policyIDs);
    }

    // endregion

    /**
     * The {@link com.belbeno.nex.nsc.site.SiteID} that this node is associated with.
     */
    private SiteID m_siteID;

    /**
     * Sets the attribute of the {@link SiteID} that is associated with the object.
     * @param siteID The non-null site ID that the asset is contained by.
     */
    public void setSiteID(SiteID siteID)
    {
        // Rejects null, though the site ID stays null until this is first called.
        if(siteID == null)
        {
            throw new IllegalArgumentException("The site ID parameter cannot be null");
        }
        this.m_siteID = siteID;
    }

    /**
     * Gets the {@link SiteID} associated with the node.
     * @return The site ID associated with the node.
     */
    public SiteID getSiteID()
    {
        return this.m_siteID;
    }

    // compare nodes by their IDs
    @Override
    public int compareTo(Node n) {
        // Both nodes must have an ID whose getID() value is a Long. A new node with no ID makes
        // this throw.
        return Long.compare((Long) this.getID().getID(), (Long) n.getID().getID());
    }

}
