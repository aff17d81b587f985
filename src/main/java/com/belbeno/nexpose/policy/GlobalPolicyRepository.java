/*
 * Global-scope policy repository: it adds inserts for policy value types and operators, and each
 * insert binds only the enum's display name to a named SQL statement run through the inherited
 * query executor. It also gives the base repository itself and a way to build rule row mappers
 * tied to this repository.
 */
package com.belbeno.nexpose.policy;

import com.belbeno.assessment.policy.IPolicyItemParent;
import com.belbeno.assessment.policy.Policy;
import com.belbeno.assessment.policy.PolicyOperatorType;
import com.belbeno.assessment.policy.PolicyValueType;
import com.belbeno.contracts.Contracts;
import com.belbeno.nexpose.policy.mapper.PolicyRuleRowMapper;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import org.springframework.stereotype.Repository;

/**
 * The interface repository for all the global policy functions. This repository
 * references <code>Policy</code>.
 * 
 * 
 */
@Repository
public class GlobalPolicyRepository extends BasePolicyRepository
{
    /**
     * Creates a new <tt>PolicyValueType</tt>.
     * 
     * @param valueType the type
     */
    public void createPolicyValueType(PolicyValueType valueType)
    {
        // Only the display name reaches the database, bound as the "type" parameter of
        // q_createPolicyValueType.
        m_queryExecutor.update(getSQL("q_createPolicyValueType"),
                Parameters.params().set("type", Contracts.nonNullValue(valueType, "policy value type").getDisplayName()));
    }

    /**
     * Creates a new <tt>PolicyValueOperation</tt>.
     * 
     * @param operatorType the operator type
     */
    public void createPolicyValueOperator(PolicyOperatorType operatorType)
    {
        // Mirrors the value type insert, binding the operator's display name as "operation" in
        // q_createPolicyValueOperation.
        m_queryExecutor.update(getSQL("q_createPolicyValueOperation"),
                Parameters.params().set("operation", Contracts.nonNullValue(operatorType, "operator").getDisplayName()));
    }

    @Override
    protected GlobalPolicyRepository self()
    {
        return this;
    }

    @Override
    protected PolicyRuleRowMapper buildPolicyRuleRowMapper(Policy policy, IPolicyItemParent parentItem)
    {
        // Each call builds a fresh mapper that holds this repository together with the given
        // policy and parent item.
        return new PolicyRuleRowMapper(this, policy, parentItem);
    }
}
