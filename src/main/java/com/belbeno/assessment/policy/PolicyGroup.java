package com.belbeno.assessment.policy;

import com.belbeno.nex.domain.policy.BasePolicyItemID;
import com.belbeno.nex.domain.policy.PolicyGroupID;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A group of a policy, which holds groups, rules and values, with a scoring weight.
 */
public class PolicyGroup extends PolicyItem<PolicyGroupID> implements IPolicyItemParent {

    private final String m_name;
    private final PolicyGroupID m_typedID;
    private BigDecimal m_weight;
    private List<PolicyItem<? extends BasePolicyItemID>> m_policyItems = new ArrayList<>();

    public PolicyGroup(Policy policy, String name, String version, IPolicyItemParent parentItem) {
        this(policy, name, version, parentItem, BigDecimal.ONE);
    }

    public PolicyGroup(Policy policy, String name, String version, IPolicyItemParent parentItem, BigDecimal weight) {
        super(policy, version, parentItem);
        m_name = name;
        m_typedID = new PolicyGroupID(getPolicyID(), name);
        m_weight = weight;
    }

    @Override
    public PolicyGroupID getTypedID() {
        return m_typedID;
    }

    @Override
    public String getID() {
        return m_name;
    }

    @Override
    public PolicyItemType getItemType() {
        return PolicyItemType.GROUP;
    }

    @Override
    public PolicyItemParentType getParentType() {
        return PolicyItemParentType.GROUP;
    }

    public BigDecimal getWeight() {
        return m_weight;
    }

    public void setWeight(BigDecimal weight) {
        m_weight = weight;
    }

    public List<PolicyItem<? extends BasePolicyItemID>> getPolicyItems() {
        return m_policyItems;
    }

    public void setPolicyItems(List<PolicyItem<? extends BasePolicyItemID>> policyItems) {
        m_policyItems = policyItems;
    }

    public void addPolicyItem(PolicyItem<? extends BasePolicyItemID> policyItem) {
        m_policyItems.add(policyItem);
    }

    public List<PolicyGroup> getPolicyGroups() {
        return itemsOfType(m_policyItems, PolicyGroup.class);
    }

    public List<PolicyRule> getPolicyRules() {
        return itemsOfType(m_policyItems, PolicyRule.class);
    }

    public List<PolicyValue> getPolicyValues() {
        return itemsOfType(m_policyItems, PolicyValue.class);
    }

    @Override
    protected boolean sameContent(BasePolicyObject<?> other) {
        return super.sameContent(other) && Objects.equals(m_weight, ((PolicyGroup) other).m_weight);
    }

    /**
     * @return the items of the type, in order
     */
    static <I> List<I> itemsOfType(List<PolicyItem<? extends BasePolicyItemID>> items, Class<I> type) {
        List<I> result = new ArrayList<>();
        for (PolicyItem<? extends BasePolicyItemID> item : items) {
            if (type.isInstance(item)) {
                result.add(type.cast(item));
            }
        }
        return result;
    }

    /**
     * @return the items of the type in the whole tree, depth first
     */
    static <I> List<I> allItemsOfType(List<PolicyItem<? extends BasePolicyItemID>> items, Class<I> type) {
        List<I> result = new ArrayList<>();
        for (PolicyItem<? extends BasePolicyItemID> item : items) {
            if (type.isInstance(item)) {
                result.add(type.cast(item));
            }
            if (item instanceof PolicyGroup) {
                result.addAll(allItemsOfType(((PolicyGroup) item).m_policyItems, type));
            }
        }
        return result;
    }
}
