/*
 * Holds one asset's scan attributes and its node history, identified by an asset ID that can never
 * be null and that alone decides equality and hash code. Setters check their input: counts, scores
 * and the port reject negatives, the IP is normalized through NetUtils, and a CPE name is
 * URL-decoded. Nodes sit in a TreeMap ordered by NodeID, and the history lookups walk it in
 * descending key order, so the node with the highest ID is met first. Policy summaries and rule
 * result summaries are only accepted once the node they point to is in that map, so nodes must be
 * added through setNodes or addNode before them.
 */
package com.belbeno.nexpose.assets;

import com.belbeno.assessment.policy.PolicySummary;
import com.belbeno.fingerprint.HostType;
import com.belbeno.log.LoggerConstants;
import com.belbeno.model.identity.IIdentifiable;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.net.NetUtils;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.domain.policy.PolicyRuleID;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nex.nsc.asset.os.OperatingSystemID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.node.Node;
import com.belbeno.nexpose.policy.PolicyRuleResultSummary;
import com.belbeno.nexpose.site.Site;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

public class Asset implements IIdentifiable<AssetID> {

    public static final String HISTORY = "asset_history";

    private HostType m_hostType;
    private AssetID m_assetID;
    private String m_assetIP;
    private String m_assetName;
    private OperatingSystemID m_assetOSID;
    private String m_assetOSName;
    private String m_assetCPEname;
    /**
     * Boxed, so it stays null until set, unlike the primitive scores and counts, which start at 0.
     */
    private Float m_riskFactor;
    private String m_macAddr;
    private int m_exploitCount;
    private int m_malwareCount;
    private long m_lastScanDate;
    private float m_riskScore;
    private float m_originalRiskScore;
    private ScanID m_scanID;
    /**
     * Owned by the asset; callers see it only through the read-only view from getSites and change
     * it through setSites or addSite.
     */
    private List<Site> m_sites = new ArrayList<Site>();
    private int m_vulnCount;
    private int m_port;
    private String m_productName;
    /**
     * Keyed by each node's own ID, so adding a node whose ID is already present replaces the
     * earlier one.
     */
    private final TreeMap<NodeID, Node> m_nodes;
    /**
     * One summary per rule ID; adding another summary for the same rule replaces the first.
     */
    private final HashMap<PolicyRuleID, PolicyRuleResultSummary> m_ruleResultSummaries;
    /**
     * One summary per policy ID; a later summary for the same policy replaces the earlier one.
     */
    private final Map<PolicyID, PolicySummary> m_policySummaries;
    private boolean m_assessed;

    /**
     * The collections are created before the ID check, and a null ID makes construction fail with
     * a NullPointerException.
     */
    public Asset(AssetID assetID) {
        this.m_nodes = new TreeMap<>();
        this.m_ruleResultSummaries = new HashMap<>();
        this.m_policySummaries = new HashMap<>();
        setID(assetID);
    }

    @Override
    public AssetID getID() {
        return this.m_assetID;
    }

    public void setID(AssetID id) {
        this.m_assetID = Objects.requireNonNull(id, "Asset ID cannot be null");
    }

    public String getAssetIP() {
        return this.m_assetIP;
    }

    /**
     * The trimmed text is passed to NetUtils. A blank or null argument throws, but an address
     * NetUtils cannot parse is only logged at debug level, and the previous IP stays in place.
     */
    public void setAssetIP(String ip) {
        if ((ip == null) || ip.trim().isEmpty()) {
            throw new IllegalArgumentException("Asset IP cannot be null or empty");
        }

        try {
            this.m_assetIP = NetUtils.getIPAddress(ip.trim());
        } catch (InvalidAddressException | UnknownHostException e) {
            LoggerConstants.DEFAULT_LOGGER.debug("Invalid asset address: " + ip);
        }
    }

    public String getAssetName() {
        return this.m_assetName;
    }

    public void setAssetName(String assetName) {
        this.m_assetName = assetName;
    }

    public OperatingSystemID getAssetOSID() {
        return this.m_assetOSID;
    }

    public void setAssetOSID(OperatingSystemID assetOSID) {
        this.m_assetOSID = assetOSID;
    }

