package com.belbeno.assessment.policy;

import com.belbeno.nex.domain.policy.BasePolicyItemID;
import com.belbeno.nex.domain.policy.PolicyID;

import java.util.Objects;

/**
 * An item of a policy: a group, rule or value, with the parent that holds it.
 *
 * @param <T> the identifier type
 */
public abstract class PolicyItem<T extends BasePolicyItemID> extends BasePolicyObject<T> {

    /**
     * The kinds of policy item.
     */
    public enum PolicyItemType {
        GROUP,
        RULE,
        VALUE
    }

    private final Policy m_policy;
    private final PolicyID m_policyID;
    private IPolicyItemParent m_parentItem;
    private Boolean m_hidden = Boolean.FALSE;

    protected PolicyItem(Policy policy, String version, IPolicyItemParent parentItem) {
        this(policy, policy.getTypedID(), version, parentItem);
    }

    /**
     * An item known by the identifier of its policy only.
     */
    protected PolicyItem(PolicyID policyID, String version, IPolicyItemParent parentItem) {
        this(null, policyID, version, parentItem);
    }

    private PolicyItem(Policy policy, PolicyID policyID, String version, IPolicyItemParent parentItem) {
        super(version);
        m_policy = policy;
        m_policyID = policyID;
        m_parentItem = parentItem;
    }

    public abstract PolicyItemType getItemType();

    /**
     * @return the policy, null for an item known by its policy's identifier only
     */
    public Policy getPolicy() {
        return m_policy;
    }

    public PolicyID getPolicyID() {
        return m_policyID;
    }

    @Override
    public PolicyBenchmark getBenchmark() {
        return m_policy == null ? null : m_policy.getPolicyBenchmark();
    }

    public IPolicyItemParent getParentItem() {
        return m_parentItem;
    }

    public void setParentItem(IPolicyItemParent parentItem) {
        m_parentItem = parentItem;
    }

    public boolean isHidden() {
        return Boolean.TRUE.equals(m_hidden);
    }

    public void setHidden(Boolean hidden) {
        m_hidden = hidden;
    }

    @Override
    protected boolean sameContent(BasePolicyObject<?> other) {
        return super.sameContent(other) && other instanceof PolicyItem && isHidden() == ((PolicyItem<?>) other).isHidden()
            && Objects.equals(getItemType(), ((PolicyItem<?>) other).getItemType());
    }
}
