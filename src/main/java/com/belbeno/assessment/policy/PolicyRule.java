package com.belbeno.assessment.policy;

import com.belbeno.assessment.policy.scap.cce.CCEItem.CCEItemID;
import com.belbeno.nex.domain.policy.PolicyCheckID;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.domain.policy.PolicyRuleID;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * A rule of a policy: the checks that it runs, its role, severity and scoring weight, the CCE
 * items that it covers, and why and how to remedy it.
 */
public class PolicyRule extends PolicyItem<PolicyRuleID> {

    private final PolicyRuleID m_typedID;
    private BigDecimal m_weight;
    private PolicyRuleRole m_role = PolicyRuleRole.FULL;
    private PolicyRuleSeverity m_severity;
    private Set<PolicyCheck> m_policyChecks = new LinkedHashSet<>();
    private final Set<String> m_cceItemNames = new LinkedHashSet<>();
    private Set<CCEItemID> m_cceItemIDs = new LinkedHashSet<>();
    private List<String> m_rationales = new ArrayList<>();
    private List<String> m_remediations = new ArrayList<>();

    public PolicyRule(Policy policy, String name, String version, IPolicyItemParent parentItem) {
        this(policy, name, version, parentItem, BigDecimal.ONE);
    }

    public PolicyRule(Policy policy, String name, String version, IPolicyItemParent parentItem, BigDecimal weight) {
        super(policy, version, parentItem);
        m_typedID = new PolicyRuleID(getPolicyID(), name);
        m_weight = weight;
    }

    /**
     * A rule known by the identifier of its policy only.
     */
    public PolicyRule(PolicyID policyID, String name, String version, IPolicyItemParent parentItem) {
        super(policyID, version, parentItem);
        m_typedID = new PolicyRuleID(policyID, name);
        m_weight = BigDecimal.ONE;
    }

    @Override
    public PolicyRuleID getTypedID() {
        return m_typedID;
    }

    @Override
    public PolicyItemType getItemType() {
        return PolicyItemType.RULE;
    }

    public BigDecimal getWeight() {
        return m_weight;
    }

    public void setWeight(BigDecimal weight) {
        m_weight = weight;
    }

    public PolicyRuleRole getRole() {
        return m_role;
    }

    public void setRole(PolicyRuleRole role) {
        m_role = role;
    }

    public PolicyRuleSeverity getSeverity() {
        return m_severity;
    }

    public void setSeverity(PolicyRuleSeverity severity) {
        m_severity = severity;
    }

    public Set<PolicyCheck> getPolicyChecks() {
        return m_policyChecks;
    }

    public void setPolicyChecks(Collection<PolicyCheck> policyChecks) {
        m_policyChecks = new LinkedHashSet<>(policyChecks);
    }

    public Set<PolicyCheckID> getPolicyCheckIDs() {
        Set<PolicyCheckID> checkIDs = new LinkedHashSet<>();
        for (PolicyCheck check : m_policyChecks) {
            checkIDs.add(check.getID());
        }
        return checkIDs;
    }

    public Set<String> getCCEItemNames() {
        return m_cceItemNames;
    }

    public void addCCEItemName(String cceItemName) {
        m_cceItemNames.add(cceItemName);
    }

    public void setCCEItemIDs(Set<CCEItemID> cceItemIDs) {
        m_cceItemIDs = cceItemIDs;
    }

    public void addCCEItemID(CCEItemID cceItemID) {
        m_cceItemIDs.add(cceItemID);
    }

    /**
     * @return the CCE items that the rule covers: those added by ID, and those named, of any
     *         platform
     */
    public Set<CCEItemID> getCCEItemIDs() {
        Set<CCEItemID> ids = new LinkedHashSet<>(m_cceItemIDs);
        for (String name : m_cceItemNames) {
            if (ids.stream().noneMatch(id -> name.equals(id.getID()))) {
                ids.add(new CCEItemID(name, null));
            }
        }
        return ids;
    }

    public List<String> getRationales() {
        return m_rationales;
    }

    public void setRationales(List<String> rationales) {
        m_rationales = rationales;
    }

    public List<String> getRemediations() {
        return m_remediations;
    }

    public void setRemediations(List<String> remediations) {
        m_remediations = remediations;
    }

    @Override
    protected boolean sameContent(BasePolicyObject<?> other) {
        PolicyRule rule = (PolicyRule) other;
        return super.sameContent(other) && Objects.equals(m_weight, rule.m_weight) && m_role == rule.m_role && m_severity == rule.m_severity
            && getPolicyCheckIDs().equals(rule.getPolicyCheckIDs());
    }
}