    public String getAssetOSName() {
        return this.m_assetOSName;
    }

    public void setAssetOSName(String assetOSName) {
        this.m_assetOSName = assetOSName;
    }

    public String getAssetCPEName() {
        return this.m_assetCPEname;
    }

    public Float getRiskFactor() {
        return this.m_riskFactor;
    }

    public void setRiskFactor(Float riskFactor) {
        this.m_riskFactor = riskFactor;
    }

    public String getMacAddr() {
        return this.m_macAddr;
    }

    public void setMacAddr(String macAddr) {
        this.m_macAddr = macAddr;
    }

    /**
     * The name is decoded as URL-encoded UTF-8, so "a%3Ab+c" is stored as "a:b c". UTF-8 is always
     * supported, so the fallback to the raw text is not expected to run. A malformed escape such
     * as a lone "%" makes URLDecoder throw IllegalArgumentException, which is not caught here.
     */
    public void setAssetCPEName(String cpeName) {
        if (cpeName == null) {
            this.m_assetCPEname = null;
            return;
        }

        try {
            this.m_assetCPEname = (cpeName != null) ? URLDecoder.decode(cpeName, "UTF-8") : cpeName;
        } catch (UnsupportedEncodingException e) {
            this.m_assetCPEname = cpeName;
        }
    }

    public int getExploitCount() {
        return this.m_exploitCount;
    }

    /**
     * Zero is accepted and only negative values throw; the malware, vulnerability, score and port
     * setters below follow the same rule.
     */
    public void setExploitCount(int exploitCount) {
        if (exploitCount < 0) {
            throw new IllegalArgumentException("Exploit count cannot be a negative number");
        }

        this.m_exploitCount = exploitCount;
    }

    public int getMalwareCount() {
        return this.m_malwareCount;
    }

    public void setMalwareCount(int malwareCount) {
        if (malwareCount < 0) {
            throw new IllegalArgumentException("Malware count cannot be a negative number");
        }

        this.m_malwareCount = malwareCount;
    }

    public long getLastScanDate() {
        return this.m_lastScanDate;
    }

    public void setLastScanDate(long lastScanDate) {
        this.m_lastScanDate = lastScanDate;
    }

    public float getRiskScore() {
        return this.m_riskScore;
    }

    public void setRiskScore(float riskScore) {
        if (riskScore < 0) {
            throw new IllegalArgumentException("Risk score cannot be a negative number");
        }

        this.m_riskScore = riskScore;
    }

    public float getOriginalRiskScore() {
        return this.m_originalRiskScore;
    }

    public void setOriginalRiskScore(float originalRiskScore) {
        if (originalRiskScore < 0) {
            throw new IllegalArgumentException("Original risk score cannot be a negative number");
        }

        this.m_originalRiskScore = originalRiskScore;
    }

    public ScanID getScanID() {
        return this.m_scanID;
    }

    public void setScanID(ScanID scanID) {
        this.m_scanID = scanID;
    }

    /**
     * The view is backed by the owned list, so it also shows sites added after it was returned.
     */
    public List<Site> getSites() {
        return Collections.unmodifiableList(this.m_sites);
    }

    /**
     * Copies the entries, so later changes to the caller's list do not show up in the asset.
     */
    public void setSites(List<Site> list) {
        this.m_sites.clear();
        this.m_sites.addAll(list);
    }

    public void addSite(Site site) {
        this.m_sites.add(site);
    }

    public int getVulnCount() {
        return this.m_vulnCount;
    }

    public void setVulnCount(int vulnCount) {
        if (vulnCount < 0) {
            throw new IllegalArgumentException("Vulnerability count cannot be a negative number");
        }

        this.m_vulnCount = vulnCount;
    }

    public int getPort() {
        return this.m_port;
    }

    /**
     * Only the lower bound is checked; 0 is accepted and no upper limit is enforced.
     */
    public void setPort(int port) {
        if (port < 0) {
            throw new IllegalArgumentException("Port cannot be a negative number");
        }

        this.m_port = port;
    }

    public String getProductName() {
        return this.m_productName;
    }

    public void setProductName(String productName) {
        this.m_productName = productName;
    }

