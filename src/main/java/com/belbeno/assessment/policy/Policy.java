package com.belbeno.assessment.policy;

import com.belbeno.nex.domain.policy.BasePolicyItemID;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;
import com.belbeno.nex.domain.policy.PolicyCategoryID;
import com.belbeno.nex.domain.policy.PolicyCheckID;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.domain.policy.PolicyValueID;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A policy of a benchmark (an XCCDF profile): the tree of groups, rules and values that it
 * selects.
 */
public class Policy extends BasePolicyObject<PolicyID> implements IPolicyItemParent, Comparable<Policy> {

    private String m_name;
    private PolicyBenchmark m_policyBenchmark;
    private PolicyID m_typedID;
    private List<PolicyItem<? extends BasePolicyItemID>> m_policyItems = new ArrayList<>();

    public Policy(PolicyBenchmark policyBenchmark, String name, String version) {
        super(version);
        m_policyBenchmark = policyBenchmark;
        m_name = name;
        m_typedID = new PolicyID(policyBenchmark.getTypedID(), name);
    }

    /**
     * A copy of the policy's own values, in the same benchmark, with the same items.
     */
    public Policy(Policy source) {
        this(source.m_policyBenchmark, source.m_name, source.getVersion());
        setTitle(source.getTitle());
        setDescription(source.getDescription());
        m_policyItems = new ArrayList<>(source.m_policyItems);
    }

    @Override
    public PolicyID getTypedID() {
        return m_typedID;
    }

    /**
     * Gives the policy another identifier, of another name or benchmark.
     */
    public void setTypedID(PolicyID typedID) {
        m_typedID = typedID;
        m_name = typedID.getID();
    }

    @Override
    public String getID() {
        return m_name;
    }

    @Override
    public PolicyBenchmark getBenchmark() {
        return m_policyBenchmark;
    }

    public PolicyBenchmark getPolicyBenchmark() {
        return m_policyBenchmark;
    }

    /**
     * Moves the policy to the benchmark, which gives it a new identifier.
     */
    public void setPolicyBenchmark(PolicyBenchmark policyBenchmark) {
        m_policyBenchmark = policyBenchmark;
        m_typedID = new PolicyID(policyBenchmark.getTypedID(), m_name);
    }

    public PolicyBenchmarkID getPolicyBenchmarkID() {
        return m_policyBenchmark.getTypedID();
    }

    public PolicyCategoryID getPolicyCategoryID() {
        return m_policyBenchmark.getPolicyCategoryID();
    }

    @Override
    public PolicyItemParentType getParentType() {
        return PolicyItemParentType.BENCHMARK;
    }

    /**
     * @return the items directly under the policy
     */
    public List<PolicyItem<? extends BasePolicyItemID>> getPolicyItems() {
        return m_policyItems;
    }

    public void setPolicyItems(List<PolicyItem<? extends BasePolicyItemID>> policyItems) {
        m_policyItems = policyItems;
    }

    public void addPolicyItem(PolicyItem<? extends BasePolicyItemID> policyItem) {
        m_policyItems.add(policyItem);
    }

    /**
     * @return the groups directly under the policy
     */
    public List<PolicyGroup> getPolicyGroups() {
        return PolicyGroup.itemsOfType(m_policyItems, PolicyGroup.class);
    }

    /**
     * @return the values directly under the policy
     */
    public List<PolicyValue> getPolicyValues() {
        return PolicyGroup.itemsOfType(m_policyItems, PolicyValue.class);
    }

    /**
     * @return the value of the identifier in the whole tree, or null if there is none
     */
    public PolicyValue getPolicyValue(PolicyValueID valueID) {
        for (PolicyValue value : getAllPolicyValues()) {
            if (value.getTypedID().equals(valueID)) {
                return value;
            }
        }
        return null;
    }

    /**
     * @return the rules of the whole tree, depth first
     */
    public List<PolicyRule> getAllPolicyRules() {
        return PolicyGroup.allItemsOfType(m_policyItems, PolicyRule.class);
    }

    /**
     * @return the values of the whole tree, depth first
     */
    public List<PolicyValue> getAllPolicyValues() {
        return PolicyGroup.allItemsOfType(m_policyItems, PolicyValue.class);
    }

    /**
     * @return the checks of all the rules
     */
    public List<PolicyCheckID> getAllPolicyCheckIDs() {
        Set<PolicyCheckID> checkIDs = new LinkedHashSet<>();
        for (PolicyRule rule : getAllPolicyRules()) {
            checkIDs.addAll(rule.getPolicyCheckIDs());
        }
        return new ArrayList<>(checkIDs);
    }

    /**
     * Policies order by title, then by name.
     */
    @Override
    public int compareTo(Policy other) {
        int result = String.valueOf(getTitle()).compareToIgnoreCase(String.valueOf(other.getTitle()));
        return result != 0 ? result : m_name.compareTo(other.m_name);
    }

    /**
     * Walks this policy (the old one) and the other (the new one) together, telling the walker
     * of each item that is only in one of them, or in both and differs; the policy itself counts
     * as changed when its title or description differ.
     */
    @Override
    public void findDifferences(BasePolicyObject<?> newPolicy, IPolicyChangeWalker walker) {
        super.findDifferences(newPolicy, walker);
        findDifferences(m_policyItems, ((Policy) newPolicy).m_policyItems, walker);
    }

    private static void findDifferences(List<PolicyItem<? extends BasePolicyItemID>> oldItems, List<PolicyItem<? extends BasePolicyItemID>> newItems,
                                        IPolicyChangeWalker walker) {
        Map<Object, PolicyItem<? extends BasePolicyItemID>> remaining = new LinkedHashMap<>();
        for (PolicyItem<? extends BasePolicyItemID> item : oldItems) {
            remaining.put(item.getItemType() + ":" + item.getID(), item);
        }
        for (PolicyItem<? extends BasePolicyItemID> newItem : newItems) {
            PolicyItem<? extends BasePolicyItemID> oldItem = remaining.remove(newItem.getItemType() + ":" + newItem.getID());
            if (oldItem == null) {
                walker.newPolicyObject(newItem);
                continue;
            }
            oldItem.findDifferences(newItem, walker);
            if (oldItem instanceof PolicyGroup) {
                findDifferences(((PolicyGroup) oldItem).getPolicyItems(), ((PolicyGroup) newItem).getPolicyItems(), walker);
            }
        }
        for (PolicyItem<? extends BasePolicyItemID> removed : remaining.values()) {
            walker.removePolicyObject(removed);
        }
    }
}
