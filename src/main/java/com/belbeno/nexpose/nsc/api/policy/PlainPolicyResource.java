/*
 * Adapts one identifiable policy into a JSON object typed "Policy". Most values come straight from
 * the wrapped policy. A few are derived: the source label and custom flag from the policy's
 * multi-tenancy scope, benchmark metadata from the natural ID, and compliance figures from the
 * rules assessment.
 */
package com.belbeno.nexpose.nsc.api.policy;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.belbeno.model.asset.assessment.policy.PolicyNaturalID;
import com.belbeno.nex.domain.policy.IdentifiablePolicy;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.spring.hateoas.resource.ComposedResource;
import com.belbeno.spring.mvc.locale.LocalizedMessage;

@JsonTypeName("Policy")
public class PlainPolicyResource extends ComposedResource<IdentifiablePolicy>
{
    public PlainPolicyResource(final IdentifiablePolicy policy)
    {
        super(policy);
    }

    @JsonProperty("id")
    public PolicyNaturalID getID() { return m_object.getID();}

    @JsonProperty("surrogateID")
    public Long getSurrogateID(){return m_object.getPolicySurrogateID().getID();}

    /**
     * GLOBAL scope gives the built-in label key. Any other scope, including null, gives the custom
     * label key.
     */
    @JsonProperty("source")
    public LocalizedMessage getSource(){ return MultiTenancyScope.GLOBAL.equals(m_object.getScope()) ? localize("policySource.builtin") : localize("policySource.custom");}

    /**
     * True only for SILO scope, checked separately from the source label above.
     */
    @JsonProperty("isCustom")
    public boolean isCustom() {return MultiTenancyScope.SILO.equals(m_object.getScope()); }

    @JsonProperty("policyName")
    public String getPolicyName(){return m_object.getID().getPolicyID();}

    /**
     * Built from the benchmark name and version held in the policy's natural ID, with a null
     * title.
     */
    @JsonProperty("benchmark")
    public PolicyBenchmarkMetadataResource getPolicyBenchmark(){return new PolicyBenchmarkMetadataResource(m_object.getID().getBenchmarkName(), m_object.getID().getBenchmarkVersion(), null);}

    @JsonProperty("title")
    public String getTitle() {return m_object.getTitle();}

    @JsonProperty("category")
    public String getCategory(){return m_object.getCategory().getCategoryID();}

    @JsonProperty("rules")
    public PolicyRuleAssessmentResource getRulesAssessment() { return new PolicyRuleAssessmentResource(m_object.getRulesAssessment());}

    @JsonProperty("assets")
    public PolicyAssetAssessmentResource getAssetAssessment(){return new PolicyAssetAssessmentResource(m_object.getAssetAssessment());}

    @JsonProperty("ruleCompliance")
    public double getRuleCompliance(){return m_object.getRulesAssessment().getComplianceValue();}

    @JsonProperty("ruleComplianceDelta")
    public double getRuleComplianceDelta(){return m_object.getRulesAssessment().getComplianceTrend();}

    /**
     * Returns the replacement policy's surrogate ID only when it differs from this policy's own
     * surrogate ID. For example, own 5 and replacement 5 give null, while own 5 and replacement 9
     * give 9.
     */
    @JsonProperty("replacementPolicy")
    public Long getReplacementPolicy(){
        return !m_object.getPolicySurrogateID().equals(m_object.getReplacementPolicyID()) ? m_object.getReplacementPolicyID().getID() : null;
    }
}