    /**
     * Replaces the whole history. If two nodes share an ID, the one that comes later in iteration
     * order is kept.
     */
    public void setNodes(Collection<Node> nodes) {
        if (nodes == null) {
            throw new IllegalArgumentException("The nodes parameter cannot be null");
        }

        this.m_nodes.clear();
        for (Node node : nodes) {
            this.m_nodes.put(node.getID(), node);
        }
    }

    /**
     * Returns null when no node has that ID.
     */
    public Node getNode(NodeID id) {
        if (id == null) {
            throw new IllegalArgumentException("The node ID parameter must be specificed");
        }

        return this.m_nodes.get(id);
    }

    /**
     * Returns a copy in descending ID order, so nodes with IDs 1, 2 and 3 come back as 3, 2, 1.
     * Editing the copy leaves the asset unchanged.
     */
    public Collection<Node> getNodes() {
        return new ArrayList<>(this.m_nodes.descendingMap().values());
    }

    /**
     * Unlike getNodes, the IDs come back in ascending order.
     */
    public Collection<NodeID> getNodeIDs() {
        return new ArrayList<>(this.m_nodes.keySet());
    }

    public void addNode(Node node) {
        if (node == null) {
            throw new IllegalArgumentException("The node parameter cannot be null");
        }

        this.m_nodes.put(node.getID(), node);
    }

    /**
     * Returns the policy node with the highest ID, or null if no node is a policy node.
     */
    public Node lastPolicyNode() {
        for (Node node : this.m_nodes.descendingMap().values()) {
            if (node.isPolicyNode()) {
                return node;
            }
        }

        return null;
    }

    /**
     * Returns the node with the highest ID that carries the given policy, or null if none does.
     */
    public Node getLastPolicyNode(PolicyID policyID) {
        if (policyID == null) {
            throw new IllegalArgumentException("Cannot pass a null policy ID");
        }

        for (Node node : this.m_nodes.descendingMap().values()) {
            if (node.hasPolicyID(policyID)) {
                return node;
            }
        }

        return null;
    }

    // Removes all existing node history.
    public void clearNodeHistory() {
        this.m_nodes.clear();
    }

    public int getNumNodes() {
        return this.m_nodes.size();
    }

    /**
     * Example: node 3 ends after the date with policy A, node 2 ends before it with A and B, and
     * node 1 ends before it with B and C. The walk gives A to node 2, B to node 2 and C to node 1,
     * so the result is {2: {A, B}, 1: {C}}. Policies that no qualifying node carries are absent.
     */
    public Map<Node, Set<PolicyID>> getPolicyNodes(Date date) {
        if (date == null) {
            throw new IllegalArgumentException("The date parameter cannot be null");
        }

        // Mapping each policy to the most recent version of the node
        // to have assessed that policy before the specified date.
        final HashMap<PolicyID, Node> latestNodeForPolicy = new HashMap<>();

        for (final Node node : this.m_nodes.descendingMap().values()) {
            if (node.isPolicyNode()) {
                // "Before or equal" means a scan that ends exactly at the given date still counts.
                if (node.getScanEnd().before(date) || node.getScanEnd().equals(date)) {
                    for (final PolicyID policyID : node.getPolicyIDs()) {
                        // Because the walk runs from high to low IDs, the first node to claim a
                        // policy wins and later, lower-ID nodes cannot overwrite it.
                        if (!latestNodeForPolicy.containsKey(policyID)) {
                            latestNodeForPolicy.put(policyID, node);
                        }
                    }
                }
            }
        }

        // Flipping the relationship to map the most recent a set of
        // policies a node had by the time of the specified date.
        final HashMap<Node, Set<PolicyID>> nodeToPoliciesMap = new HashMap<>();
        for (final Map.Entry<PolicyID, Node> e : latestNodeForPolicy.entrySet()) {
            Node node = e.getValue();

            Set<PolicyID> policies = nodeToPoliciesMap.get(node);
            // Creates each node's set the first time that node appears as a value.
            if (policies == null) {
                policies = new HashSet<>();
                nodeToPoliciesMap.put(node, policies);
            }

            policies.add(e.getKey());
        }

        return nodeToPoliciesMap;
    }

