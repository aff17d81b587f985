package com.belbeno.assessment.policy;

import com.belbeno.nex.domain.policy.PolicyCategoryID;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.domain.policy.dao.PolicySurrogateID;
import com.belbeno.nex.domain.policy.type.PolicyResultType;
import com.belbeno.nex.nsc.asset.node.NodeID;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The results of a policy on one or more assets: how many of its rules pass, fail or do not
 * apply, and how many assets comply. Summaries order by policy title.
 */
public class PolicySummary implements Comparable<PolicySummary> {

    private final PolicyID m_policyID;
    private final String m_policyTitle;
    private PolicyCategoryID m_policyCategoryID;
    private PolicySurrogateID m_policySurrogateID;
    private int m_rulesPassedCount;
    private int m_rulesFailedCount;
    private int m_rulesNACount;
    private int m_assetsPassedCount;
    private int m_assetsFailedCount;
    private final Set<NodeID> m_nodeIDs = new LinkedHashSet<>();
    private NodeID m_lastNode;
    private Date m_date;

    public PolicySummary(PolicyID policyID, String policyTitle) {
        this(policyID, policyTitle, null);
    }

    public PolicySummary(PolicyID policyID, String policyTitle, PolicyCategoryID policyCategoryID) {
        m_policyID = policyID;
        m_policyTitle = policyTitle;
        m_policyCategoryID = policyCategoryID;
    }

    public PolicyID getPolicyID() {
        return m_policyID;
    }

    public String getPolicyTitle() {
        return m_policyTitle;
    }

    public PolicyCategoryID getPolicyCategoryID() {
        return m_policyCategoryID;
    }

    public void setPolicyCategoryID(PolicyCategoryID policyCategoryID) {
        m_policyCategoryID = policyCategoryID;
    }

    public PolicySurrogateID getPolicySurrogateID() {
        return m_policySurrogateID;
    }

    public void setPolicySurrogateID(PolicySurrogateID policySurrogateID) {
        m_policySurrogateID = policySurrogateID;
    }

    public void setRulesPassedCount(int count) {
        m_rulesPassedCount = count;
    }

    public void setRulesFailedCount(int count) {
        m_rulesFailedCount = count;
    }

    public void setRulesNACount(int count) {
        m_rulesNACount = count;
    }

    /**
     * @return whether rules passed and none failed
     */
    public boolean isRuleCompliant() {
        return m_rulesFailedCount == 0 && m_rulesPassedCount > 0;
    }

    /**
     * @return whether no rule passed or failed: none applies
     */
    public boolean isNotApplicable() {
        return m_rulesFailedCount == 0 && m_rulesPassedCount == 0;
    }

    /**
     * @return pass when rules passed and none failed, not applicable when no rule passed or
     *         failed, else fail
     */
    public PolicyResultType getPolicyResultType() {
        if (isRuleCompliant()) {
            return PolicyResultType.PASS;
        }
        return isNotApplicable() ? PolicyResultType.NOT_APPLICABLE : PolicyResultType.FAIL;
    }

    /**
     * @return the share of the rules that passed, of those that passed or failed, in percent
     */
    public double getRuleCompliancePercentage() {
        int applicable = m_rulesPassedCount + m_rulesFailedCount;
        return applicable == 0 ? 0 : 100.0 * m_rulesPassedCount / applicable;
    }

    public void incrementAssetPassCount() {
        m_assetsPassedCount++;
    }

    public void incrementAssetFailCount() {
        m_assetsFailedCount++;
    }

    public int getAssetsPassedCount() {
        return m_assetsPassedCount;
    }

    public int getAssetsFailedCount() {
        return m_assetsFailedCount;
    }

    /**
     * @return the share of the assets that comply, in percent
     */
    public double getAssetCompliancePercentage() {
        int assets = m_assetsPassedCount + m_assetsFailedCount;
        return assets == 0 ? 0 : 100.0 * m_assetsPassedCount / assets;
    }

    public void addNodeID(NodeID nodeID) {
        m_nodeIDs.add(nodeID);
        m_lastNode = nodeID;
    }

    public Set<NodeID> getNodeIDs() {
        return m_nodeIDs;
    }

    /**
     * @return the node added last
     */
    public NodeID getLastNode() {
        return m_lastNode;
    }

    public Date getDate() {
        return m_date;
    }

    public void setDate(Date date) {
        m_date = date;
    }

    /**
     * Adds the results of another summary of the same policy: its rule and asset counts and its
     * nodes.
     */
    public void addPolicySummary(PolicySummary other) {
        m_rulesPassedCount += other.m_rulesPassedCount;
        m_rulesFailedCount += other.m_rulesFailedCount;
        m_rulesNACount += other.m_rulesNACount;
        m_assetsPassedCount += other.m_assetsPassedCount;
        m_assetsFailedCount += other.m_assetsFailedCount;
        for (NodeID nodeID : other.m_nodeIDs) {
            addNodeID(nodeID);
        }
    }

    @Override
    public int compareTo(PolicySummary other) {
        return String.valueOf(m_policyTitle).compareToIgnoreCase(String.valueOf(other.m_policyTitle));
    }
}
