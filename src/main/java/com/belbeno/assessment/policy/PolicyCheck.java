package com.belbeno.assessment.policy;

import com.belbeno.nex.domain.policy.PolicyCheckID;
import com.belbeno.nex.domain.policy.PolicyValueID;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * A check that a rule runs, with the values that it exports to the check.
 */
public class PolicyCheck {

    private final PolicyCheckID m_id;
    private final Set<PolicyValueID> m_policyValueIDs = new LinkedHashSet<>();

    public PolicyCheck(PolicyCheckID id) {
        m_id = id;
    }

    public PolicyCheckID getID() {
        return m_id;
    }

    /**
     * @return the values that the rule exports to the check
     */
    public Set<PolicyValueID> getPolicyValueIDs() {
        return m_policyValueIDs;
    }

    public void addValueIDs(Collection<PolicyValueID> valueIDs) {
        m_policyValueIDs.addAll(valueIDs);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PolicyCheck && Objects.equals(m_id, ((PolicyCheck) other).m_id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(m_id);
    }
}
