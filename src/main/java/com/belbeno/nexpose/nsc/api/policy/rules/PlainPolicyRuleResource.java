/*
 * Exposes a policy rule together with a caller-supplied list of its results as a JSON object with
 * the polymorphic type name Rule. Most properties read straight through to the wrapped rule. Role
 * and status become empty strings when absent, so those two fields carry text instead of null, and
 * results is passed through exactly as given.
 */
package com.belbeno.nexpose.nsc.api.policy.rules;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.belbeno.model.asset.assessment.policy.PolicyRuleNaturalID;
import com.belbeno.nex.domain.policy.IdentifiablePolicyRule;
import com.belbeno.nex.domain.policy.PolicyRuleResult;
import com.belbeno.nex.domain.policy.dao.PolicyRuleSurrogateID;
import com.belbeno.spring.hateoas.resource.ComposedResource;

import java.util.List;

/**
 * Representation of a rule. plain old java...
 *
 */
@JsonTypeName("Rule")
public class PlainPolicyRuleResource extends ComposedResource<IdentifiablePolicyRule> {

    /**
     * Kept as the caller's own list rather than a copy and returned as-is by getResults, so
     * changes made to the list after construction appear in later serialization.
     */
    List<PolicyRuleResult> m_results;

    public PlainPolicyRuleResource(IdentifiablePolicyRule policyRule, List<PolicyRuleResult> results)
    {
        super(policyRule);
        m_results = results;
    }

    @JsonProperty("id")
    public PolicyRuleNaturalID getID()
    {
        // The rule's ID is cast to the natural-ID type, so a rule whose ID has some other type
        // fails with ClassCastException when this property is serialized.
        return (PolicyRuleNaturalID) m_object.getID();
    }

    @JsonProperty("scope")
    public String getScope()
    {
        return m_object.getScope().getShortString();
    }

    @JsonProperty("surrogateID")
    public PolicyRuleSurrogateID getSurrogateID()
    {
        return m_object.getPolicyRuleSurrogateID();
    }

    @JsonProperty("title")
    public String getTitle()
    {
        return m_object.getTitle();
    }

    @JsonProperty("role")
    public String getRole()
    {
        return ((m_object.getRole() == null) ? "" : m_object.getRole().getName());
    }

    @JsonProperty("rationale")
    public String getRationale()
    {
        return m_object.getRationale();
    }

    @JsonProperty("remediation")
    public String getRemediation()
    {
        return m_object.getRemediation();
    }

    @JsonProperty("status")
    public String getStatus()
    {
        // A missing status is written as an empty string; otherwise the status code, not its name,
        // is written.
        return (m_object.getStatus() == null) ? "" : m_object.getStatus().getCode();
    }

    @JsonProperty("results")
    public List<PolicyRuleResult> getResults()
    {
        return m_results;
    }

}