    /**
     * The summary must name exactly one node, and the node returned by getLastNode must already be
     * in this asset. An accepted summary replaces any earlier one stored for the same policy ID.
     */
    public void addPolicySummary(PolicySummary summary) {
        if (summary == null) {
            throw new IllegalArgumentException("Cannot add a null policy summary");
        }

        // Only allowing summaries that are bound to specific nodes. This
        // ensures that the store only contains summaries bound to a moment
        // in time, rather than those spanning events.
        if (summary.getNodeIDs().isEmpty() || summary.getNodeIDs().size() > 1) {
            throw new IllegalArgumentException("Cannot add a policy summary that spans " +
                    "is not bound to a a node or bound to more than one node");
        }

        // Ensuring the node is a part of the asset as well.
        final NodeID nodeID = summary.getLastNode();
        if (!this.m_nodes.containsKey(nodeID)) {
            throw new IllegalArgumentException(
                    "Cannot add a policy summary whose node is not does not exist in the asset"
            );
        }

        this.m_policySummaries.put(summary.getPolicyID(), summary);
    }

    public PolicySummary getPolicySummary(PolicyID policyID) {
        return this.m_policySummaries.get(policyID);
    }

    /**
     * The summary must carry this asset's ID and point to a node already held here. Either
     * mismatch throws before anything is stored.
     */
    public void addPolicyRuleResultSummary(PolicyRuleResultSummary summary) {
        if (summary == null) {
            throw new IllegalArgumentException("The rule result summary parameter cannot be null");
        }

        // Validating the asset ID
        if (!summary.getAssetID().equals(this.m_assetID)) {
            throw new IllegalArgumentException("Cannot add a rule result summary " +
                    "bound to asset ID " + summary.getAssetID() + " to an " +
                    "asset with an id of " + this.m_assetID);
        }

        // Validating the node ID
        if (!this.m_nodes.containsKey(summary.getNodeID())) {
            throw new IllegalArgumentException("Cannot add a rule result summary " +
                    "bound to node ID " + summary.getNodeID() + " because the " +
                    "asset instance " + this.m_assetID + " does not contain a " +
                    "node with that id.");
        }

        this.m_ruleResultSummaries.put(summary.getPolicyRuleID(), summary);
    }

    public PolicyRuleResultSummary getPolicyRuleResultSummary(PolicyRuleID policyRuleID) {
        if (policyRuleID == null) {
            throw new IllegalArgumentException("The policy rule ID parameter cannot be null");
        }

        return this.m_ruleResultSummaries.get(policyRuleID);
    }

    public void setHostTypeFromID(int hostType) {
        this.m_hostType = HostType.fromId(hostType);
    }

    public HostType getHostType() {
        return this.m_hostType;
    }

    /**
     * Returns an empty string rather than null when no host type has been set.
     */
    public String getHostTypeName() {
        if (this.m_hostType == null) {
            return "";
        }
        return this.m_hostType.toString();
    }

    /**
     * Calls equals on the argument, so passing null throws a NullPointerException, while an unset
     * host type simply gives false.
     */
    public boolean isOfHostType(HostType hostType) {
        return hostType.equals(this.m_hostType);
    }

    public boolean isAssessed() {
        return m_assessed;
    }

    public void setAssessed(boolean assessed) {
        this.m_assessed = assessed;
    }

    /**
     * Returns the text before the first dot, so "web01.corp.example" yields "web01". A name that
     * NetUtils rejects yields "-Unknown-".
     */
    public String getHostname() {
        if (!NetUtils.isValidHostName(this.m_assetName)) {
            return "-Unknown-";
        }

        return this.m_assetName.split("\\.",2)[0];
    }

    /**
     * Returns the full name unchanged when NetUtils accepts it, and otherwise the same "-Unknown-"
     * marker that getHostname uses.
     */
    public String getFullyQualifiedDomainName() {
        if (!NetUtils.isValidHostName(this.m_assetName)) {
            return "-Unknown-";
        }

        return this.m_assetName;
    }

    /**
     * Only the asset ID is compared, so two instances with different attributes or nodes are equal
     * when they share an ID, which matches hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (obj instanceof Asset) {
            final Asset that = (Asset) obj;
            return this.m_assetID.equals(that.m_assetID);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return this.m_assetID.hashCode();
    }

}
